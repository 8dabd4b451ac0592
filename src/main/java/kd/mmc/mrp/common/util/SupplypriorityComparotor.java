/*
 * Sorts supply entries with the highest supplypriority first.
 */
package kd.mmc.mrp.common.util;

import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 计划方案供应资源分录按供应优先级（supplypriority）从高到低排序，数值大的优先
 */
public class SupplypriorityComparotor implements Comparator<Object> {

	@Override
	public int compare(Object o1, Object o2) {
		// o2 is compared with o1 to reverse the natural order, so priority 5 sorts before 2. Both
		// arguments must be DynamicObject instances.
		return Integer.compare(((DynamicObject) o2).getInt("supplypriority"), ((DynamicObject) o1).getInt("supplypriority"));
	}
}
