// Stand-in for the platform's field reference node: a dotted name such as entryentity.material.number
package kd.bos.algo.sql.tree;

import java.util.List;

public class UnresolvedAttribute extends Expr {

	private final List<String> nameParts;

	public UnresolvedAttribute(List<String> nameParts) {
		this.nameParts = nameParts;
	}

	public List<String> getNameParts() {
		return nameParts;
	}
}
