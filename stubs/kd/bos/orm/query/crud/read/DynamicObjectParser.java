// Stand-in for the platform's row-to-record reader: builds records of an entity from flat query rows (fields a, entry.b), one record per id and one entry row per entry id
package kd.bos.orm.query.crud.read;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.ORMHint;
import kd.bos.orm.impl.ORMOptimization;

public class DynamicObjectParser {
	private final DataSet ds;
	private final DynamicObjectType type;

	public DynamicObjectParser(DataSet ds, String entityName, Map<String, IDataEntityType> entityTypeCache, ORMOptimization opt, ORMHint hint) {
		this.ds = ds;
		this.type = DataStore.typeOf(entityName);
	}

	/** at most top records (all when top is 0 or less) */
	public DynamicObjectCollection parse(int top) {
		Map<Object, DynamicObject> recs = new LinkedHashMap<>();
		Map<String, DynamicObject> rows = new HashMap<>();
		RowMeta meta = ds.getRowMeta();
		for (Row r : ds) {
			Object id = DataStore.pk(r.get("id"));
			DynamicObject d = recs.get(id);
			if (d == null) {
				if (top > 0 && recs.size() >= top) {
					break;
				}
				d = new DynamicObject(type);
				recs.put(id, d);
			}
			for (int i = 0; i < meta.getFieldCount(); i++) {
				String f = meta.getFieldName(i);
				int dot = f.indexOf('.');
				if (dot < 0) {
					d.set(f, r.get(i));
					continue;
				}
				String entry = f.substring(0, dot);
				if (!(type.getProperty(entry) instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty)) {
					continue;
				}
				int k = meta.getFieldIndex(entry + ".id", false);
				Object rowId = k >= 0 ? r.get(k) : null;
				if (rowId == null || "0".equals(rowId.toString())) {
					continue;
				}
				String key = id + "/" + entry + "/" + rowId;
				DynamicObject row = rows.get(key);
				if (row == null) {
					DynamicObjectCollection c = d.getDynamicObjectCollection(entry);
					row = c.addNew();
					rows.put(key, row);
				}
				row.set(f.substring(dot + 1), r.get(i));
			}
		}
		return new DynamicObjectCollection(type, null, recs.values());
	}
}
