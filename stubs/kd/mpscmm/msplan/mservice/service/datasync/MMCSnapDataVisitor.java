// Stand-in for the snapshot data visitor: when the data version (msplan_ds_version) has synced the entity, queries it; no copies are kept, so the rows are the stored ones. Else null
package kd.mpscmm.msplan.mservice.service.datasync;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.mservice.datasync.MMCDataSyncService;

public class MMCSnapDataVisitor {
	public DataSet localFastDataVisit(Long versionId, Object route, String entity, String selectFields, QFilter[] filters, String orderBys) {
		if (MMCDataSyncService.syncedRow(versionId, "entity", entity) == null) {
			return null;
		}
		return QueryServiceHelper.queryDataSet(MMCSnapDataVisitor.class.getName(), entity, selectFields, filters, orderBys);
	}
}
