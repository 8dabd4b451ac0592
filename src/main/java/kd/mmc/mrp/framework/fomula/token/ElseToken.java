/*
 * Marks the ELSE branch of a formula; running it leaves the expression context unchanged, so only
 * its type and printed form carry meaning.
 */
package kd.mmc.mrp.framework.fomula.token;

import kd.mmc.mrp.framework.fomula.ExprContext;
import kd.mmc.mrp.framework.fomula.IToken;
import kd.mmc.mrp.framework.fomula.enums.TokenType;

/**ELSE boolean-expr
 *
 */
public class ElseToken implements IToken {

	@Override
	public void action(ExprContext ctx) {
		
	}

	@Override
	public TokenType getType() {
		return TokenType.ELSE;
	}

	@Override
	public String toString() {
		return "ELSE ";
	}

}
