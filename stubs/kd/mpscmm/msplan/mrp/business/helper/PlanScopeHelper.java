// Stand-in for the planning app's plan-scope switch: the app parameter, read from the setting mpscmm.msplan.planscope.enable
package kd.mpscmm.msplan.mrp.business.helper;

public class PlanScopeHelper {
	public static boolean isEnablePlanScope() {
		return Boolean.getBoolean("mpscmm.msplan.planscope.enable");
	}
}
