// Stand-in for the planning app's data-sync service: the snapshot table of a data version, from the version's successful sync rows (msplan_ds_version.hisentity)
package kd.mpscmm.msplan.mservice.datasync;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MMCDataSyncService {
	/** {"ok": true, "tableName": name} when the version synced the table, else {"ok": false}. */
	public Map<String, Object> queryLatestSnapTableName(Long versionId, String dbRouteKey, String tableName) {
		DynamicObject row = syncedRow(versionId, "tablename", tableName);
		Map<String, Object> result = new HashMap<>(2);
		result.put("ok", row != null);
		if (row != null) {
			result.put("tableName", row.getString("tablename"));
		}
		return result;
	}

	/** The sync row of the version whose field equals value and whose status is "C" (synced), or null. */
	public static DynamicObject syncedRow(Long versionId, String field, String value) {
		DynamicObject version = versionId == null ? null : BusinessDataServiceHelper.loadSingle(versionId, "msplan_ds_version");
		if (version != null) {
			for (DynamicObject row : version.getDynamicObjectCollection("hisentity")) {
				if ("C".equals(row.getString("syncstatus")) && value != null && value.equalsIgnoreCase(row.getString(field))) {
					return row;
				}
			}
		}
		return null;
	}
}
