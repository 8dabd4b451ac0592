package kd.mmc.mrp.common.consts;

/**
 * 计划范围关系缓存（mpList_scope）的键
 */
public class PlanScopeRelationConst {

	/**
	 * 组织 + 物料，例如 "100\u0001200"
	 */
	public static String getRedisPlanScopeRelationKey(String orgId, String materialId) {
		return orgId + '\u0001' + materialId;
	}
}
