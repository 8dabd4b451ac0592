// Stand-in for the common app's reserve service: saves reserve records (msmod_reserve_record) and removes them by record id
package kd.mpscmm.mscommon.reserve;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ReserveService {
	public void createReserveRecord(Collection<DynamicObject> records) {
		if (!records.isEmpty()) {
			SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
		}
	}

	public void removeReserveRecordByRecordId(List<Object> ids) {
		if (!ids.isEmpty()) {
			DeleteServiceHelper.delete("msmod_reserve_record", new QFilter[] { new QFilter("id", "in", ids) });
		}
	}
}
