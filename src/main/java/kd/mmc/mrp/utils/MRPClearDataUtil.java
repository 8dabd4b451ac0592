/*
 * Builds the query filters that pick MRP plan records for history cleanup, then splits the chosen
 * ids into batches and publishes each batch as an MQ clear event. getMRPClearHistoryDataFilter
 * returns a filter list whose last element is the bill-status filter. getDeleteAuditBillFilters
 * swaps that last slot for an audited-order filter, and addCollaborativeorderBillStatusFilter
 * widens the status list in place. The clearHisData overloads collect ids into one set, and both
 * publish helpers hand it back empty so it can be refilled for the next batch. Plan orders are
 * grouped by entry count, and each order id goes into exactly one event.
 */
package kd.mmc.mrp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.status.PlanOrderStatus;

/**
 * 运行日志历史数据清理工具类
 */
public class MRPClearDataUtil {

    /**
     * 获取 MRP 需求计划、供应计划的清理过滤件
     * @param ctx MRP环境上下文
     * @return 过滤件
     */
    public static List<QFilter> getMRPClearHistoryDataFilter(IMRPEnvProvider ctx, QFilter filterRequireOrg, QFilter filterSupplyOrg) {
        List<QFilter> qFilters = new ArrayList<>(6);
        // 数据来源为op-确定的是不能删除的
        QFilter qFilterDataSource = new QFilter("datasource", "=", "B");
        MtPlanInfoModel mtPlanInfo = ctx.getService(MtPlanInfoModel.class);
        PlanModel planModel = ctx.getService(PlanModel.class);
        // 计划方案的计划展望类型、计划标记过滤
        List<String> planmode = mtPlanInfo.getPlanType();
        QFilter plantagsfilter = null;
        List<Long> list = planModel.getAllPlanTags();
        // With no plan tags the filter becomes plantags = 0, so only records whose plan tag is 0
        // match, rather than building an "in" filter from an empty list.
        if (!list.isEmpty()){
            plantagsfilter = new QFilter("materialplanid.plantags", "in", list);
        } else {
            plantagsfilter = new QFilter("materialplanid.plantags", "=", 0L);
        }

        QFilter filterPlanMode = new QFilter("materialplanid.planmode", "in", planmode);
        // 供需组织过滤
        // 订单状态为已暂存\已提交
        qFilters.add(qFilterDataSource);
        qFilters.add(filterRequireOrg);
        qFilters.add(filterSupplyOrg);
        qFilters.add(filterPlanMode);
        qFilters.add(plantagsfilter);
        // Kept as a mutable ArrayList because addCollaborativeorderBillStatusFilter appends to a
        // List value it finds in a billstatus filter.
        List<String> billStatus = new ArrayList<>(2);
        billStatus.add(PlanOrderStatus.SAVED.getValue());
        billStatus.add(PlanOrderStatus.SUBMITED.getValue());
        QFilter status = new QFilter("billstatus", "in", billStatus);
        // The status filter must be added last: getDeleteAuditBillFilters replaces whatever sits
        // at the final index.
        qFilters.add(status);
        return qFilters;
    }

    /**
     * 获取删除已审核订单的过滤件，用已审核状态过滤替换最后一个过滤件
     * @param qFilters 功能清理参数配置的过滤件
     * @param orderTypes 订单类型
     */
    public static List<QFilter> getDeleteAuditBillFilters(List<QFilter> qFilters, List<QFilter> qFilterList, List<String> orderTypes) {
        // The index comes from qFilters but is applied to a copy of qFilterList, so qFilterList
        // needs at least as many elements, with the status filter at that position. An empty
        // qFilters gives -1 and set throws. For example, the six filters from
        // getMRPClearHistoryDataFilter give index 5, the billstatus slot.
        int index = qFilters.size()-1;
        QFilter qFilterDropStatus = new QFilter("billstatus", "=", PlanOrderStatus.AUDITED.getValue());
        qFilterDropStatus.and("dropstatus", "in", new String[]{" ", "A", "B", "E"});
        qFilterDropStatus.and("ordertype", "in", orderTypes);
        // Only the copy receives the audited filter; the caller's qFilterList keeps its original
        // elements.
        List<QFilter> newqFilterList = new ArrayList<>(qFilterList);
        newqFilterList.set(index, qFilterDropStatus);
        return newqFilterList;
    }

    /**
     * 协同任务单清理数据时，在单据状态过滤中增加可清理的状态 F
     */
    public static void addCollaborativeorderBillStatusFilter(List<QFilter> qFilterList) {
        // Only the first filter whose property is billstatus is touched. If there is none, or its
        // value is not a List, nothing changes. Otherwise the List is changed in place, so every
        // list holding that same QFilter sees "F".
        QFilter qFilter = null;
        for (QFilter q : qFilterList) {
            if ("billstatus".equals(q.getProperty())) {
                qFilter = q;
                break;
            }
        }

        if (qFilter != null && qFilter.getValue() instanceof List) {
            List<String> billStatus = (List<String>) qFilter.getValue();
            billStatus.add("F");
        }
    }

