/*
 * Reacts to events on plan orders by releasing those flagged for automatic release and notifying
 * planners of failures. Business keys become ids, orders whose isautodrop flag is false are
 * removed, and the rest are released through PlanOrderServiceImpl in batches of at most 1000,
 * collecting the ids in each batch's error map. Failed orders in plan programs with
 * senddropfailmsg set are grouped by plan operate number, supply organization and planner. One
 * message of type B is sent per plan operate number.
 */
package kd.mmc.mrp.mservice.planorder.businessevent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.business.helper.MessageServiceHelper;
import kd.mmc.mrp.mservice.planorder.PlanOrderServiceImpl;

/**
 * @Description 计划订单自动下发插件
 */
public class PlanOrderAutoDropPlugin implements IEventServicePlugin {

    @Override
    public Object handleEvent(KDBizEvent evt) {
        if(evt instanceof EntityEvent) {
            EntityEvent entityEvent = (EntityEvent)evt;
            //业务对象id实体
            List<String> bussinessKeys = entityEvent.getBusinesskeys();
            if(bussinessKeys.isEmpty()) {
                return evt.getEventId();
            }

            // A list, not a set, so a key repeated in the event stays repeated.
            List<Long> ids = new ArrayList<>(bussinessKeys.size());
            for(String bussinessKey:bussinessKeys) {
                ids.add(Long.parseLong(bussinessKey));
            }

            //判断是否需要自动下发
            DynamicObject[] datas = BusinessDataServiceHelper.load(entityEvent.getEntityNumber(), "id,isautodrop", new QFilter[] {
                    new QFilter("id", "in", ids)
            });

            // Ids missing from the load result stay in the list, since only loaded rows with the
            // flag false are removed. remove gets a Long, so it removes by value (first
            // occurrence), not by index.
            for(DynamicObject data:datas) {
                Long id = data.getLong("id");
                if(!data.getBoolean("isautodrop")) {
                    ids.remove(id);
                }
            }

            if(ids.isEmpty()) {
                return evt.getEventId();
            }

            //自动下发
            PlanOrderServiceImpl planOrderService = new PlanOrderServiceImpl();

            // This is the ceiling of size / 1000. For example, 2500 ids give 3 batches, which
            // averageAssign splits into 834, 833 and 833, so no batch exceeds 1000.
            int averageNum = ids.size() % 1000 == 0 ? (ids.size() / 1000) : (ids.size() / 1000 + 1);

            List<List<Long>> averagelist = averageAssign(ids, averageNum);

            List<Long> failedPlanIdList = new ArrayList<>();

            for(List<Long> planorderIds : averagelist) {
                Map<String, Object> result = planOrderService.dropPlanOrder(planorderIds);

                // When present, the error entry maps failed order ids to messages; only its keys
                // are kept.
                Map<Long, String> errorMap = (Map<Long, String>)result.get("error");
                if(errorMap != null && !errorMap.isEmpty()) {
                    failedPlanIdList.addAll(errorMap.keySet());
                }
            }

            if(failedPlanIdList.isEmpty()) {
                return evt.getEventId();
            }

            QFilter[] planProgramFilters = { new QFilter("senddropfailmsg", "=", '1') };
            DynamicObjectCollection planProgramList = QueryServiceHelper.query("mrp_planprogram", "id", planProgramFilters);
            List<Long> planProgramIdList = (List<Long>)planProgramList.stream().map(v -> v.getLong("id")).collect(Collectors.toList());

            // Only failed orders whose plan program asks for failure messages are loaded.
            QFilter[] filters = { new QFilter("id", "in", failedPlanIdList), new QFilter("planprogram", "in", planProgramIdList) };
            String selectFields = "planoperatenum, proorpurorg, planpersonid";
            DynamicObject[] planOrders = BusinessDataServiceHelper.load("mrp_planorder", selectFields, filters);

            // 计划标识(计划订单)-供应组织-计划员
            Map<String, Map<Long, Set<Long>>> numOrgNotifiers = new HashMap<String, Map<Long, Set<Long>>>(100);
            // 计划标识(计划订单)-供应组织
            Map<String, Set<Long>> numOrgs = new HashMap<String, Set<Long>>(16);
            // 组织id-组织对象
            Map<Long, DynamicObject> orgs = new HashMap<Long, DynamicObject>(16);

            for(DynamicObject planOrder: planOrders) {
                String planOperateNum = planOrder.getString("planoperatenum");
                DynamicObject supplyOrg = planOrder.getDynamicObject("proorpurorg");
                DynamicObject planPerson = planOrder.getDynamicObject("planpersonid");

                // Orders lacking a plan operate number, supply organization or planner have no
                // recipient and are skipped.
                if(StringUtils.isBlank(planOperateNum) || planPerson == null || supplyOrg == null) {
                    continue;
                }

                long supplyOrgId = supplyOrg.getLong("id");
                long planPersonId = planPerson.getLong("id");

                Map<Long, Set<Long>> orgNotifiers = numOrgNotifiers.computeIfAbsent(planOperateNum, v -> new HashMap<>(16));
                Set<Long> notifiers = orgNotifiers.computeIfAbsent(supplyOrgId, v -> new HashSet<>(16));
                notifiers.add(planPersonId);

                Set<Long> orgIds = numOrgs.computeIfAbsent(planOperateNum, v -> new HashSet<>(16));
                orgIds.add(supplyOrgId);

                orgs.put(supplyOrgId, supplyOrg);
            }

            // numOrgs has an entry for every key of numOrgNotifiers, since the loop above fills
            // both maps together.
            for(Map.Entry<String, Map<Long, Set<Long>>> numOrgNotifier : numOrgNotifiers.entrySet()) {
                String num = numOrgNotifier.getKey();
                Map<Long, Set<Long>> orgNotifiers = numOrgNotifier.getValue();

                Set<Long> orgIds = numOrgs.get(num);

                MessageServiceHelper.sendMessage(num, orgIds, orgNotifiers, orgs,"B");
            }

        }

        return evt.getEventId();
    }

    /**
     * 平均值切分元素集合
     * @param source 元素集合
     * @param n 切分份数
     */
    public <T> List<List<T>> averageAssign(List<T> source, int n) {
        // Splits source into n consecutive runs whose sizes differ by at most one, with the first
        // size % n runs taking one extra element; offset counts the extras handed out so far. For
        // example, 7 elements with n = 3 give number 2 and remainder 1, so the runs are
        // subList(0,3), (3,5) and (5,7).
        List<List<T>> result = new ArrayList<>();
        int remainder = source.size() % n;
        int number = source.size() / n;
        int offset = 0;
        for (int i = 0; i < n; i++) {
            List<T> value = null;
            if (remainder > 0) {
                // 余数未分完时本份多取一个元素
                value = source.subList(i * number + offset, (i + 1) * number + offset + 1);
                remainder--;
                offset++;
            } else {
                value = source.subList(i * number + offset, (i + 1) * number + offset);
            }
            // When n exceeds the size, the trailing runs are empty and left out, so fewer than n
            // lists may be returned. The lists are subList views of source, and n = 0 throws
            // ArithmeticException at the modulo.
            if (value != null && value.size() > 0) {
                result.add(value);
            }
        }

        return result;
    }
}
