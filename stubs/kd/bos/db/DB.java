// Stand-in for the platform's raw SQL access: runs the given SQL on an in-memory H2 database per DB route, where the tables of entities are built from the store (EntityTables); ids from the store's counter
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.orm.DataStore;

/**
 * Every statement runs on an in-memory H2 database named by the route key, after the tables of the
 * entities the SQL names are rebuilt from the in-process DataStore, and a write's changed rows are
 * copied back into that store; the platform's DB runs the SQL directly on its configured database
 * instead.
 */
public class DB {
	private static final Set<String> ROUTES = ConcurrentHashMap.newKeySet();

	private static Connection connect(DBRoute route) throws SQLException {
		String key = route.getRouteKey().toLowerCase();
		ROUTES.add(key);
		return DriverManager.getConnection("jdbc:h2:mem:" + key + ";DB_CLOSE_DELAY=-1");
	}

	private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; params != null && i < params.length; i++) {
			ps.setObject(i + 1, params[i] instanceof java.util.Date && !(params[i] instanceof java.sql.Timestamp)
					? new java.sql.Timestamp(((java.util.Date) params[i]).getTime()) : params[i]);
		}
		return ps;
	}

	public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
		return query(route, sql, null, handler);
	}

	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		return run(route, sql, false, c -> {
			try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
				return handler.handle(rs);
			}
		});
	}

	private interface Work<T> {
		T run(Connection c) throws Exception;
	}

	/** runs the work with the tables of the entities the SQL names built from the store; a write's changes go back to it */
	private static <T> T run(DBRoute route, String sql, boolean write, Work<T> work) {
		List<EntityTables> tables = EntityTables.named(sql);
		try (Connection c = connect(route)) {
			if (tables.isEmpty()) {
				return work.run(c);
			}
			synchronized (EntityTables.class) {
				for (EntityTables t : tables) {
					t.build(c);
				}
				try {
					T result = work.run(c);
					for (int i = 0; write && i < tables.size(); i++) {
						tables.get(i).putBack(c);
					}
					return result;
				} finally {
					for (EntityTables t : tables) {
						t.drop(c);
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage() + " [" + route + "] " + sql, e);
		}
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
		return queryDataSet(algoKey, route, sql, null);
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		return query(route, sql, params, rs -> {
			ResultSetMetaData md = rs.getMetaData();
			List<Object[]> rows = new ArrayList<>();
			while (rs.next()) {
				Object[] r = new Object[md.getColumnCount()];
				for (int i = 0; i < r.length; i++) {
					r[i] = rs.getObject(i + 1);
				}
				rows.add(r);
			}
			Field[] fields = new Field[md.getColumnCount()];
			for (int i = 0; i < fields.length; i++) {
				Class<?> cls = null;
				try {
					cls = Class.forName(md.getColumnClassName(i + 1));
				} catch (ClassNotFoundException e) {
					// typed from the values
				}
				fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(), DataType.of(cls, rows, i));
			}
			return new DataSet(new RowMeta(fields), rows);
		});
	}

	public static boolean execute(DBRoute route, String sql) {
		return execute(route, sql, null);
	}

	public static boolean execute(DBRoute route, String sql, Object[] params) {
		return run(route, sql, true, c -> {
			try (PreparedStatement ps = prepare(c, sql, params)) {
				return ps.execute();
			}
		});
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
		return run(route, sql, true, c -> {
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				for (Object[] p : params) {
					for (int i = 0; i < p.length; i++) {
						ps.setObject(i + 1, p[i]);
					}
					ps.addBatch();
				}
				return ps.executeBatch();
			}
		});
	}

	/**
	 * Ids come from the in-process store's counter in this stub, not from the platform's global id
	 * generator.
	 */
	public static long genGlobalLongId() {
		return DataStore.genId();
	}

	public static long[] genGlobalLongIds(int count) {
		long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ids[i] = DataStore.genId();
		}
		return ids;
	}

	public static long[] genLongIds(String table, int count) {
		return genGlobalLongIds(count);
	}

	/** drops every table of every route (tests) */
	public static void reset() {
		for (String r : ROUTES) {
			try (Connection c = connect(DBRoute.of(r)); Statement s = c.createStatement()) {
				s.execute("DROP ALL OBJECTS");
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
