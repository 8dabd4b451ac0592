// Stand-in for the purchase app's purchase-apply service: the purchasing group and buyer of materials in a purchase org, from bd_materialpurchaseinfo
package kd.scmc.pm.mservice;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PurApplyService {
	/** material id -> {operatorgroup, operator} (ids) for the materials that have purchase info in the org. */
	public Map<Long, Map<String, Object>> getMaterialFitOperatorNew(Long purOrg, Set<Long> materialIds) {
		Map<Long, Map<String, Object>> result = new HashMap<>();
		for (DynamicObject info : QueryServiceHelper.query("bd_materialpurchaseinfo", "masterid,operatorgroup,operator",
				new QFilter[] { new QFilter("createorg", "=", purOrg), new QFilter("masterid", "in", materialIds) })) {
			Map<String, Object> m = new HashMap<>(2);
			m.put("operatorgroup", info.getLong("operatorgroup"));
			m.put("operator", info.getLong("operator"));
			result.put(info.getLong("masterid"), m);
		}
		return result;
	}
}
