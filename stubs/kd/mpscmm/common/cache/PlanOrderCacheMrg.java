// Stand-in for the plan-order cache of the planning app: per cache type, the plan order ids marked (e.g. being dropped), in-process
package kd.mpscmm.common.cache;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PlanOrderCacheMrg {
	private static final Map<String, Set<Long>> CACHE = new ConcurrentHashMap<>();

	public static String getType4PlanOrderDropStatus() {
		return "planorder_dropstatus";
	}

	/** Marks the ids; returns false when one of them is marked already (nothing is marked then). */
	public static synchronized boolean mark(String type, Iterable<Long> ids) {
		Set<Long> set = CACHE.computeIfAbsent(type, k -> ConcurrentHashMap.newKeySet());
		for (Long id : ids) {
			if (set.contains(id)) {
				return false;
			}
		}
		ids.forEach(set::add);
		return true;
	}

	public static void unmark(String type, Iterable<Long> ids) {
		Set<Long> set = CACHE.get(type);
		if (set != null) {
			ids.forEach(set::remove);
		}
	}

	public static void clearCache(String type) {
		CACHE.remove(type);
	}
}
