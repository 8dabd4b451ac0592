/*
 * Process-wide static registry that maps an MRP context id to its runner, environment and event
 * manager, using concurrent maps so that several threads can share it. Event managers are stored
 * under their own id, and a second map links each context id to that manager id, so destroyRunner
 * can drop all three entries for a context together.
 */
package kd.mmc.mrp.framework.runner;

import java.util.concurrent.ConcurrentHashMap;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.IMRPEventManager;

public class MRPCalcManager {
	private MRPCalcManager() {
	}

	private static ConcurrentHashMap<String, IMRPRunner> runnerCache = new ConcurrentHashMap<>();
	private static ConcurrentHashMap<String, IMRPEnvProvider> contextCache = new ConcurrentHashMap<>();
	private static ConcurrentHashMap<String, IMRPEventManager> evtManageCache = new ConcurrentHashMap<>();
	private static ConcurrentHashMap<String, String> ctxId2ManagerId = new ConcurrentHashMap<>();

	public static void setContext(IMRPEnvProvider ctx) {
		contextCache.put(ctx.getMRPContextId(), ctx);
	}

	public static IMRPEnvProvider getContext(String mrpContextId) {
		return contextCache.get(mrpContextId);
	}

	public static IMRPEnvProvider getContextByPlanId(String planId) {
		for (IMRPEnvProvider provider : contextCache.values()) {
			// Linear scan; if two contexts share a plan id, which one is returned depends on map
			// iteration order.
			if ((provider != null) && (provider.getPlanId().equals(planId))) {
				return provider;
			}
		}
		return null;
	}

	public static void removeContext(String mrpContextId) {
		contextCache.remove(mrpContextId);
	}

	public static IMRPRunner getRunner(String mrpContextId) {
		return runnerCache.get(mrpContextId);
	}

	public static void registRunner(String mrpContextId, IMRPRunner runner) {
		runnerCache.put(mrpContextId, runner);
	}

	public static void destroyRunner(String mrpContextId) {
		runnerCache.remove(mrpContextId);
		contextCache.remove(mrpContextId);

		String evtManagerId = ctxId2ManagerId.remove(mrpContextId);
		if (evtManagerId != null) {
			evtManageCache.remove(evtManagerId);
		}
	}

	public static void registEventManager(String mrpContextId, IMRPEventManager manager) {
		if (manager.getId() == null) {
			return;
		}

		ctxId2ManagerId.put(mrpContextId, manager.getId());

		// putIfAbsent keeps the first manager registered for an id. For example, a second manager
		// with id A is not stored, yet its context still maps to A.
		evtManageCache.putIfAbsent(manager.getId(), manager);
	}

	public static IMRPEventManager getEventManager(String id) {
		if (id == null) {
			return null;
		}

		return evtManageCache.get(id);
	}

	public static void destroyEventManager(String id) {
		if (id == null) {
			return;
		}

		evtManageCache.remove(id);
	}
}
