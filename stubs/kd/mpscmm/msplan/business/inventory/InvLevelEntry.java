// Stand-in for one entry of an inventory level plan (msplan_invlevel.entryentity) with its dimension values
package kd.mpscmm.msplan.business.inventory;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class InvLevelEntry {
	private final Long id;
	private final DynamicObject entry;
	private final Map<String, Object> dims;

	InvLevelEntry(Long id, DynamicObject entry, Map<String, Object> dims) {
		this.id = id;
		this.entry = entry;
		this.dims = dims;
	}

	public DynamicObject getEntry() {
		return entry;
	}

	public Long getId() {
		return id;
	}

	public Long getEntryId() {
		return entry.getLong("id");
	}

	public int getSeq() {
		return entry.getInt("seq");
	}

	public InvLevelConst.PlanType getPlanType() {
		return InvLevelConst.PlanType.of(entry.getString("plantype"));
	}

	public boolean isExistDimension(String entity) {
		return dims.get(entity) != null;
	}

	public Object getDimensionValue(String entity) {
		return dims.get(entity);
	}
}
