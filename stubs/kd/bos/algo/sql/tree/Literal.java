// Stand-in for the platform's literal node: a number, string, boolean or null constant
package kd.bos.algo.sql.tree;

public class Literal extends Expr {

	private final Object value;

	public Literal(Object value) {
		this.value = value;
	}
}
