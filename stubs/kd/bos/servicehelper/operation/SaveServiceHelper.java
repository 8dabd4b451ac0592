// Stand-in for the platform's save service: stores records in the in-memory store (DataStore), ids given when missing
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {
	public static Object[] save(DynamicObject[] objs) {
		for (DynamicObject d : objs) {
			DataStore.save(d);
		}
		return objs;
	}

	public static void update(DynamicObject[] objs) {
		save(objs);
	}
}
