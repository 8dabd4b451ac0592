// Stand-in for the inventory level loader: reads msplan_invlevel and keeps the entries valid at the plan date (and of the given plan types)
package kd.mpscmm.msplan.business.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InventoryUtil {
	static final List<String> BASE_DIMS = Arrays.asList("bos_org", "bd_material", "bd_materialgroup");

	public static InvLevel getInvLevel(Long id, Date planDate) {
		return getInvLevel(id, planDate, null);
	}

	/** type: the plan type values to keep, e.g. "A/E"; null keeps all. */
	public static InvLevel getInvLevel(Long id, Date planDate, String type) {
		DynamicObject inv = BusinessDataServiceHelper.loadSingle(id, "msplan_invlevel");
		if (inv == null) {
			return null;
		}
		String dimText = inv.getString("dimension");
		List<String> dims = new ArrayList<>(StringUtils.isBlank(dimText) ? Arrays.asList("bos_org", "bd_material") : Arrays.asList(dimText.split(",")));
		List<InvLevelEntry> withMaterial = new ArrayList<>();
		List<InvLevelEntry> withGroup = new ArrayList<>();
		for (DynamicObject e : inv.getDynamicObjectCollection("entryentity")) {
			Date start = e.getDate("startdate");
			Date end = e.getDate("enddate");
			String planType = e.getString("plantype");
			if (planDate != null && (start != null && start.after(planDate) || end != null && end.before(planDate))
					|| type != null && (StringUtils.isBlank(planType) || !type.contains(planType))) {
				continue;
			}
			Map<String, Object> values = new HashMap<>();
			values.put("bos_org", pk(e.get("org")));
			values.put("bd_material", pk(e.get("material")));
			values.put("bd_materialgroup", pk(e.get("materialgroup")));
			String ext = e.getString("dimvalues");
			if (StringUtils.isNotBlank(ext)) {
				JSON.parseObject(ext).forEach((k, v) -> values.put(k, v == null ? null : Long.valueOf(v.toString())));
			}
			(values.get("bd_material") != null ? withMaterial : withGroup).add(new InvLevelEntry(inv.getLong("id"), e, values));
		}
		withMaterial.addAll(withGroup);
		return new InvLevel(withMaterial, new InventoryDimension(dims));
	}

	private static Long pk(Object ref) {
		return ref instanceof DynamicObject ? (Long) ((DynamicObject) ref).getPkValue() : null;
	}
}
