/*
 * Resolves which plan scope applies to an organization, warehouse and material when the given
 * scope id is not positive. It queries warehouse scope bindings and the material's plan scope
 * assignments.
 */
package kd.mmc.mrp.utils;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PlanScopeUnit {

    /**
     * A positive planScopeId is returned unchanged; a null one fails on unboxing. Otherwise the
     * warehouse's scope is used only if the material is bound to it with status C, enable 1 and
     * start_useing 1. If not, the first organization scope of type A is taken. If none is found,
     * the original non-positive id comes back.
     */
    public static Long getPlanScope(Long planScopeId, Long org, Long warehouse, Long material) {
        //如果计划范围为临时对象
        if (planScopeId <= 0L) {
            Long scopeId = 0L;
            QFilter qFilterOrg = new QFilter("createorg", "=", org);
            QFilter qFilterWareHouse = new QFilter("warehouse", "=", warehouse);
            QFilter qFilter = new QFilter("effectuate_type", "=", "A");
            //获取仓库绑定的有效的计划范围
            DataSet dataSet = QueryServiceHelper.queryDataSet("PlanScopeUnit",
                    "msplan_planscope_whs", "planscope", new QFilter[]{qFilter, qFilterOrg, qFilterWareHouse}, null, 1);
            try {
                if (dataSet.hasNext()) {
                    // Only one row is read, since the query limit is 1. With no binding, scopeId
                    // stays 0 and the material check below runs against scope 0.
                    scopeId = dataSet.next().getLong(0);
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
            QFilter qFilterMaterial = new QFilter("material", "=", material);
            QFilter qFilterPlanScope = new QFilter("entrymatplanscop.planscope", "=", scopeId);
            QFilter qFilterStatus = new QFilter("status", "=", "C");
            qFilterStatus.and(new QFilter("enable", "=", "1"));
            qFilterStatus.and(new QFilter("entrymatplanscop.start_useing", "=", "1"));
            //如果物料绑定了计划范围
            if (QueryServiceHelper.exists("msplan_matplanscop", new QFilter[]{qFilterOrg, qFilterMaterial, qFilterPlanScope, qFilterStatus})) {
                planScopeId = scopeId;
            } else {
                // Unlike the first query, this one has no warehouse condition and instead requires
                // planscope.type A.
                QFilter qFilterType = new QFilter("planscope.type", "=", "A");
                //获取没有绑定仓库的 ，且包含组织的有效计划范围
                DataSet dataSet1 = QueryServiceHelper.queryDataSet("PlanScopeUnit",
                        "msplan_planscope_whs", "planscope", new QFilter[]{qFilter, qFilterOrg, qFilterType}, null, 1);
                try {
                    if (dataSet1.hasNext()) {
                        planScopeId = dataSet1.next().getLong(0);
                    }
                } finally {
                    if (dataSet1 != null) {
                        dataSet1.close();
                    }
                }

            }
        }
        return planScopeId;
    }
}
