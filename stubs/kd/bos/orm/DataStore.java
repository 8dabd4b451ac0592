// Stand-in for the platform's entity database: one in-memory store of records per entity, with the query engine behind ORM and the service helpers, the seed loader and the id counter
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowExpr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Seeds: {@link #loadSeed(String)} reads
 * {"entities": {"<entity>": [ {field: value, ...}, ... ]}, "sql": {"<dbroute>": ["CREATE TABLE ...", "INSERT ..."]}};
 * base-data fields are given as the referenced id, multi base-data fields as an array of ids, entries as arrays of
 * row objects, dates as "yyyy-MM-dd[ HH:mm:ss]". {@link #reset()} empties the store and the H2 databases.
 */
public class DataStore {
	private static final Map<String, Map<Object, DynamicObject>> DATA = new ConcurrentHashMap<>();
	private static final AtomicLong IDS = new AtomicLong(2_000_000_000_000_000L);

	public static long genId() {
		return IDS.incrementAndGet();
	}

	public static void reset() {
		DATA.clear();
		EntityMetadataCache.clear();
		DB.reset();
	}

	public static void loadSeed(String json) {
		JSONObject seed = JSON.parseObject(json, Feature.OrderedField);
		JSONObject entities = seed.getJSONObject("entities");
		if (entities != null) {
			for (String entity : entities.keySet()) {
				for (Object o : entities.getJSONArray(entity)) {
					DynamicObject d = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
					fill(d, (JSONObject) o);
					save(d);
				}
			}
		}
		JSONObject sql = seed.getJSONObject("sql");
		if (sql != null) {
			for (String route : sql.keySet()) {
				for (Object s : sql.getJSONArray(route)) {
					DB.execute(kd.bos.db.DBRoute.of(route), (String) s);
				}
			}
		}
	}

	private static void fill(DynamicObject d, JSONObject o) {
		for (Map.Entry<String, Object> e : o.entrySet()) {
			Object v = e.getValue();
			if (v instanceof JSONArray) {
				DynamicObjectCollection c = d.getDynamicObjectCollection(e.getKey());
				for (Object x : (JSONArray) v) {
					DynamicObject row = c.addNew();
					if (x instanceof JSONObject) {
						fill(row, (JSONObject) x);
					} else {
						row.set("fbasedataid", x);
					}
				}
			} else {
				d.set(e.getKey(), v instanceof JSONObject ? ((JSONObject) v).toJSONString() : v);
			}
		}
	}

	/** the type of an entity, or of an entry's rows for "entity.entry" */
	public static DynamicObjectType typeOf(String name) {
		int dot = name.indexOf('.');
		if (dot < 0) {
			return EntityMetadataCache.getDataEntityType(name);
		}
		return EntityMetadataCache.entryType(typeOf(name.substring(0, dot)), name.substring(dot + 1));
	}

	private static Map<Object, DynamicObject> table(String entity) {
		return DATA.computeIfAbsent(entity, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
	}

	/** a stored id in one form: Long for numbers (also in text), else the text */
	public static Object pk(Object v) {
		if (v instanceof Number || v != null && v.toString().matches("-?\\d{1,18}")) {
			return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
		}
		return v == null ? null : v.toString();
	}

	private static boolean empty(Object pk) {
		return pk == null || "".equals(pk.toString().trim()) || "0".equals(pk.toString());
	}

	/** the record a base-data field refers to: a copy of the stored one, or a record holding just the id */
	public static DynamicObject ref(String entity, Object id) {
		DynamicObject d = table(entity).get(pk(id));
		if (d != null) {
			return copy(d, false);
		}
		d = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
		d.set("id", id);
		return d;
	}

	/** a deep copy; flat: references kept as ids (how the store holds them) */
	public static DynamicObject copy(DynamicObject src, boolean flat) {
		DynamicObject d = new DynamicObject(src.getDataEntityType());
		copyValues(src, d, flat);
		return d;
	}

	private static void copyValues(DynamicObject src, DynamicObject d, boolean flat) {
		DynamicObjectType t = src.getDataEntityType();
		List<Map.Entry<String, Object>> entries;
		synchronized (src.getValues()) {
			entries = new ArrayList<>(src.getValues().entrySet());
		}
		for (Map.Entry<String, Object> e : entries) {
			Object v = e.getValue();
			IDataEntityProperty p = t.getProperty(e.getKey());
			if (v instanceof DynamicObjectCollection) {
				DynamicObjectCollection c = (DynamicObjectCollection) v;
				DynamicObjectCollection n = c instanceof MulBasedataDynamicObjectCollection
						? new MulBasedataDynamicObjectCollection(c.getDynamicObjectType(), d)
						: new DynamicObjectCollection(c.getDynamicObjectType(), d);
				for (DynamicObject row : c) {
					n.add(copy(row, flat));
				}
				v = n;
			} else if (v instanceof DynamicObject && (flat || !(p instanceof DynamicComplexProperty))) {
				v = ((DynamicObject) v).getPkValue();
			}
			d.getValues().put(e.getKey(), v);
		}
	}

	/** stores a copy of the record (ids and entry row numbers given when missing) */
	public static void save(DynamicObject d) {
		String entity = d.getDataEntityType().getName();
		newIds(d);
		table(entity).put(pk(d.getPkValue()), copy(d, true));
	}

	private static void newIds(DynamicObject d) {
		if (d.getDataEntityType().getProperty("id") != null && empty(d.getPkValue())) {
			d.set("id", genId());
		}
		for (IDataEntityProperty p : d.getDataEntityType().getProperties()) {
			if (p instanceof DynamicCollectionProperty && d.getValues().get(p.getName()) != null) {
				int seq = 0;
				for (DynamicObject row : (DynamicObjectCollection) d.get(p)) {
					seq++;
					if (row.getDataEntityType().getProperty("seq") != null && row.getInt("seq") == 0) {
						row.set("seq", seq);
					}
					newIds(row);
				}
			}
		}
	}

	public static boolean delete(String entity, Object id) {
		return table(entity).remove(pk(id)) != null;
	}

	/** stored records of the entity that match all filters, in the order first saved */
	public static List<DynamicObject> find(String entity, QFilter[] filters) {
		List<DynamicObject> out = new ArrayList<>();
		for (DynamicObject d : records(entity)) {
			if (matches(d, filters)) {
				out.add(d);
			}
		}
		return out;
	}

	/** the filters hold for the record with some rows of the entries they name */
	public static boolean matches(DynamicObject d, QFilter[] filters) {
		Map<String, DynamicObject> ctx = new HashMap<>();
		ctx.put("", d);
		return exists(d.getDataEntityType(), ctx, filters);
	}

	private static List<DynamicObject> records(String entity) {
		Map<Object, DynamicObject> tab = table(entity);
		synchronized (tab) {
			return new ArrayList<>(tab.values());
		}
	}

	/** copies of the stored records matching the filters */
	public static List<DynamicObject> load(String entity, QFilter[] filters) {
		List<DynamicObject> l = new ArrayList<>();
		for (DynamicObject d : find(entity, filters)) {
			l.add(copy(d, false));
		}
		return l;
	}

	private static void filterPaths(QFilter[] filters, List<String> out) {
		if (filters == null) {
			return;
		}
		for (QFilter f : filters) {
			if (f != null) {
				out.add(f.getProperty());
				for (QFilter.QFilterNest n : f.getNests(true)) {
					filterPaths(new QFilter[] { n.getFilter() }, out);
				}
			}
		}
	}

	private static boolean test(DynamicObjectType t, Map<String, DynamicObject> ctx, QFilter[] filters) {
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null && !f.test(p -> eval(ctx, norm(t, p, new HashMap<>())))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * A path with the entries it goes through: "qty" of an entry becomes "entryentity.qty"; colls gets each entry
	 * name with the entry holding it ("" for the record).
	 */
	private static String norm(DynamicObjectType t, String path, Map<String, String> colls) {
		path = path.trim();
		String first = path.split("\\.")[0];
		if (t.getProperty(first) == null) {
			String pre = entryOf(t, first);
			if (pre != null) {
				path = pre + "." + path;
			}
		}
		DynamicObjectType cur = t;
		String parent = "";
		for (String seg : path.split("\\.")) {
			IDataEntityProperty p = cur.getProperty(seg);
			if (!(p instanceof DynamicCollectionProperty)) {
				break;
			}
			colls.putIfAbsent(seg, parent);
			parent = seg;
			cur = ((DynamicCollectionProperty) p).getItemType();
		}
		return path;
	}

	private static String entryOf(DynamicObjectType t, String field) {
		for (IDataEntityProperty p : t.getProperties()) {
			if (p instanceof DynamicCollectionProperty) {
				DynamicObjectType it = ((DynamicCollectionProperty) p).getItemType();
				if (it.getProperty(field) != null) {
					return p.getName();
				}
				String sub = entryOf(it, field);
				if (sub != null) {
					return p.getName() + "." + sub;
				}
			}
		}
		return null;
	}

	/** one context (record and a row of each entry named) per combination of entry rows; no rows: null row */
	private static List<Map<String, DynamicObject>> expand(DynamicObject d, Map<String, String> colls) {
		List<Map<String, DynamicObject>> ctxs = new ArrayList<>();
		Map<String, DynamicObject> c0 = new HashMap<>();
		c0.put("", d);
		ctxs.add(c0);
		for (Map.Entry<String, String> e : colls.entrySet()) {
			List<Map<String, DynamicObject>> next = new ArrayList<>();
			for (Map<String, DynamicObject> ctx : ctxs) {
				DynamicObject owner = ctx.get(e.getValue());
				Collection<DynamicObject> rows = owner == null ? Collections.emptyList() : owner.getDynamicObjectCollection(e.getKey());
				if (rows.isEmpty()) {
					Map<String, DynamicObject> c = new HashMap<>(ctx);
					c.put(e.getKey(), null);
					next.add(c);
				}
				for (DynamicObject row : rows) {
					Map<String, DynamicObject> c = new HashMap<>(ctx);
					c.put(e.getKey(), row);
					next.add(c);
				}
			}
			ctxs = next;
		}
		return ctxs;
	}

	/** the value of a path in a context; a base-data value at the end of the path is the referenced id */
	private static Object eval(Map<String, DynamicObject> ctx, String path) {
		DynamicObject o = ctx.get("");
		String[] segs = path.split("\\.");
		for (int i = 0; i < segs.length; i++) {
			String seg = segs[i];
			if (o == null) {
				return null;
			}
			if (ctx.containsKey(seg) && o.getDataEntityType().getProperty(seg) instanceof DynamicCollectionProperty) {
				o = ctx.get(seg);
				continue;
			}
			IDataEntityProperty p = o.getDataEntityType().getProperty(seg);
			boolean last = i == segs.length - 1;
			Object v;
			if (p instanceof DynamicComplexProperty) {
				// read without keeping the referenced record in o (o may be a stored record)
				v = o.getValues().get(p.getName());
				Object id = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
				if (last || "id".equals(segs[i + 1]) && i + 2 == segs.length) {
					return id;
				}
				if (!(v instanceof DynamicObject) && id != null) {
					v = ref(p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId()
							: ((DynamicComplexProperty) p).getComplexType().getName(), id);
				}
			} else {
				v = o.get(seg);
			}
			if (last) {
				return v instanceof DynamicObjectCollection ? null : v;
			}
			if (!(v instanceof DynamicObject)) {
				return "id".equals(segs[i + 1]) && i + 2 == segs.length ? v : null;
			}
			o = (DynamicObject) v;
		}
		return o == null ? null : o.getPkValue();
	}

	private static final Pattern AS = Pattern.compile("(?is)(.+?)\\s+(?:as\\s+)?([\\w$.]+)");

	/** field list "a, b.c, d as e, f g, (h + i) as j" as pairs {path or expression, name} */
	private static List<String[]> fields(String list) {
		List<String[]> out = new ArrayList<>();
		for (String f : list.split(",")) {
			f = f.trim();
			if (f.isEmpty()) {
				continue;
			}
			Matcher m = AS.matcher(f);
			out.add(m.matches() ? new String[] { m.group(1).trim(), m.group(2) } : new String[] { f, f });
		}
		return out;
	}

	/** rows of a query: one per record, or per entry row when a field names an entry */
	public static DataSet query(String entity, String selectFields, QFilter[] filters, String orderBys, int top) {
		DynamicObjectType t = typeOf(entity);
		List<String[]> fs = fields(selectFields);
		Map<String, String> colls = new LinkedHashMap<>();
		String[] paths = new String[fs.size()];
		RowExpr[] exprs = new RowExpr[fs.size()];
		for (int i = 0; i < paths.length; i++) {
			String f = fs.get(i)[0];
			if (f.matches("[\\w.$]+")) {
				paths[i] = norm(t, f, colls);
			} else {
				exprs[i] = new RowExpr(f);
				for (String n : exprs[i].names()) {
					norm(t, n, colls);
				}
			}
		}
		String[] orders = orderBys == null || orderBys.trim().isEmpty() ? new String[0] : orderBys.split(",");
		for (String o : orders) {
			String f = o.trim().split("\\s+")[0];
			if (indexOf(fs, f) < 0) {
				norm(t, f, colls);
			}
		}
		List<Map<String, DynamicObject>> rows = new ArrayList<>();
		for (DynamicObject d : find(entity, filters)) {
			for (Map<String, DynamicObject> ctx : expand(d, colls)) {
				if (colls.isEmpty() || exists(t, ctx, filters)) {
					rows.add(ctx);
				}
			}
		}
		List<Object[]> data = new ArrayList<>();
		for (Map<String, DynamicObject> ctx : rows) {
			Object[] r = new Object[paths.length + 1];
			for (int i = 0; i < paths.length; i++) {
				r[i] = exprs[i] == null ? eval(ctx, paths[i]) : exprs[i].eval(n -> eval(ctx, norm(t, n, new HashMap<>())));
				// an empty base-data or long column reads 0, as in the platform's tables
				r[i] = r[i] == null && exprs[i] == null && valueClass(t, paths[i]) == Long.class ? (Object) 0L : r[i];
			}
			r[paths.length] = ctx;
			data.add(r);
		}
		if (orders.length > 0) {
			data.sort((a, b) -> {
				for (String o : orders) {
					String[] w = o.trim().split("\\s+");
					int k = indexOf(fs, w[0]);
					int c = k >= 0 ? RowExpr.compare(a[k], b[k]) : RowExpr.compare(value(t, a[paths.length], w[0]), value(t, b[paths.length], w[0]));
					if (c != 0) {
						return w.length > 1 && "desc".equalsIgnoreCase(w[1]) ? -c : c;
					}
				}
				return 0;
			});
		}
		if (top >= 0 && data.size() > top) {
			data = new ArrayList<>(data.subList(0, top));
		}
		for (int i = 0; i < data.size(); i++) {
			data.set(i, Arrays.copyOf(data.get(i), paths.length));
		}
		Field[] meta = new Field[paths.length];
		for (int i = 0; i < paths.length; i++) {
			meta[i] = new Field(fs.get(i)[1], DataType.of(exprs[i] == null ? valueClass(t, paths[i]) : null, data, i));
		}
		return new DataSet(new RowMeta(meta), data);
	}

	@SuppressWarnings("unchecked")
	private static Object value(DynamicObjectType t, Object ctx, String path) {
		return eval((Map<String, DynamicObject>) ctx, norm(t, path, new HashMap<>()));
	}

	private static int indexOf(List<String[]> fs, String name) {
		for (int i = 0; i < fs.size(); i++) {
			if (fs.get(i)[1].equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	/** the filters hold for the context with some rows of the entries the filters name but the fields do not */
	private static boolean exists(DynamicObjectType t, Map<String, DynamicObject> ctx, QFilter[] filters) {
		List<String> paths = new ArrayList<>();
		filterPaths(filters, paths);
		Map<String, String> colls = new LinkedHashMap<>();
		for (String p : paths) {
			norm(t, p, colls);
		}
		colls.keySet().removeAll(ctx.keySet());
		for (Map<String, DynamicObject> c : expand(ctx.get(""), colls)) {
			c.putAll(ctx);
			if (test(t, c, filters)) {
				return true;
			}
		}
		return false;
	}

	/** the value class a path ends in, when the metadata says so */
	private static Class<?> valueClass(DynamicObjectType t, String path) {
		IDataEntityProperty p = null;
		for (String seg : path.split("\\.")) {
			if (t == null) {
				return null;
			}
			p = t.getProperty(seg);
			t = p instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) p).getItemType()
					: p instanceof DynamicComplexProperty ? ((DynamicComplexProperty) p).getComplexType() : null;
		}
		return p instanceof DynamicComplexProperty ? Long.class : p == null ? null : p.getPropertyType();
	}
}