    /**
     * 分批次清理历史运行数据
     * 清理事件投递到 MQ 进行处理，每批次数据按清理批次参数切割
     * 特殊：对于清理计划订单，按计划订单分录进行分批，防止出现一个订单的分录分割为两个批次进行处理
     * @param dataset 功能清理参数配置的过滤件，获取目标清理ID数据
     * @param ctx MRP环境上下文
     * @param outputType 物理供应计划的 EntityName
     */
    public static int[] clearHisData(DataSet dataset, IMRPEnvProvider ctx, String outputType, String modelId, Class<?> c) {
        // clearCount counts every row read, so a repeated id adds to it even though the set stores
        // it once. clearEntryCount stays 0 unless modelId is "po-clear".
        int clearCount = 0;
        int clearEntryCount = 0;
        int clearBatch = ctx.getCfgValue(EnvCfgItem.PLAN_ORDER_CLEAR_BATCH);
        IMRPEventManager mqManager = ctx.getService(IMRPEventManager.class);
        IMRPExecuteLogRecorder logRecorder = ctx.createLogRecorder();
        // One set serves every batch because both publish helpers leave it empty. With clearBatch
        // 0, each id is published on its own; a negative value makes this HashSet constructor
        // throw.
        Set<Long> ids = new HashSet<>(clearBatch);
        boolean isClearPlanOrder = "po-clear".equals(modelId);
        // The dataset is only iterated here and never closed; it stays the caller's to close.
        while (dataset.hasNext()) {
            Long id = dataset.next().getLong("id");
            ids.add(id);
            clearCount++;

            if(ids.size() >= clearBatch) {
                if (isClearPlanOrder) {
                    clearEntryCount += publicPlanOrderClearEvent(ctx, mqManager, logRecorder, outputType, ids, modelId, c, clearBatch);
                } else {
                    publicClearEvent(ctx, mqManager, logRecorder, ids, modelId, c);
                }
            }
        }
        // Flushes the last partial batch. For example, 25 ids with clearBatch 10 publish as 10 and
        // 10 inside the loop, then 5 here.
        if (ids.size() > 0) {
            if (isClearPlanOrder) {
                clearEntryCount += publicPlanOrderClearEvent(ctx, mqManager, logRecorder, outputType, ids, modelId, c, clearBatch);
            } else {
                publicClearEvent(ctx, mqManager, logRecorder, ids, modelId, c);
            }
        }
        return new int[]{clearCount, clearEntryCount};
    }

    /**
     * Uses the same batching as the DataSet overload and passes noUpdateRunLog to every event.
     * Because the input is a Set, clearCount ends equal to deleteIds.size(). Batches are built in
     * a separate set, so deleteIds itself is not emptied.
     */
    public static int[] clearHisData(Set<Long> deleteIds, IMRPEnvProvider ctx, String outputType, String modelId, Class<?> c, boolean noUpdateRunLog) {
        int clearCount = 0;
        int clearEntryCount = 0;
        int clearBatch = ctx.getCfgValue(EnvCfgItem.PLAN_ORDER_CLEAR_BATCH);
        IMRPEventManager mqManager = ctx.getService(IMRPEventManager.class);
        IMRPExecuteLogRecorder logRecorder = ctx.createLogRecorder();
        Set<Long> ids = new HashSet<>();
        boolean isClearPlanOrder = "po-clear".equals(modelId);
        Iterator<Long> it = deleteIds.iterator();
        while (it.hasNext()) {
            Long id = it.next();
            ids.add(id);
            clearCount++;

            if(ids.size() >= clearBatch) {
                if (isClearPlanOrder) {
                    clearEntryCount += publicPlanOrderClearEvent(ctx, mqManager, logRecorder, outputType, ids, modelId, c, clearBatch, noUpdateRunLog);
                } else {
                    publicClearEvent(ctx, mqManager, logRecorder, ids, modelId, c, noUpdateRunLog);
                }
            }
        }
        if (ids.size() > 0) {
            if (isClearPlanOrder) {
                clearEntryCount += publicPlanOrderClearEvent(ctx, mqManager, logRecorder, outputType, ids, modelId, c, clearBatch, noUpdateRunLog);
            } else {
                publicClearEvent(ctx, mqManager, logRecorder, ids, modelId, c, noUpdateRunLog);
            }
        }
        return new int[]{clearCount, clearEntryCount};
    }

    /**
     * 清理计划订单（依据订单的分录个数做了处理）
     * @param ctx env
     * @param mqManager mq client
     * @param logRecorder logRecord
     * @param outputType 供应类单据的EntityName
     * @return 清理的分录数
     */
    private static int publicPlanOrderClearEvent(IMRPEnvProvider ctx, IMRPEventManager mqManager, IMRPExecuteLogRecorder logRecorder, String outputType, Set<Long> ids, String modelId, Class<?> c, int clearBatch) {
        return publicPlanOrderClearEvent(ctx, mqManager, logRecorder, outputType, ids, modelId, c, clearBatch, false);
    }

