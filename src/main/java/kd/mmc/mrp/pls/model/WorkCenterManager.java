package kd.mmc.mrp.pls.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 生产中心管理: the work centers of the scheme, their shifts, and which material or material group
 * (the order model key) a material of a production org falls under.
 */
public class WorkCenterManager {

	private final Map<Long, WorkCenter> id2WorkCenter = new LinkedHashMap<>(16);
	private final Map<Long, WorkShiftManager> workShifts = new HashMap<>(16);
	/** 物料id_组织id (or 物料id for rows without org) -> 物料id or 物料分组id */
	private final Map<String, Long> orderModelKeys = new HashMap<>(64);
	/** 物料分组id -> 组织ids of the rows naming it */
	private final Map<Long, Set<Long>> groupOrgs = new HashMap<>(16);

	/**
	 * LinkedHashMap keeps insertion order for iteration over getId2WorkCenter.
	 */
	public WorkCenter computeIfAbsent(Long workCenterId, Function<Long, WorkCenter> creator) {
		return id2WorkCenter.computeIfAbsent(workCenterId, creator);
	}

	public WorkCenter getWorkCenter(Long workCenterId) {
		return id2WorkCenter.get(workCenterId);
	}

	/**
	 * This is the live map, not a copy.
	 */
	public Map<Long, WorkCenter> getId2WorkCenter() {
		return id2WorkCenter;
	}

	public int size() {
		return id2WorkCenter.size();
	}

	public WorkShiftManager getWorkShift(Long workCenterId) {
		return workShifts.get(workCenterId);
	}

	public void putWorkShift(Long workCenterId, WorkShiftManager workShiftManager) {
		workShifts.put(workCenterId, workShiftManager);
	}

	public Map<Long, WorkShiftManager> getAllWorkShift() {
		return workShifts;
	}

	/**
	 * Registers the material of a material row (also under its master id) for its org; a material
	 * group row only adds its group to groupIdSet, resolved to materials by initMaterialGroup.
	 */
	public void initMaterial(Set<Long> groupIdSet, Row row, StringBuilder sb) {
		// An orgId of 0 makes key() leave out the org suffix, giving the bare-material key that
		// getOrderModelKey falls back to.
		long orgId = row.getLong("createorg_1_id");
		if (Category.MATERIAL.getValue().equals(row.getString("category"))) {
			Long materialId = row.getLong("material_id");
			// putIfAbsent means the first row for a material and org wins.
			orderModelKeys.putIfAbsent(key(sb, materialId, orgId), materialId);
			// The master id is registered too, so lookups by master id also resolve to this
			// material id.
			orderModelKeys.putIfAbsent(key(sb, row.getLong("masterid"), orgId), materialId);
		} else {
			long groupId = row.getLong("materialgroup_id");
			groupIdSet.add(groupId);
			groupOrgs.computeIfAbsent(groupId, k -> new HashSet<>()).add(orgId);
		}
	}

	/**
	 * Maps every material of the groups to its group, unless the material is set up on its own.
	 */
	public void initMaterialGroup(Set<Long> groupIdSet) {
		// An empty set skips the query.
		if (groupIdSet.isEmpty()) {
			return;
		}
		StringBuilder sb = new StringBuilder(40);
		DataSet dataSet = ORM.create().queryDataSet("PLSEnv.initMaterialGroup", "bd_materialgroupdetail", "group, material",
				new QFilter[]{new QFilter("group", "in", groupIdSet)});
		try {
			for (Row row : dataSet) {
				Long groupId = row.getLong(0);
				// groupIdSet may hold only groups added by initMaterial. Any other group has no
				// org set here.
				for (Long orgId : groupOrgs.get(groupId)) {
					// putIfAbsent keeps materials already set up on their own. So initMaterial has
					// to run for every row before this.
					orderModelKeys.putIfAbsent(key(sb, row.getLong(1), orgId), groupId);
				}
			}
		} finally {
			// The DataSet is closed even when iteration fails.
			dataSet.close();
		}
	}

	/**
	 * @return the material or material group id that the material of the org falls under, or null
	 */
	public Long getOrderModelKey(String midAndProdOrgId, Long materialId) {
		// Example: material 100 in org 5 is looked up as "100_5" first, then as "100" from rows
		// without an org.
		Long key = orderModelKeys.get(midAndProdOrgId);
		return key != null ? key : orderModelKeys.get(String.valueOf(materialId));
	}

	private static String key(StringBuilder sb, Long id, long orgId) {
		// The builder is reset on each call, so one sb must not be shared by concurrent callers.
		sb.setLength(0);
		sb.append(id);
		if (orgId != 0) {
			sb.append('_').append(orgId);
		}
		return sb.toString();
	}
}
