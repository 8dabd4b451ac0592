/*
 * Expression tree node whose own tokens sit between an optional left and right child; setLeft,
 * setRight and setChild record the parent, so getRoot can climb back up. action evaluates the
 * children first, then runs each of its tokens against the stack in ExprContext, gathering
 * comma-separated values into one array. A node built from another node is a bracket node that
 * only delegates to that child. toString prints in the same left, tokens, right order.
 */
package kd.mmc.mrp.framework.fomula.node;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import kd.mmc.mrp.framework.fomula.ExprContext;
import kd.mmc.mrp.framework.fomula.IToken;
import kd.mmc.mrp.framework.fomula.enums.TokenType;

/**
 * 表达式节点
 *
 */
public class TokenNode {
	/**
	 * Null for a bracket node, whose content lives in left.
	 */
	private List<IToken> tokens;
	private TokenNode left;
	private TokenNode right;
	private TokenNode parent;
	private boolean isBracketNode;
	private boolean isMiddleBracketNode;

	public TokenNode(IToken token) {
		tokens = new ArrayList<IToken>();
		tokens.add(token);
	}

	/**
	 * Stores node as left without setting node's parent, unlike setLeft.
	 */
	public TokenNode(TokenNode node) {
		this.isBracketNode = true;
		this.left = node;
	}

	public IToken getFirst() {
		return tokens.get(0);
	}

	public IToken getLast() {
		return tokens.get(tokens.size() - 1);
	}

	public void addOperand(IToken token) {
		tokens.add(token);
	}
	
	/**
	 * Same as pushOperand: both insert at index 0, ahead of existing tokens.
	 */
	public void addFirst(IToken token) {
		tokens.add(0, token);
	}

	public void pushOperand(IToken token) {
		tokens.add(0, token);
	}

	public TokenNode getLeft() {
		return left;
	}

	public void setLeft(TokenNode left) {
		left.parent = this;
		this.left = left;
	}

	public TokenNode getRight() {
		return right;
	}

	public void setRight(TokenNode right) {
		right.parent = this;
		this.right = right;
	}

	public TokenNode getRoot() {
		TokenNode parent = this;
		while (parent.parent != null) {
			parent = parent.parent;
		}
		return parent;
	}

	public boolean isFull() {
		return left != null && right != null;
	}

	/**
	 * Fills left first, then right.
	 */
	public void setChild(TokenNode child) {
		child.parent = this;
		if (left == null) {
			left = child;
		} else if (right == null) {
			right = child;
		}
	}
	
	public void setMiddleBracketNode(boolean isMiddleBracketNode){
		this.isMiddleBracketNode = isMiddleBracketNode;
	}

	public boolean isBracketNode() {
		return isBracketNode;
	}
	
	public boolean isSingleTokenNode(){
		return tokens != null && tokens.size() == 1;
	}
	
	public IToken getToken(int pos){
		return tokens.get(pos);
	}
	
	/**
	 * Copies the tokens without commas, e.g. [a , b] gives [a, b].
	 */
	public List<IToken> getParamTokens() {
		List<IToken> paramTokens = new ArrayList<IToken>(6);
		for(IToken token : tokens) {
			if(token.getType() == TokenType.COMMA) continue;
			paramTokens.add(token);
		}
		return paramTokens;
	}

	public void action(ExprContext ctx) {
		if (isBracketNode) {
			left.action(ctx);
		} else {
			// Post-order: both subtrees run before this node's tokens, so their results are
			// already on the stack.
			if (left != null) {
				left.action(ctx);
			}
			if (right != null) {
				right.action(ctx);
			}
			Stack<Object> stack = ctx.getStack();
			int commaCount=0;
			for (IToken token : tokens) {
				token.action(ctx);
				if(token.getType() == TokenType.COMMA){
					commaCount++;
				}
			}
			// comma-separated values are collected into one array on the stack
			if(commaCount!= 0){
				// Pops commaCount+1 values, filling from the last index down so the array keeps
				// push order: values 1, 2, 3 pushed around two commas become [1, 2, 3].
				Object[] values = new Object[commaCount+1];
				for(int i=commaCount;i>=0;i--){
					values[i] = stack.pop();
				}
				stack.push(values);
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// A bracket node prints its child in parentheses; other nodes print left, tokens and right
		// in infix order, wrapped in square brackets when marked as a middle-bracket node.
		if (isBracketNode && left != null) {
			String leftStr = left.toString();
			sb.append('(').append(leftStr).append(')');
		} else {
			if(isMiddleBracketNode){
				sb.append('[');
			}
			if (left != null) {
				String leftStr = left.toString();
				sb.append(leftStr);
			}
			for (int i = 0; i < tokens.size(); i++) {
				IToken token = tokens.get(i);
				// A space follows each comma, giving "a, b".
				if (i > 0 && tokens.get(i - 1).getType() == TokenType.COMMA) {
					sb.append(' ');
				}
				if (token != null) {
					String tokenStr = token.toString();
					sb.append(tokenStr);
				}
			}
			if (right != null) {
				String rightStr = right.toString();
				sb.append(rightStr);
			}
			if(isMiddleBracketNode){
				sb.append(']');
			}
		}
		return sb.toString();
	}
	
}
