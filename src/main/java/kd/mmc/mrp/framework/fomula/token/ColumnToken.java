/*
 * Pushes a predefined context value, named by the token text, onto the expression stack.
 */
package kd.mmc.mrp.framework.fomula.token;

import kd.mmc.mrp.framework.fomula.ExprContext;
import kd.mmc.mrp.framework.fomula.IToken;
import kd.mmc.mrp.framework.fomula.enums.TokenType;

/**
 * 字段取值: @today, @tomorrow, @column.xxx
 * @className: ColumnToken
 */
public class ColumnToken implements IToken {
    private String colName;
    /**
     * Only toString uses this flag, as a leading minus; action pushes the value unchanged.
     */
    private boolean isReverse;

    public ColumnToken(String colName, boolean isReverse) {
        this.colName = colName;
        this.isReverse = isReverse;
    }

    @Override
    public void action(ExprContext ctx) {
        // 从数据中取到实体数据
        ctx.getStack().push(ctx.getPreDefinedParam(colName.substring(1)));
    }

    @Override
    public TokenType getType() {
        return TokenType.COLUMN;
    }

    @Override
    public String toString() {
        return (isReverse ? "-" : "") + colName;
    }

}
