// Stand-in for the platform's expression parser base: the entry point that concrete parsers implement
package kd.bos.algo.sql;

import kd.bos.algo.sql.tree.Expr;

public abstract class Parser {

	public abstract Expr parseExpr(String expr);
}
