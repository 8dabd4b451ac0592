// Stand-in for the platform's operator nodes: one node per operator (arithmetic, compare, and/or/not, in, like, is null, case)
package kd.bos.algo.sql.tree;

import java.util.List;

public class Operation extends Expr {

	private final String op;

	public Operation(String op, Expr... children) {
		super(children);
		this.op = op;
	}

	public Operation(String op, List<Expr> children) {
		super(children);
		this.op = op;
	}
}
