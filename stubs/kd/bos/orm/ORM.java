// Stand-in for the platform's ORM: records of the in-memory store (DataStore) by entity number; new records, ids, queries, saves and deletes
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlRequest;
import kd.bos.orm.query.SqlTreeNode;

public class ORM {
	public static ORM create() {
		return new ORM();
	}

	public DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(DataStore.typeOf(entityName));
	}

	public long genLongId(String entityName) {
		return DataStore.genId();
	}

	public long genLongId(IDataEntityType type) {
		return DataStore.genId();
	}

	public long[] genLongIds(String entityName, int count) {
		return DB.genGlobalLongIds(count);
	}

	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
		return queryDataSet(algoKey, entityName, selectFields, filters, null, -1);
	}

	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
		return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
	}

	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
		return DataStore.query(entityName, selectFields, filters, orderBys, top);
	}

	/** the records (whole, of the entity type) matching the filters */
	public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return new DynamicObjectCollection(DataStore.typeOf(entityName), null, DataStore.load(entityName, filters));
	}

	public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		List<DynamicObject> l = DataStore.load(entityName, filters);
		return l.isEmpty() ? null : l.get(0);
	}

	public boolean exists(String entityName, Object pk) {
		return !DataStore.load(entityName, new QFilter[] { new QFilter("id", "=", pk) }).isEmpty();
	}

	public Object insert(DynamicObject obj) {
		DataStore.save(obj);
		return obj.getPkValue();
	}

	public Object[] insert(List<DynamicObject> objs) {
		return save(objs.toArray(new DynamicObject[0]));
	}

	public Object save(DynamicObject obj) {
		return insert(obj);
	}

	public Object[] save(DynamicObject[] objs) {
		Object[] pks = new Object[objs.length];
		for (int i = 0; i < objs.length; i++) {
			pks[i] = insert(objs[i]);
		}
		return pks;
	}

	public Object[] save(List<DynamicObject> objs) {
		return save(objs.toArray(new DynamicObject[0]));
	}

	/** stores the record again when it is stored already */
	public int update(DynamicObject obj) {
		if (!exists(obj.getDataEntityType().getName(), obj.getPkValue())) {
			return 0;
		}
		DataStore.save(obj);
		return 1;
	}

	public int delete(DynamicObject obj) {
		return DataStore.delete(obj.getDataEntityType().getName(), obj.getPkValue()) ? 1 : 0;
	}

	/** deletes the matching records; for "entity.entry" the matching rows of that entry */
	public int delete(String entityName, QFilter[] filters) {
		int dot = entityName.indexOf('.');
		if (dot < 0) {
			int n = 0;
			for (DynamicObject d : DataStore.find(entityName, filters)) {
				n += DataStore.delete(entityName, d.getPkValue()) ? 1 : 0;
			}
			return n;
		}
		String entry = entityName.substring(dot + 1);
		int n = 0;
		for (DynamicObject d : DataStore.load(entityName.substring(0, dot), null)) {
			DynamicObjectCollection rows = d.getDynamicObjectCollection(entry);
			List<DynamicObject> gone = new ArrayList<>();
			for (DynamicObject row : rows) {
				if (DataStore.matches(row, filters)) {
					gone.add(row);
				}
			}
			if (!gone.isEmpty()) {
				rows.removeAll(gone);
				DataStore.save(d);
				n += gone.size();
			}
		}
		return n;
	}

	/** the SQL the query would run, as text (for logs) */
	public SqlTreeNode getQuerySql(String entityName, String selectFields, QFilter[] filters, String orderBys, int start, int limit) {
		StringBuilder sql = new StringBuilder("SELECT ").append(selectFields).append(" FROM ")
				.append(DataStore.typeOf(entityName).getAlias());
		String and = " WHERE ";
		for (QFilter f : filters == null ? new QFilter[0] : filters) {
			sql.append(and).append(f);
			and = " AND ";
		}
		if (orderBys != null) {
			sql.append(" ORDER BY ").append(orderBys);
		}
		SqlRequest req = new SqlRequest(DataStore.typeOf(entityName).getDBRouteKey(), sql.toString(), null);
		return new SqlTreeNode(req, Collections.emptyList());
	}
}
