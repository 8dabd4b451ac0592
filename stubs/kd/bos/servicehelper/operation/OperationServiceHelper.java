// Stand-in for the platform's operation service: runs "save" on the in-memory store (DataStore) and reports success
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;

public class OperationServiceHelper {
	public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] objs, OperateOption option) {
		OperationResult r = new OperationResult();
		if (!"save".equals(operationKey)) {
			r.setSuccess(false);
			r.setMessage("operation not available: " + operationKey);
			return r;
		}
		for (DynamicObject d : objs) {
			DataStore.save(d);
		}
		r.setSuccess(true);
		return r;
	}
}
