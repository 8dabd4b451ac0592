package kd.mmc.mrp.calcnode.framework.thread;

import com.alibaba.fastjson.JSON;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.calcnode.framework.mq.resolver.MRPDataClearResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.MRPDataFetchResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.MRPDataSaveResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPCollaboratePlanBillClearEvent;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4BOM;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Require;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Supply;
import kd.mmc.mrp.framework.mq.event.MRPDataSaveEvent;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.event.MRPPlanOrderClearEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.framework.runner.MRPCalcManager;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * Calc node worker: resolves one calc event and answers the event manager that published it.
 * MRPMQManager calls resolveAlone by reflection in local mode; MRPCalcNodeConsumer calls it in
 * distributed mode.
 */
public class MRPCalcWorker {

	private static final Log logger = LogFactory.getLog(MRPCalcWorker.class);

	/** Environments restored on this node for contexts whose runner lives elsewhere. */
	private static final Map<String, IMRPEnvProvider> restored = new ConcurrentHashMap<>();

	private MRPCalcWorker() {
	}

	/**
	 * Runs the event's resolver, puts the outcome into the event (KEY_SERVICE_OK and, on failure,
	 * the message and stack) and hands it to the publishing manager's onMessage; resolver errors are
	 * reported that way, not thrown.
	 */
	public static void resolveAlone(MRPEvent event) {
		try {
			// An unsupported event or an unknown context also throws here. It is answered like a
			// resolver failure, with KEY_SERVICE_OK false.
			getResolver(event).execute(event, getEnv(event.getMrpContextId()));
			event.setParam(MultiThreadCacheKey.KEY_SERVICE_OK, Boolean.TRUE);
		} catch (Throwable e) {
			logger.error(String.format("mrprunner-calcnode-resolve-failed, ctxid: %s, evtId: %s", event.getMrpContextId(), event.getEventId()), e);
			event.setParam(MultiThreadCacheKey.KEY_SERVICE_OK, Boolean.FALSE);
			// Falls back to toString when the exception has no message.
			event.setParam(MultiThreadCacheKey.KEY_SERVICE_EXCEPTION_DETAIL, e.getMessage() == null ? e.toString() : e.getMessage());
			// The stack is sent as a JSON array of frames.
			event.setParam(MultiThreadCacheKey.KEY_SERVICE_EXCEPTION, JSON.toJSONString(e.getStackTrace()));
		}
		IMRPEventManager manager = MRPCalcManager.getEventManager(event.getEventManagerId());
		// Without a registered manager, the result is only logged and dropped.
		if (manager == null) {
			logger.warn(String.format("mrprunner-calcnode-no-event-manager, ctxid: %s, evtId: %s", event.getMrpContextId(), event.getEventId()));
		} else {
			manager.onMessage(event);
		}
	}

	private static IEventResolver getResolver(MRPEvent event) {
		if (event instanceof MRPDataFetchEvent4Require || event instanceof MRPDataFetchEvent4Supply
				|| event instanceof MRPDataFetchEvent4BOM) {
			// A new resolver is created per event; the resolvers keep no fields.
			return new MRPDataFetchResolver();
		}
		if (event instanceof MRPDataSaveEvent) {
			return new MRPDataSaveResolver();
		}
		if (event instanceof MRPPlanOrderClearEvent || event instanceof MRPCollaboratePlanBillClearEvent) {
			return new MRPDataClearResolver();
		}
		throw new KDBizException("mrprunner-calcnode-unsupported-event: " + event.getClass().getName());
	}

	/**
	 * The context's own environment when its runner is on this node, otherwise one rebuilt from
	 * the run log (looked up by mrpid) and restored once.
	 */
	private static IMRPEnvProvider getEnv(String ctxId) {
		// A context whose runner is on this node wins over any restored copy.
		IMRPEnvProvider env = MRPCalcManager.getContext(ctxId);
		if (env == null) {
			env = restored.get(ctxId);
		}
		if (env == null) {
			// The second lookup inside the lock stops two threads from rebuilding the same
			// context. The single lock means restores of different contexts run one at a time.
			synchronized (restored) {
				env = restored.get(ctxId);
				if (env == null) {
					DynamicObject log = ORM.create().queryOne("mrp_caculate_log", "id", new QFilter[] { new QFilter("mrpid", "=", ctxId) });
					if (log == null) {
						throw new KDBizException("mrprunner-calcnode-context-not-found: " + ctxId);
					}
					env = MRPIntegrateFactory.createMRPEnv(BusinessDataServiceHelper.loadSingle(log.get("id"), "mrp_caculate_log"));
					// Restored before it is published, so other threads never get an unrestored
					// environment.
					env.restore(ctxId);
					restored.put(ctxId, env);
				}
			}
		}
		return env;
	}
}
