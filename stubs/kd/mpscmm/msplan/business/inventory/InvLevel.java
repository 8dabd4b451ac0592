// Stand-in for a loaded inventory level plan: its entries (valid at the plan date), their materials and the entry matching org, material and dimensions
package kd.mpscmm.msplan.business.inventory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InvLevel {
	private final List<InvLevelEntry> entries;
	private final InventoryDimension invDim;
	private final Map<InvLevelEntry, Set<Object>> materials = new HashMap<>();

	InvLevel(List<InvLevelEntry> entries, InventoryDimension invDim) {
		this.entries = entries;
		this.invDim = invDim;
	}

	public InventoryDimension getInvDim() {
		return invDim;
	}

	public List<InvLevelEntry> getAllBaseEntry() {
		return entries;
	}

	/** The entry's material, or all materials of its material group. */
	public synchronized Set<Object> getEntryMaterials(InvLevelEntry entry) {
		return materials.computeIfAbsent(entry, e -> {
			Set<Object> set = new LinkedHashSet<>();
			if (e.isExistDimension("bd_material")) {
				set.add(e.getDimensionValue("bd_material"));
			} else if (e.isExistDimension("bd_materialgroup")) {
				for (DynamicObject m : QueryServiceHelper.query("bd_material", "id", new QFilter[] { new QFilter("group", "=", e.getDimensionValue("bd_materialgroup")) })) {
					set.add(m.getLong("id"));
				}
			}
			return set;
		});
	}

	public Set<Object> getAllMaterials() {
		Set<Object> all = new HashSet<>();
		for (InvLevelEntry e : entries) {
			all.addAll(getEntryMaterials(e));
		}
		return all;
	}

	/** First entry (material entries before group entries) of the org holding the material whose other dimensions equal dimVals. */
	public InvLevelEntry getEntry(Object org, Object material, Map<String, Object> dimVals) {
		Long mt = Long.valueOf(String.valueOf(material));
		for (InvLevelEntry e : entries) {
			if (!String.valueOf(e.getDimensionValue("bos_org")).equals(String.valueOf(org)) || !getEntryMaterials(e).contains(mt)) {
				continue;
			}
			boolean match = true;
			for (String dim : invDim.getEntityNames()) {
				if (!InventoryUtil.BASE_DIMS.contains(dim) && e.isExistDimension(dim)
						&& !String.valueOf(e.getDimensionValue(dim)).equals(String.valueOf(dimVals.get(dim)))) {
					match = false;
					break;
				}
			}
			if (match) {
				return e;
			}
		}
		return null;
	}
}
