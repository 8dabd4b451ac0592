/*
 * Picks the material-not-found message and code from the registered PlanModel: an MRP or MPS plan
 * gets the plan-information message and "90", any other plan gets the inventory-level message and
 * "96".
 */
package kd.mmc.mrp.integrate.entity;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mrp.framework.CalEnv;

public class ModelUtil {

	/**
	 * 用于获取 找不到物料计划信息 或者 库存水位信息 的提示
	 */
	public static String getMaterialNotFoundError(CalEnv env) {
		return isMrpCalc(env) ? getMtInfoNf() : getMtInvNf();
	}

	public static String getMtInvNf() {
		return ResManager.loadKDString("未找到库存水位信息。", "ModelUtil_1", "mmc-mrp-mservice", new Object[0]);
	}

	public static String getMtInfoNf() {
		return ResManager.loadKDString("未找到物料计划信息。", "ModelUtil_0", "mmc-mrp-mservice", new Object[0]);
	}

	public static String getMaterialNotFoundNumber(CalEnv env) {
		return isMrpCalc(env) ? "90" : "96";
	}

	/**
	 * Requires a PlanModel service already registered in env.
	 */
	public static boolean isMrpCalc(CalEnv env) {
		PlanModel model = env.getService(PlanModel.class);
		return model.isMRP() || model.isMPS();
	}
}
