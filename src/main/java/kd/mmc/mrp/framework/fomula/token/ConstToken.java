/*
 * Pushes a literal onto the expression stack, choosing how to read it from its token type.
 */
package kd.mmc.mrp.framework.fomula.token;

import java.math.BigDecimal;

import kd.mmc.mrp.framework.fomula.ExprContext;
import kd.mmc.mrp.framework.fomula.IToken;
import kd.mmc.mrp.framework.fomula.enums.TokenType;

/**
 * 常量, 目前支持string和Number
 *
 */
public class ConstToken implements IToken {

	private String phrase;
	private TokenType type;

	public ConstToken(String phrase, TokenType type) {
		this.phrase = phrase;
		this.type = type;
	}

	@Override
	public void action(ExprContext ctx) {
		// String constants lose their first and last characters, so "'abc'" pushes "abc"; numbers
		// are parsed as BigDecimal, so "12.50" keeps scale 2; commas and other types push nothing.
		if (type == TokenType.CONST) {
			ctx.getStack().push(phrase.substring(1, phrase.length() - 1));
		} else if (type == TokenType.NUMBER) {
			ctx.getStack().push(new BigDecimal(phrase));
		} else if (type == TokenType.COMMA) {
			
		}
		
	}

	@Override
	public TokenType getType() {
		return type;
	}

	@Override
	public String toString() {
		return phrase;
	}

}
