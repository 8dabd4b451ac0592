/*
 * Method call node whose constructor attaches a placeholder child that collects every operand, so
 * action evaluates the arguments before the method token itself, and toString prints
 * name(arguments).
 */
package kd.mmc.mrp.framework.fomula.node;

import kd.mmc.mrp.framework.fomula.ExprContext;
import kd.mmc.mrp.framework.fomula.IToken;
import kd.mmc.mrp.framework.fomula.enums.TokenType;
import kd.mmc.mrp.framework.fomula.token.ConstToken;

/**
 * Method节点
 *
 */
public class MethodTokenNode extends TokenNode {
	
	private TokenNode params;

	public MethodTokenNode(IToken token) {
		super(token);
		// The empty PLACEHOLD token stays first in the child's list, ahead of the arguments.
		params = new TokenNode(new ConstToken("", TokenType.PLACEHOLD));
		this.setChild(params);
	}
	
	@Override
	public void addOperand(IToken token){
		params.addOperand(token);
	}

	@Override
	public void action(ExprContext ctx) {
		super.action(ctx);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		String leftStr = params.toString();
		sb.append(this.getFirst().toString()).append('(').append(leftStr).append(')');
		return sb.toString();
	}

}
