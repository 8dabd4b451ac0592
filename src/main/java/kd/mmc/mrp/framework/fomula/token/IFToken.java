/*
 * Marks an IF in a formula; its action leaves the expression context unchanged, so only its IF
 * type and printed name carry meaning to code that reads the token list.
 */
package kd.mmc.mrp.framework.fomula.token;

import kd.mmc.mrp.framework.fomula.ExprContext;
import kd.mmc.mrp.framework.fomula.IToken;
import kd.mmc.mrp.framework.fomula.enums.TokenType;

/**
 * 使用规则是: IF( boolean expr, Object valueIfExpr)
 *
 */
public class IFToken implements IToken {

	private boolean isMatched=false;

	@Override
	public void action(ExprContext ctx) {

	}

	@Override
	public TokenType getType() {
		return TokenType.IF;
	}

	public boolean isMatched() {
		return isMatched;
	}

	@Override
	public String toString() {
		return "IF";
	}
}
