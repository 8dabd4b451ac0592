/*
 * Combines the two values on top of the expression stack with AND or OR, either as Booleans or as
 * lists, and pushes the result back.
 */
package kd.mmc.mrp.framework.fomula.token;

import java.util.List;

import kd.mmc.mrp.framework.fomula.ExprContext;
import kd.mmc.mrp.framework.fomula.IToken;
import kd.mmc.mrp.framework.fomula.enums.ConnectType;
import kd.mmc.mrp.framework.fomula.enums.TokenType;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 逻辑连接符,判断结果为Boolean类型或List
 *
 */
public class ConnectToken implements IToken {

	private ConnectType type;

	public ConnectToken(ConnectType type) {
		this.type = type;
	}

	@Override
	public void action(ExprContext ctx) {
		// 从栈中拉取两个值进行操作
		Object left = ctx.getStack().pop();
		// The first pop returns the operand pushed last, so "left" is the later operand; for
		// Boolean AND and OR this order does not change the result.
		Object right = ctx.getStack().pop();
		// 返回值为Boolean或者List<Object>
		if (left instanceof Boolean) {
			switch (type) {
				case AND:
					ctx.getStack().push((boolean) left && (boolean) right);
					break;
				case OR:
					ctx.getStack().push((boolean) left || (boolean) right);
					break;
				// For any other connect type both operands are consumed and nothing is pushed.
				default:
					break;
			}
		} else {
			switch (type) {
				case AND:
					ctx.getStack().push(MRPUtil.and((List<Object>)left, (List<Object>)right));
					break;
				case OR:
					ctx.getStack().push(MRPUtil.or((List<Object>)left, (List<Object>)right));
					break;
				default:
					break;
			}
		}
	}

	public ConnectType getConnectType() {
		return type;
	}

	@Override
	public TokenType getType() {
		return TokenType.CONNECT;
	}

	@Override
	public String toString() {
		switch (type) {
			case AND:
				return " AND ";
			case OR:
				return " OR ";
			default:
				return "";
		}
	}
}
