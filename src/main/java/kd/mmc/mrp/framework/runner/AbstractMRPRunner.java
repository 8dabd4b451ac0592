/*
 * Template for MRP calculation runners: the final run method stores the environment, takes an edit
 * lock on the plan, optionally sets up MQ control, registers itself with MRPCalcManager, and
 * passes the subclass-built step list to the subclass's calc. The plan lock and the context entry
 * in MRPCalcManager are paired: requireMutex adds the context after locking, and releaseMutex
 * removes it before unlocking. clearMutexByPlanId is a static path that unlocks a plan from
 * outside any runner and flags that plan's running calculations as manually terminated.
 */
package kd.mmc.mrp.framework.runner;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.step.IMRPStep;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.utils.MRPCalcStateManager;
import kd.mmc.mrp.utils.MRPUtil;

public abstract class AbstractMRPRunner implements IMRPRunner {
	private static final Log logger = LogFactory.getLog(AbstractMRPRunner.class);

	protected IMRPEnvProvider ctx;
	/**
	 * Local IP address, cached for all runners after the first getIP call.
	 */
	private static String ipAddress;

	public static final String RESPONSE_DATA_COUNT = "RESPONSE_DATA_COUNT";
	public static final String DETAIL_COUNT = "DETAIL_COUNT";
	public static final String DEPENDENT_COUNT = "DEPENDENT_COUNT";
	public static final String REQUIRE_COUNT = "REQUIRE_COUNT";
	public static final String SUPPLY_COUNT = "SUPPLY_COUNT";

	@Override
	public final void run(IMRPEnvProvider ctx) {
		logger.warn(String.format("runlog: %s, ctxid: %s, mrprunner-main-inst, ip: %s", ctx.getRunLogNumber(),
				ctx.getMRPContextId(), getIP()));
		this.ctx = ctx;
		// The lock must be held before anything else; if it cannot be obtained, the run log is
		// deleted and an exception escapes before any registration.
		requireMutex();
		try {
			if (MRPUtil.isByMQ()) {
				initMRPControllerMQ();
			}
			MRPCalcManager.registRunner(ctx.getMRPContextId(), this);
			List<IMRPStep> steps = prepareCalcSteps();
			calc(steps);
		} catch (Throwable e) {
			releaseMutex();
			throw e;
		}
	}

	public static String getIP() {
		if (ipAddress != null) {
			return ipAddress;
		}
		ipAddress = NetAddressUtils.getLocalIpAddress();
		return ipAddress;
	}

	protected abstract List<IMRPStep> prepareCalcSteps();

	public abstract void initMRPControllerMQ();

	protected abstract void calc(List<IMRPStep> steps);

	protected void requireMutex() {
		String planId = this.ctx.getPlanId();
		if (!MutexFactory.createDataMutex().require(planId, "", getPlanEntity(), "edit",
				true)) {
			this.ctx.createLogRecorder().deleteRunLog();
			throw new MRPBizException(Errors.getFailedRequestMutex(), ctx.getRunLogNumber());
		}
		MRPCalcManager.setContext(this.ctx);
	}

	public static void clearMutexByPlanId(String planId) {
		clearMutexByPlanId(planId, "mrp_planprogram");
	}

	public static void clearMutexByPlanId(String planId, String entityName) {
		if (StringUtils.isEmpty(planId)) {
			return;
		}
		MutexFactory.createDataMutex().release(planId, entityName, "edit");
		// Marks every calculation log of this plan still in RUNNING status as manually terminated,
		// by its context id; planId must parse as a long.
		DynamicObjectCollection logs = ORM.create().query("mrp_caculate_log", "id, mrpid",
				new QFilter[] { new QFilter("plangram", "=", Long.valueOf(planId)),
						new QFilter("calculatestatus", "=", MRPExecuteStatus.RUNNING.getValue()) });
		for (DynamicObject log : logs) {
			String ctxId = log.getString("mrpid");
			MRPCalcStateManager.setManuTerminated(ctxId);
		}
	}

	public void releaseMutex() {
		MRPCalcManager.removeContext(this.ctx.getMRPContextId());
		String planId = this.ctx.getPlanId();
		String planNumber = getPlanEntity();
		MutexFactory.createDataMutex().release(planId, planNumber, "edit");
	}

	private String getPlanEntity() {
		RunLogModel runLogModel = this.ctx.getService(RunLogModel.class);
		return runLogModel.getPlanEntity();
	}
}
