/*
 * Conditional node: action evaluates logicNode, pops its result from the context stack as a
 * Boolean, and runs the left child when it is true, otherwise the right child, null included.
 * setLogicNode must have been called before action, and toString prints the condition and both
 * branches.
 */
package kd.mmc.mrp.framework.fomula.node;

import kd.mmc.mrp.framework.fomula.ExprContext;
import kd.mmc.mrp.framework.fomula.IToken;

/**
 * IF 节点
 *
 */
public class IFTokenNode extends TokenNode {

	private TokenNode logicNode;

	public IFTokenNode(IToken token) {
		super(token);
	}

	@Override
	public void action(ExprContext ctx) {
		logicNode.action(ctx);
		Object obj = ctx.getStack().pop();
		Boolean bool = (Boolean) obj;
		if (bool != null && bool) {
			getLeft().action(ctx);
		} else {
			getRight().action(ctx);
		}
	}

	public void setLogicNode(TokenNode logicNode) {
		this.logicNode = logicNode;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getFirst());
		sb.append(' ').append(logicNode== null ? "( )" : logicNode.toString()).append(' ');
		if (getLeft() != null) {
			sb.append(getLeft());
		}
		if (getRight() != null) {
			sb.append(" ELSE ").append(getRight());
		}
		return sb.toString();
	}

}
