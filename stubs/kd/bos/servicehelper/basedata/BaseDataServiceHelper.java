// Stand-in for the platform's base-data service: base data an org may use (the records it created); no cache to clear
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
	public static QFilter getBaseDataFilter(String entityName, Long orgId) {
		return new QFilter("createorg", "=", orgId);
	}

	public static void clearCache(DynamicObject obj) {
	}
}
