// Stand-in for the platform's record helper: deep copies of records
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.DataStore;

public class OrmUtils {
	/** a deep copy; clearPrimaryKeyValue: without the ids of the record and its entry rows (new ones are given on save) */
	public static Object clone(DynamicObject obj, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
		DynamicObject c = DataStore.copy(obj, false);
		if (clearPrimaryKeyValue) {
			clearIds(c);
		}
		return c;
	}

	public static Object clone(DynamicObject obj, IDataEntityType type, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
		return clone(obj, onlyDbProperty, clearPrimaryKeyValue);
	}

	private static void clearIds(DynamicObject d) {
		d.getValues().remove("id");
		for (Object v : d.getValues().values()) {
			if (v instanceof DynamicObjectCollection) {
				for (DynamicObject row : (DynamicObjectCollection) v) {
					clearIds(row);
				}
			}
		}
	}
}
