/*
 * Releases plan orders, or cancels their release, by dispatching to IPlanOrderDropService of the
 * msplan service in the mpscmm cloud, always naming the mrp_planorder entity.
 */
package kd.mmc.mrp.mservice.planorder;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;

public class PlanOrderServiceImpl {

    /**
     * 撤销下发执行
     *
     * @param targetOrderIds
     *            计划订单id列表
     */
    public void canelDropPlanOrder(List<Long> targetOrderIds) {
        String entityNumber = "mrp_planorder";
        DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IPlanOrderDropService",
                "canelDropPlanOrder", new Object[] { targetOrderIds, entityNumber });
    }

    /**
     * 下发执行
     *
     * @param orderIds
     *            计划订单id列表
     */
    public Map<String, Object> dropPlanOrder(List<Long> orderIds) {
        String entityNumber = "mrp_planorder";
        // The reply is cast unchecked to a map; the two trailing arguments are passed as null.
        Map<String, Object> result =
                (Map)DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IPlanOrderDropService",
                        "dropPlanOrder", new Object[] { orderIds, entityNumber, null, null });
        return result;
    }
}