    /**
     * Queries the entry rows of the batch's orders from outputType, counts entries per order, and
     * regroups the orders into events by size. Each id that has an entry row is removed from ids,
     * so what remains in ids are orders with no such row. Those are sent together at the end,
     * which leaves ids empty. Returns the total number of entry rows read.
     */
    private static int publicPlanOrderClearEvent(IMRPEnvProvider ctx, IMRPEventManager mqManager, IMRPExecuteLogRecorder logRecorder, String outputType, Set<Long> ids, String modelId, Class<?> c, int clearBatch, boolean noUpdateRunLog) {
        Map<Long, Integer> po2EntrySize = new HashMap<>(ids.size());
        int clearEntryCount = 0;
        // 汇总每个订单的分录
        DataSet dataSetEntry = QueryServiceHelper.queryDataSet("MRP-PLANORDER-CLEANER", outputType, "id, entryentity.id entryid", new QFilter[]{new QFilter("id", "in", ids)}, null).filter("entryid > 0L");
        try {
            for (Row row : dataSetEntry) {
                // Column 0 is the order id. One row arrives per entry, so an order with three
                // entries is counted three times.
                Long id = row.getLong(0);
                ids.remove(id);
                int clearEntry = po2EntrySize.getOrDefault(id, 0);
                clearEntry++;
                po2EntrySize.put(id, clearEntry);
                clearEntryCount++;
            }
        } finally {
            if (dataSetEntry != null) {
                dataSetEntry.close();
            }
        }
        int clearEntry = 0;
        Set<Long> newIds = new HashSet<>(clearBatch);
        // 按订单分录从大订单到小订单开始清理
        List<Map.Entry<Long, Integer>> list = new ArrayList<>(po2EntrySize.entrySet());
        // Sorts orders by entry count, largest first.
        list.sort((o1, o2) -> o2.getValue() - o1.getValue());
        for (Map.Entry<Long, Integer> entry : list) {
            // An order with at least clearBatch entries gets its own event. Smaller orders
            // accumulate until the order count plus their entries reaches clearBatch. For example,
            // with clearBatch 10 and counts 4, 3, 2, the sum goes 1+4=5, then 2+7=9, then 3+9=12,
            // so those three orders publish together. publicClearEvent empties newIds, and
            // clearEntry is reset to match.
            if (entry.getValue() >= clearBatch) {
                Set<Long> singleton = new HashSet<>(1);
                singleton.add(entry.getKey());
                publicClearEvent(ctx, mqManager, logRecorder, singleton, modelId, c, noUpdateRunLog);
            } else {
                newIds.add(entry.getKey());
                clearEntry += entry.getValue();
                if (newIds.size() + clearEntry >= clearBatch) {
                    publicClearEvent(ctx, mqManager, logRecorder, newIds, modelId, c, noUpdateRunLog);
                    clearEntry = 0;
                }
            }
        }
        // Sends the small orders that never reached the threshold.
        if(newIds.size() > 0) {
            publicClearEvent(ctx, mqManager, logRecorder, newIds, modelId, c, noUpdateRunLog);
        }
        // Orders with no entry rows go out as one final event, whatever their number.
        if (ids.size() > 0) {
            publicClearEvent(ctx, mqManager, logRecorder, ids, modelId, c, noUpdateRunLog);
        }
        return clearEntryCount;
    }

    private static void publicClearEvent(IMRPEnvProvider ctx, IMRPEventManager mqManager, IMRPExecuteLogRecorder logRecorder, Set<Long> ids, String modelId, Class<?> c) {
        publicClearEvent(ctx, mqManager, logRecorder, ids, modelId, c , false);
    }

    /**
     * c is instantiated reflectively, so it needs an accessible no-argument constructor and must
     * be an MRPEvent. Any failure, including the cast, is rethrown as KDBizException.
     */
    private static void publicClearEvent(IMRPEnvProvider ctx, IMRPEventManager mqManager, IMRPExecuteLogRecorder logRecorder, Set<Long> ids, String modelId, Class<?> c , boolean noUpdateRunLog) {
        MRPEvent evt = null;
        try {
            evt = (MRPEvent) c.newInstance();
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("MRP-PLANORDER-CLEANER", e.getMessage()));
        }
        // The ids are captured as a JSON array string before the set is cleared at the end.
        evt.setParam(MultiThreadCacheKey.KEY_MATERIAL_ROWS, JSON.toJSONString(ids, SerializerFeature.DisableCircularReferenceDetect));
        evt.setParam(MultiThreadCacheKey.KEY_MODEL_ID, modelId);
        // The flag is set only when true; otherwise the parameter is absent from the event.
        if (noUpdateRunLog) {
            evt.setParam(MultiThreadCacheKey.KEY_IS_NOT_UPDATE_RUNLOG, true);
        }
        evt.setMrpContextId(ctx.getMRPContextId());
        evt.setRecorder(logRecorder);
        ReserveUtil.reserveRemoveByBillId(ids, ctx.getRunLogNumber());
        mqManager.publishCalcEvent(evt);
        // Clearing the caller's set lets clearHisData and publicPlanOrderClearEvent reuse it for
        // the next batch.
        ids.clear();
    }

}
