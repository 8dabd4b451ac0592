// Stand-in for the platform's delete service: removes records from the in-memory store (DataStore)
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
	public static int delete(String entityName, QFilter[] filters) {
		return ORM.create().delete(entityName, filters);
	}

	public static int delete(IDataEntityType type, Object[] pks) {
		int n = 0;
		for (Object pk : pks) {
			n += DataStore.delete(type.getName(), pk) ? 1 : 0;
		}
		return n;
	}
}
