// Stand-in for the platform's query service: flat rows (named by the field list) from the in-memory store (DataStore)
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
		return DataStore.query(entityName, selectFields, filters, orderBys, -1);
	}

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
		return DataStore.query(entityName, selectFields, filters, orderBys, top);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return query(entityName, selectFields, filters, null, -1);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
		return query(entityName, selectFields, filters, orderBys, -1);
	}

	/** the rows as records of a type whose fields are the names in the field list */
	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
		try (DataSet ds = DataStore.query(entityName, selectFields, filters, orderBys, top)) {
			RowMeta meta = ds.getRowMeta();
			DynamicObjectType t = new DynamicObjectType(entityName);
			for (int i = 0; i < meta.getFieldCount(); i++) {
				t.addProperty(new DynamicProperty(meta.getFieldName(i), meta.getDataType(i).getJavaType()));
			}
			DynamicObjectCollection c = new DynamicObjectCollection(t, null);
			for (Row r : ds) {
				DynamicObject d = new DynamicObject(t);
				for (int i = 0; i < meta.getFieldCount(); i++) {
					d.getValues().put(meta.getFieldName(i), r.get(i));
				}
				c.add(d);
			}
			return c;
		}
	}

	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection c = query(entityName, selectFields, filters, null, 1);
		return c.isEmpty() ? null : c.get(0);
	}

	public static boolean exists(String entityName, QFilter[] filters) {
		return !DataStore.find(entityName, filters).isEmpty();
	}
}
