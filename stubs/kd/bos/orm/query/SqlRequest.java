// Stand-in for the platform's SQL request of a query: route, SQL text and parent key
package kd.bos.orm.query;

public class SqlRequest {
	private final String dbRoute;
	private final String sql;
	private final String parentFK;

	public SqlRequest(String dbRoute, String sql, String parentFK) {
		this.dbRoute = dbRoute;
		this.sql = sql;
		this.parentFK = parentFK;
	}

	public String getDbRoute() {
		return dbRoute;
	}

	public String getSql() {
		return sql;
	}

	public String getParentFK() {
		return parentFK;
	}
}
