/*
 * Represents a field fetched through a column value, written as column.field in a formula. It
 * pairs a column token with a parameter token and, when run, lets each act on the shared
 * expression context.
 */
package kd.mmc.mrp.framework.fomula.token;

import kd.mmc.mrp.framework.fomula.ExprContext;
import kd.mmc.mrp.framework.fomula.IToken;
import kd.mmc.mrp.framework.fomula.enums.TokenType;

/**
 *
 * @className: AttributeFetchToken
 * @description:属性取值，@column.attbitubefield, FM_SOURCECUST.businessmanager
 */
public class AttributeFetchToken implements IToken {
    private ColumnToken col;
    private ParamToken param;

    public ColumnToken getCol() {
        return col;
    }

    public void setCol(ColumnToken col) {
        this.col = col;
    }

    public ParamToken getParam() {
        return param;
    }

    public void setParam(ParamToken param) {
        this.param = param;
    }

    @Override
    public void action(ExprContext ctx) {
        // 将col和param都执行一次，取到实际值
        col.action(ctx);
        // The column token runs first, so its value is already on the stack when the parameter
        // token acts; both tokens must be set before action is called.
        param.action(ctx);
    }

    @Override
    public TokenType getType() {
        return TokenType.ATTRIBUTEFETCHER;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Prints nothing unless both parts are set; a column printing "@column" and a parameter
        // printing "x" give "@column.x".
        if (col != null && param != null) {
            String colStr = col.toString();
            String paramStr = param.toString();
            sb.append(colStr).append('.').append(paramStr);
        }
        return sb.toString();
    }
}
