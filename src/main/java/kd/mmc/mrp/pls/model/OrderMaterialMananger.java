package kd.mmc.mrp.pls.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;

/**
 * 物料生产中心: the work centers (highest priority first) that may make a material or a material
 * group of the scheme.
 */
public class OrderMaterialMananger {

	private final Map<Long, List<WorkCenter>> key2WorkCenters = new HashMap<>(64);

	/**
	 * Adds the work center of a scheme row to its material (or material group) key. Work centers
	 * that are not in the scheme's work center list are left out.
	 */
	public void init(Row row, WorkCenterManager workCenterManager) {
		// Material ids and material group ids share this one map.
		Long key = Category.MATERIAL.getValue().equals(row.getString("category"))
				? row.getLong("material_id") : row.getLong("materialgroup_id");
		WorkCenter workCenter = workCenterManager.getWorkCenter(row.getLong("workcenter_id"));
		// The list is created even when the work center is unknown, so the key then exists with an
		// empty list and counts in size().
		List<WorkCenter> workCenters = key2WorkCenters.computeIfAbsent(key, k -> new ArrayList<>(4));
		// Duplicates are skipped. Order follows row order, because nothing is sorted here.
		if (workCenter != null && !workCenters.contains(workCenter)) {
			workCenters.add(workCenter);
		}
	}

	public Long getOrderModelKey(WorkCenterManager workCenterManager, String midAndProdOrgId, Long materialId) {
		return workCenterManager.getOrderModelKey(midAndProdOrgId, materialId);
	}

	/**
	 * @return the work centers of the key, empty when none
	 */
	public List<WorkCenter> get(Long key) {
		// The empty result is an immutable shared list, so nothing can be added to it.
		return key2WorkCenters.getOrDefault(key, Collections.emptyList());
	}

	public int size() {
		return key2WorkCenters.size();
	}
}
