// Stand-in for the platform's metadata cache: reads entity types from classpath JSON files, one per entity
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/*
 * Metadata format: classpath resource metadata/<entity number>.json, for example
 * {
 *   "alias": "t_mrp_caculatelog",      table name (optional, default t_<entity number>)
 *   "dbRoute": "scm",                  DB route key (optional, default scm)
 *   "mainOrg": "org",                  the field holding the bill's main org (optional)
 *   "fields": {                        field name -> type, or an object for references and entries
 *     "number": "string",              types: string, long, int, decimal, boolean, date
 *     "plangram": {"type": "basedata", "entity": "mrp_planprogram"},
 *     "stocktype": {"type": "mulbasedata", "entity": "bd_stocktype"},
 *     "qty": {"type": "decimal", "alias": "f_qty"},   a column other than "f" + field name (raw SQL, see kd.bos.db.DB)
 *     "entryentity": {"type": "entry", "alias": "t_x_entry", "fields": { same form; entries may hold entries }}
 *   }
 * }
 * Every type has "id" (long unless declared; any value for an entity with no file); entry rows also have "seq" (int);
 * multi base-data rows hold "fbasedataid".
 * Undeclared fields, and every field of an entity that has no file, are added when a record sets them.
 */
public class EntityMetadataCache {
	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
	private static volatile Map<String, String> tables;

	public static MainEntityType getDataEntityType(String number) {
		MainEntityType t = TYPES.get(number);
		if (t == null) {
			t = new MainEntityType(number);
			t.setAlias("t_" + number);
			try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
				if (in != null) {
					JSONObject m = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
					t.setTyped(true);
					if (m.getString("alias") != null) {
						t.setAlias(m.getString("alias"));
					}
					t.setMainOrg(m.getString("mainOrg"));
					if (m.getString("dbRoute") != null) {
						t.setDBRouteKey(m.getString("dbRoute"));
					}
					addFields(t, m.getJSONObject("fields"));
				}
				t.addProperty(new DynamicProperty("id", in == null ? Object.class : Long.class));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			TYPES.putIfAbsent(number, t);
		}
		return TYPES.get(number);
	}

	private static void addFields(DynamicObjectType t, JSONObject fields) {
		if (fields == null) {
			return;
		}
		for (Map.Entry<String, Object> e : fields.entrySet()) {
			String name = e.getKey();
			JSONObject f = e.getValue() instanceof JSONObject ? (JSONObject) e.getValue() : new JSONObject();
			String type = f.isEmpty() ? String.valueOf(e.getValue()) : f.getString("type");
			switch (type) {
			case "basedata":
				t.addProperty(new BasedataProp(name, f.getString("entity")));
				break;
			case "mulbasedata":
				EntryType mt = newEntryType(t, name, true);
				mt.addProperty(new BasedataProp("fbasedataid", f.getString("entity")));
				t.addProperty(new MulBasedataProp(name, mt));
				break;
			case "entry":
				EntryType et = newEntryType(t, name, true);
				if (f.getString("alias") != null) {
					et.setAlias(f.getString("alias"));
				}
				addFields(et, f.getJSONObject("fields"));
				t.addProperty(new EntryProp(name, et));
				break;
			default:
				t.addProperty(new DynamicProperty(name, valueClass(type)));
			}
			t.getProperty(name).setAlias(f.getString("alias"));
		}
	}

	private static Class<?> valueClass(String type) {
		switch (type) {
		case "string":
			return String.class;
		case "long":
			return Long.class;
		case "int":
			return Integer.class;
		case "decimal":
			return BigDecimal.class;
		case "boolean":
			return Boolean.class;
		case "date":
			return Date.class;
		default:
			throw new IllegalArgumentException("unknown field type in metadata: " + type);
		}
	}

	private static EntryType newEntryType(DynamicObjectType parent, String name, boolean typed) {
		EntryType et = new EntryType(name);
		et.setTyped(typed);
		et.setAlias(parent.getAlias() + "_" + name);
		et.setDBRouteKey(parent.getDBRouteKey());
		et.addProperty(new DynamicProperty("id", Long.class));
		et.addProperty(new DynamicProperty("seq", Integer.class));
		return et;
	}

	/** the row type of entry "name" of type t; an undeclared entry is added to t as an untyped one */
	public static DynamicObjectType entryType(DynamicObjectType t, String name) {
		IDataEntityProperty p = t.getProperty(name);
		if (p == null) {
			t.addProperty(new EntryProp(name, newEntryType(t, name, false)));
			p = t.getProperty(name);
		}
		return ((DynamicCollectionProperty) p).getItemType();
	}

	/** the entity ("entity", or "entity.entry" for an entry) whose table is the given one, from every metadata file; null for none */
	public static String entityOfTable(String table) {
		Map<String, String> m = tables;
		if (m == null) {
			m = new HashMap<>();
			try {
				for (URL dir : Collections.list(EntityMetadataCache.class.getClassLoader().getResources("metadata"))) {
					for (File f : new File(dir.toURI()).listFiles((d, n) -> n.endsWith(".json"))) {
						String number = f.getName().substring(0, f.getName().length() - 5);
						DynamicObjectType t = getDataEntityType(number);
						m.put(t.getAlias().toLowerCase(), number);
						for (IDataEntityProperty p : t.getProperties()) {
							if (p instanceof EntryProp) {
								m.put(((EntryProp) p).getItemType().getAlias().toLowerCase(), number + "." + p.getName());
							}
						}
					}
				}
			} catch (IOException | URISyntaxException e) {
				throw new IllegalStateException(e);
			}
			tables = m;
		}
		return m.get(table.toLowerCase());
	}

	/** forgets the types read so far (tests) */
	public static void clear() {
		TYPES.clear();
	}
}
