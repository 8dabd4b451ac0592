// Stand-in for the platform's function call node: resolve checks the name and argument count against the known functions
package kd.bos.algo.sql.tree;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.dataset.schema.RegisterSchema;

public class UnresolvedFuncall extends Expr {

	/** name -> {min, max} argument count; max -1 means no limit. */
	private static final Map<String, int[]> FUNCTIONS = new HashMap<>();

	static {
		String table = "abs 1 1,round 1 2,floor 1 1,ceil 1 1,ceiling 1 1,mod 2 2,power 2 2,sqrt 1 1,sign 1 1,"
				+ "concat 1 -1,substring 2 3,substr 2 3,len 1 1,length 1 1,trim 1 1,ltrim 1 1,rtrim 1 1,upper 1 1,"
				+ "lower 1 1,replace 3 3,left 2 2,right 2 2,instr 2 2,ifnull 2 2,isnull 2 2,nvl 2 2,coalesce 1 -1,"
				+ "nullif 2 2,if 3 3,iif 3 3,greatest 1 -1,least 1 -1,year 1 1,month 1 1,day 1 1,now 0 0,getdate 0 0,"
				+ "datediff 2 3,dateadd 2 3,to_char 1 2,to_date 1 2,to_number 1 1,sum 1 1,max 1 1,min 1 1,avg 1 1,count 1 1";
		for (String f : table.split(",")) {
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
		if (count < n[0] || (n[1] >= 0 && count > n[1])) {
			throw new IllegalArgumentException("Function '" + name + "' takes " + n[0] + (n[1] == n[0] ? "" : n[1] < 0 ? " or more" : " to " + n[1]) + " arguments, got " + count);
		}
		return this;
	}

	@Override
	public String toString() {
		return name + getChildren();
	}
}
