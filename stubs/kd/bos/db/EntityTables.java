// Stand-in for the platform's one database behind entities and raw SQL: builds the H2 tables of the entities a statement names from the store's records, and puts a write's changes back
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * The table of an entity (its alias) holds "fid" and a column per field: the field's alias, else "f" + its name; a
 * reference holds the referenced id, a boolean '1'/'0'. The table of an entry (its alias) holds "fentryid" for the
 * row's id and "fid" for its record's id.
 */
class EntityTables {
	private static final Pattern WORD = Pattern.compile("[A-Za-z_]\\w*");

	private final String entity;
	private final String entry;
	private final DynamicObjectType type;
	/** per column: {column, field, SQL type}; field null for an entry's "fid" */
	private final List<String[]> cols = new ArrayList<>();
	private int key;
	private Map<Object, Object[]> before;

	private EntityTables(String path) {
		int dot = path.indexOf('.');
		entity = dot < 0 ? path : path.substring(0, dot);
		entry = dot < 0 ? null : path.substring(dot + 1);
		type = DataStore.typeOf(path);
		if (entry != null) {
			cols.add(new String[] { "fid", null, "BIGINT" });
		}
		for (IDataEntityProperty p : type.getProperties()) {
			if (!(p instanceof DynamicCollectionProperty)) {
				String alias = ((DynamicProperty) p).getAlias();
				if ("id".equals(p.getName())) {
					key = cols.size();
					alias = entry == null ? "fid" : "fentryid";
				}
				cols.add(new String[] { alias == null ? "f" + p.getName() : alias, p.getName(), sqlType(p) });
			}
		}
	}

	/** the tables of the entities the SQL names */
	static List<EntityTables> named(String sql) {
		Set<String> paths = new LinkedHashSet<>();
		Matcher m = WORD.matcher(sql);
		while (m.find()) {
			String path = EntityMetadataCache.entityOfTable(m.group());
			if (path != null) {
				paths.add(path);
			}
		}
		List<EntityTables> out = new ArrayList<>();
		for (String path : paths) {
			out.add(new EntityTables(path));
		}
		return out;
	}

	/** (re)creates the table with the store's records */
	void build(Connection c) throws SQLException {
		StringBuilder create = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (String[] col : cols) {
			create.append(create.length() == 0 ? "" : ", ").append(col[0]).append(' ').append(col[2]);
			marks.append(marks.length() == 0 ? "?" : ", ?");
		}
		try (Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS " + type.getAlias());
			s.execute("CREATE TABLE " + type.getAlias() + " (" + create + ")");
		}
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + type.getAlias() + " VALUES (" + marks + ")")) {
			for (DynamicObject d : DataStore.find(entity, null)) {
				Object rows = entry == null ? Arrays.asList(d) : d.getValues().get(entry);
				for (DynamicObject row : rows == null ? new ArrayList<DynamicObject>() : (List<DynamicObject>) rows) {
					for (int i = 0; i < cols.size(); i++) {
						Object v = cols.get(i)[1] == null ? d.getPkValue() : row.getValues().get(cols.get(i)[1]);
						v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v;
						ps.setObject(i + 1, v == null ? null : v instanceof Date ? new Timestamp(((Date) v).getTime())
								: "VARCHAR".equals(cols.get(i)[2]) ? String.valueOf(v) : v);
					}
					ps.addBatch();
				}
			}
			ps.executeBatch();
		}
		before = read(c);
	}

	private static String sqlType(IDataEntityProperty p) {
		Class<?> c = p.getPropertyType();
		if (p instanceof DynamicComplexProperty) {
			c = ((DynamicComplexProperty) p).getComplexType().getProperty("id").getPropertyType();
		}
		return c == Long.class ? "BIGINT" : c == Integer.class ? "INT" : c == java.math.BigDecimal.class ? "DECFLOAT"
				: c == Boolean.class ? "CHAR(1)" : c == Date.class ? "TIMESTAMP" : "VARCHAR";
	}

	/** the table's rows by the stored id of each */
	private Map<Object, Object[]> read(Connection c) throws SQLException {
		StringBuilder names = new StringBuilder();
		for (String[] col : cols) {
			names.append(names.length() == 0 ? "" : ", ").append(col[0]);
		}
		Map<Object, Object[]> m = new LinkedHashMap<>();
		try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT " + names + " FROM " + type.getAlias())) {
			while (rs.next()) {
				Object[] r = new Object[cols.size()];
				for (int i = 0; i < r.length; i++) {
					r[i] = rs.getObject(i + 1);
				}
				m.put(DataStore.pk(r[key]), r);
			}
		}
		return m;
	}

	/** saves the rows the statement inserted or changed, and deletes the ones it deleted, in the store */
	void putBack(Connection c) throws SQLException {
		Map<Object, Object[]> after = read(c);
		Map<Object, DynamicObject> saves = new LinkedHashMap<>();
		for (Map.Entry<Object, Object[]> e : after.entrySet()) {
			Object[] old = before.get(e.getKey());
			Object[] now = e.getValue();
			if (old == null || !Arrays.equals(old, now)) {
				DynamicObject d = entry == null ? record(saves, e.getKey()) : row(record(saves, now[0]), e.getKey(), true);
				for (int i = 0; i < cols.size(); i++) {
					if (cols.get(i)[1] != null && (old == null ? now[i] != null : !Objects.equals(old[i], now[i]))) {
						d.set(cols.get(i)[1], now[i]);
					}
				}
			}
		}
		for (Map.Entry<Object, Object[]> e : before.entrySet()) {
			if (!after.containsKey(e.getKey())) {
				if (entry == null) {
					DataStore.delete(entity, e.getKey());
				} else {
					DynamicObject d = record(saves, e.getValue()[0]);
					d.getDynamicObjectCollection(entry).remove(row(d, e.getKey(), false));
				}
			}
		}
		for (DynamicObject d : saves.values()) {
			DataStore.save(d);
		}
	}

	/** the record to save: a copy of the stored one, or a new one */
	private DynamicObject record(Map<Object, DynamicObject> saves, Object id) {
		return saves.computeIfAbsent(DataStore.pk(id), k -> {
			List<DynamicObject> l = DataStore.find(entity, new QFilter[] { new QFilter("id", "=", k) });
			DynamicObject d = l.isEmpty() ? new DynamicObject(EntityMetadataCache.getDataEntityType(entity)) : DataStore.copy(l.get(0), true);
			d.set("id", k);
			return d;
		});
	}

	private DynamicObject row(DynamicObject d, Object id, boolean add) {
		DynamicObjectCollection rows = d.getDynamicObjectCollection(entry);
		for (DynamicObject row : rows) {
			if (Objects.equals(id, DataStore.pk(row.getPkValue()))) {
				return row;
			}
		}
		return add ? rows.addNew() : null;
	}

	void drop(Connection c) throws SQLException {
		try (Statement s = c.createStatement()) {
			s.execute("DROP TABLE IF EXISTS " + type.getAlias());
		}
	}
}
