// Stand-in for the platform org helper: org trees from bos_org_structure (view, org, parent) and org relations from bos_org_relation (fromorg, toorg, viewtype, isdefault).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
	/** org id -> parent org id in the view. */
	private static Map<Long, Long> parents(String viewType) {
		Map<Long, Long> parents = new HashMap<>();
		for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org,parent",
				new QFilter[] { new QFilter("view", "=", viewType) })) {
			parents.put(row.getLong("org"), row.getLong("parent"));
		}
		return parents;
	}

	/** The parent, its parent, ... up to the root. */
	public static List<Long> getAllSuperiorOrgs(String viewType, long orgId) {
		Map<Long, Long> parents = parents(viewType);
		Set<Long> result = new LinkedHashSet<>();
		for (Long p = parents.get(orgId); p != null && p != 0L && result.add(p);) {
			p = parents.get(p);
		}
		return new ArrayList<>(result);
	}

	/** All orgs below the given ones (and the given ones when includeSelf). */
	public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, boolean includeSelf) {
		Map<Long, Long> parents = parents(viewType);
		Set<Long> result = new LinkedHashSet<>();
		if (includeSelf) {
			result.addAll(orgIds);
		}
		List<Long> level = new ArrayList<>(orgIds);
		while (!level.isEmpty()) {
			List<Long> below = new ArrayList<>();
			for (Map.Entry<Long, Long> e : parents.entrySet()) {
				if (level.contains(e.getValue()) && result.add(e.getKey())) {
					below.add(e.getKey());
				}
			}
			level = below;
		}
		return new ArrayList<>(result);
	}

	/** "data": [{orgId, isDefault}] of the orgs related to the org in the view type: its sources ("toorg") or targets ("fromorg"). */
	public static Map<String, Object> getOrgRelation(OrgRelationParam param) {
		boolean toOrg = "toorg".equals(param.getDirectViewType());
		String self = toOrg ? "toorg" : "fromorg";
		String other = toOrg ? "fromorg" : "toorg";
		List<Map<String, Object>> data = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query("bos_org_relation", other + ",isdefault",
				new QFilter[] { new QFilter(self, "=", param.getOrgId()), new QFilter("viewtype", "=", param.getToViewType()) })) {
			Map<String, Object> item = new HashMap<>();
			item.put("orgId", row.getLong(other));
			item.put("isDefault", row.getBoolean("isdefault"));
			data.add(item);
		}
		Map<String, Object> result = new HashMap<>();
		result.put("data", data);
		return result;
	}
}
