// Stand-in for the platform's database route: the name of the database a statement runs on
package kd.bos.db;

import java.io.Serializable;

public class DBRoute implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final DBRoute meta = new DBRoute("meta");
	private final String routeKey;

	public DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}

	public String getRouteKey() {
		return routeKey;
	}

	@Override
	public String toString() {
		return routeKey;
	}
}
