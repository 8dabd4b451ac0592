/*
 * Works out which requiring organizations may use a base-data record, based on the record's
 * creating organization and control strategy. The organization tree is walked in a single fixed
 * view.
 */
package kd.mmc.mrp.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 基础资料管控策略下的组织范围
 */
public class MRPORGUtil {

	/**
	 * 基础资料管控视图
	 */
	private static final String CTRL_VIEW = "16";

	/**
	 * 实体基础资料管控所用的组织视图
	 */
	public static String getCtrlViewByEntityType(String entityNumber) {
		// The entity number is not read, so every entity maps to the same view.
		return CTRL_VIEW;
	}

	/**
	 * 创建组织 orgId 的基础资料（管控策略 ctrlstrategy）可被哪些需求组织使用：
	 * 5 全局共享，全部需求组织；6 管控范围内共享，创建组织及其上下级；7 私有，仅创建组织；
	 * 其余（分配型）创建组织及其下级。结果只含 requireOrgs 中的组织。
	 */
	public Set<Long> getRelationOrg(Long orgId, Long dataId, String entityNumber, String ctrlstrategy, Set<Long> requireOrgs) {
		Set<Long> scope = new HashSet<>();
		String view = getCtrlViewByEntityType(entityNumber);
		if ("5".equals(ctrlstrategy)) {
			// Global sharing returns a copy of requireOrgs and does not query the organization
			// tree.
			return new HashSet<>(requireOrgs);
		} else if ("7".equals(ctrlstrategy)) {
			scope.add(orgId);
		} else {
			List<Long> self = new ArrayList<>(Collections.singletonList(orgId));
			scope.addAll(OrgUnitServiceHelper.getAllSubordinateOrgs(view, self, true));
			if ("6".equals(ctrlstrategy)) {
				scope.addAll(OrgUnitServiceHelper.getAllSuperiorOrgs(view, orgId));
			}
		}
		// Every branch except global sharing is narrowed to requireOrgs. For example, a private
		// record of org 10 gives {10} when requireOrgs is {10, 20}, and an empty set when it is
		// {20}.
		scope.retainAll(requireOrgs);
		return scope;
	}
}
