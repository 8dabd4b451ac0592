// Stand-in for the platform's function call node: resolve checks the name and argument count against the known functions
package kd.bos.algo.sql.tree;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.dataset.schema.RegisterSchema;

public class UnresolvedFuncall extends Expr {

	/** name -> {min, max} argument count */
	private static final Map<String, int[]> FUNCTIONS = new HashMap<>();

	static {
		for (String f : "abs 1 1,round 1 2,mod 2 2".split(",")) {
			String[] p = f.split(" ");
			FUNCTIONS.put(p[0], new int[] {Integer.parseInt(p[1]), Integer.parseInt(p[2])});
		}
	}

	private final String name;

	public UnresolvedFuncall(String name, List<Expr> args) {
		super(args);
		this.name = name;
	}

	/** The schema holds the fields; a function check needs only the name and the argument count. */
	public Expr resolve(RegisterSchema schema) {
		int[] n = FUNCTIONS.get(name.toLowerCase(Locale.ENGLISH));
		if (n == null) {
			throw new IllegalArgumentException("Function '" + name + "' not found");
		}
		int count = getChildren().size();
		if (count < n[0] || count > n[1]) {
			throw new IllegalArgumentException("Function '" + name + "' takes " + n[0] + (n[1] == n[0] ? "" : " to " + n[1]) + " arguments, got " + count);
		}
		return this;
	}
}
