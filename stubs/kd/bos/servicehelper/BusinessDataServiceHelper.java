// Stand-in for the platform's record loading service: whole records of the in-memory store (DataStore) by id or filter; the cache variants read the store too
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(DataStore.typeOf(entityName));
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return load(entityName, selectProperties, filters, null);
	}

	/** the matching records, ordered by the fields of orderBy (each optionally followed by asc or desc) */
	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
		// selectProperties is never read, so every matching record comes back whole, whereas the
		// platform's load fills only the listed properties.
		List<DynamicObject> l = DataStore.load(entityName, filters);
		if (orderBy != null && !orderBy.trim().isEmpty()) {
			Map<Object, DynamicObject> byId = new LinkedHashMap<>();
			for (DynamicObject d : l) {
				byId.put(DataStore.pk(d.getPkValue()), d);
			}
			l.clear();
			try (kd.bos.algo.DataSet ds = DataStore.query(entityName, "id", filters, orderBy, -1)) {
				for (kd.bos.algo.Row r : ds) {
					DynamicObject d = byId.remove(DataStore.pk(r.get(0)));
					if (d != null) {
						l.add(d);
					}
				}
			}
		}
		return l.toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
		return load(type.getName(), null, new QFilter[] { new QFilter("id", "in", pks) });
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		return first(load(entityName, null, new QFilter[] { new QFilter("id", "=", pk) }));
	}

	public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
		// selectProperties is dropped here too, so the whole record comes back rather than only
		// the listed properties as on the platform.
		return loadSingle(pk, entityName);
	}

	public static DynamicObject loadSingle(Object pk, IDataEntityType type) {
		return loadSingle(pk, type.getName());
	}

	public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
		return first(load(entityName, selectProperties, filters));
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return loadSingle(pk, entityName);
	}

	public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
		return loadSingle(entityName, null, filters);
	}

	public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
		return loadSingle(entityName, selectProperties, filters);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
		Map<Object, DynamicObject> m = new LinkedHashMap<>();
		for (DynamicObject d : load(entityName, null, filters)) {
			m.put(d.getPkValue(), d);
		}
		return m;
	}

	/** fills the base-data fields of the records with the referenced records */
	public static void loadRefence(Object[] objs, IDataEntityType type) {
		for (Object o : objs) {
			DynamicObject d = (DynamicObject) o;
			for (kd.bos.dataentity.metadata.IDataEntityProperty p : d.getDataEntityType().getProperties()) {
				d.get(p);
			}
		}
	}

	private static DynamicObject first(DynamicObject[] a) {
		return a.length == 0 ? null : a[0];
	}
}
