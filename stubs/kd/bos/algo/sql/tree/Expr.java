// Stand-in for the platform's expression tree node: a node and its child expressions
package kd.bos.algo.sql.tree;

import java.util.Arrays;
import java.util.List;

public abstract class Expr {

	private final List<Expr> children;

	protected Expr(Expr... children) {
		this(Arrays.asList(children));
	}

	protected Expr(List<Expr> children) {
		this.children = children;
	}

	public List<Expr> getChildren() {
		return children;
	}
}
