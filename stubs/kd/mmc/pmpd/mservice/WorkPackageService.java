// Stand-in for the maintenance work-package service: the work cards and work orders of projects, read from pmpd_workorder
package kd.mmc.pmpd.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class WorkPackageService {
	/** customParams: includeWorkPackWorkCard (card type "A"), includeInternalWorkCard (card type "B"). */
	public HashMap<String, Object> getWorkCardAndWorkOrderByProject(Set<Long> projectIds, Map<String, Object> customParams) {
		List<String> types = new ArrayList<>(2);
		if (Boolean.TRUE.equals(customParams.get("includeWorkPackWorkCard"))) {
			types.add("A");
		}
		if (Boolean.TRUE.equals(customParams.get("includeInternalWorkCard"))) {
			types.add("B");
		}
		HashMap<Long, List<Map<String, Object>>> data = new HashMap<>();
		for (DynamicObject o : QueryServiceHelper.query("pmpd_workorder", "id,project,workcard,cardtype",
				new QFilter[] { new QFilter("project", "in", projectIds), new QFilter("cardtype", "in", types) })) {
			Map<String, Object> m = new HashMap<>(2);
			m.put("workCardId", o.getLong("workcard"));
			m.put("workOrderId", o.getLong("id"));
			data.computeIfAbsent(o.getLong("project"), k -> new ArrayList<>()).add(m);
		}
		HashMap<String, Object> result = new HashMap<>(2);
		result.put("success", "true");
		result.put("data", data);
		return result;
	}
}
