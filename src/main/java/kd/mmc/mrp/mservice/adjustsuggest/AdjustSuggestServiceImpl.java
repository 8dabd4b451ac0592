/*
 * Releases MRP adjustment suggestions into downstream supply documents and reports an outcome for
 * each suggestion. releaseData loads the suggestions and drops any that were already released. It
 * marks the rest as released in memory, then sends manufacturing-order suggestions through remote
 * close and change calls on the order service. The remaining suggestions are grouped by supply
 * bill type and pushed through a conversion rule into the change bill named in the enabled release
 * configuration, one change bill per suggestion, with values supplied by the configured plugin and
 * field mapping. Every step fills the same error map and success list in place, and a suggestion's
 * release flag is saved only once it reaches the success list.
 */
package kd.mmc.mrp.mservice.adjustsuggest;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.mrp.business.helper.BOTPHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;
import kd.mpscmm.msplan.mservice.mrp.algoregister.api.IDropDataCtrlService;

/**
 * 调整建议释放服务
 *
 */
public class AdjustSuggestServiceImpl {

    private static final Log log = LogFactory.getLog(AdjustSuggestServiceImpl.class);

    /**
     * Returns a map whose "error" entry maps suggestion id to message and whose "success" entry
     * lists released ids. Ids for which load returns no object are added to neither.
     */
    public Map<String, Object> releaseData(List<Long> adjustSuggestIds) {
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(2);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("mrp_adjustsuggest");

        DynamicObject[] edcs = BusinessDataServiceHelper.load(adjustSuggestIds.toArray(new Long[0]), entityType);
        Map<Long, DynamicObject> edcMap = genEdcMap(edcs);
        Map<Long, String> errorMap = new HashMap<>();
        List<Long> releaseIds = new ArrayList<>(edcs.length);//需要被释放的调整建议ID
        List<Long> successIds = new ArrayList<>(edcs.length);//释放成功的调整建议id
        // Both collections go into the result before any work is done: the map holds references,
        // so whatever later steps add shows up in the returned map.
        result.put("error", errorMap);
        result.put("success", successIds);
        // Returns the unreleased suggestions keyed by id, stamped in memory, and adds their ids to
        // releaseIds; already released ones get an error here.
        Map<Long, DynamicObject> checkData = verifyReleaseDatas(edcMap, releaseIds, errorMap);
        // 单独处理下生产订单
        dealPomMtfOrderData(checkData, errorMap, successIds, releaseIds);
        // The manufacturing-order step removes every suggestion it handled from checkData and
        // releaseIds, so the configuration check and the push below only see the rest.
        DynamicObject adjustSuggestRel = getAdjustSuggestRel();
        if (adjustSuggestRel == null) {
            String error = ResManager.loadKDString("未获取可用调整建议释放配置。", "AdjustSuggestServiceImpl_0", "mmc-mrp-mservice");
            // setError reads each id from checkData, so releaseIds and checkData must hold the
            // same ids; the manufacturing-order step removes ids from both together.
            setError(error, releaseIds, errorMap, checkData);
            return result;
        }
        try {
            // An exception from any bill type group gives every id still in releaseIds the
            // exception text, replacing earlier messages; ids already in successIds stay there.
            pushDatas(checkData, adjustSuggestRel, errorMap, successIds, releaseIds);
        } catch (Exception ex) {
            log.error("释放调整建议报错：", ex);
            String error = String.format(ResManager.loadKDString("释放调整建议报错：%s", "AdjustSuggestServiceImpl_1", "mmc-mrp-mservice"), ex.getMessage());
            setError(error, releaseIds, errorMap, checkData);
        }
        return result;
    }

    /**
     * @Description 生产订单单独处理
     */
    private void dealPomMtfOrderData(Map<Long, DynamicObject> checkData, Map<Long, String> errorMap, List<Long> successIds, List<Long> releaseIds) {
        //key分录id
        Map<Long, List<DynamicObject>> pendMftOrderMap = new HashMap<>(checkData.size());
        //生产订单单独处理
        for (Map.Entry<Long, DynamicObject> entry : checkData.entrySet()) {
            // Groups suggestions by lineid, the manufacturing order entry id. Suggestions with no
            // bill type, another bill type number or a blank lineid are left for the generic push.
            DynamicObject adjustSuggest = entry.getValue();
            DynamicObject billtypeObj = adjustSuggest.getDynamicObject("billtype");
            if (billtypeObj == null) {
                continue;
            }
            String billtype = billtypeObj.getString("number");
            // Matches on the bill type's number, whereas dealAdjustSuggest groups by the bill
            // type's id.
            if (!"pom_mftorder".equals(billtype)) {
                continue;
            }
            String lineid = adjustSuggest.getString("lineid");
            if (StringUtils.isBlank(lineid)) {
                continue;
            }
            // A non-numeric lineid throws NumberFormatException; releaseData makes this call
            // outside its try block, so the exception leaves releaseData.
            Long entryId = Long.valueOf(lineid);
            List<DynamicObject> adjustSuggests = pendMftOrderMap.computeIfAbsent(entryId, k -> new ArrayList<>(16));
            adjustSuggests.add(adjustSuggest);
        }
        // With no manufacturing-order suggestions the method returns before any query or remote
        // call, and checkData stays unchanged.
        if (pendMftOrderMap == null || pendMftOrderMap.isEmpty()) {
            return;
        }
        QFilter qFilterIds = new QFilter("treeentryentity.id", "in", pendMftOrderMap.keySet());
        QFilter[] filters = new QFilter[]{qFilterIds};
        Map<Long, Map<String, Object>> entryIdBillstatusInfo = new HashMap<>();
        // Row columns follow the select list: 0 id, 1 billstatus, 2 entry id, 3 baseqty. The
        // result holds one map per order entry, and try-with-resources closes the DataSet.
        try (DataSet dataset = QueryServiceHelper.queryDataSet(AdjustSuggestServiceImpl.class.getName(), "pom_mftorder",
                "id,billstatus,treeentryentity.id,treeentryentity.baseqty",
                filters, null)) {
            while (dataset.hasNext()) {
                Row row = dataset.next();
                Map<String, Object> map = new HashMap<>();
                String billstatus = row.getString(1);
                Long entryId = row.getLong(2);
                BigDecimal baseqty = row.getBigDecimal(3);
                map.put("baseqty", baseqty);
                map.put("billstatus", billstatus);
                entryIdBillstatusInfo.put(entryId, map);
            }
        }
        Map<Long, Set<Long>> entryIdAdjustIdorderMap = new HashMap<>(16);
        Set<Long> closeOrInvalidOrders = new HashSet<>(16);
        Map<Long, Map<String, Object>> orderEntryIdAndChangeInfo = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> entry : pendMftOrderMap.entrySet()) {
            List<DynamicObject> adjustSuggests = entry.getValue();
            for (DynamicObject adjustSuggest : adjustSuggests) {
                String lineid = adjustSuggest.getString("lineid");
                Long entryId = Long.valueOf(lineid);
                // A suggestion whose entry the query did not return is never registered, so it
                // stays in checkData and goes through the generic push.
                Map<String, Object> map = entryIdBillstatusInfo.get(entryId);
                if (map == null || map.isEmpty()) {
                    continue;
                }
                // Registered before the checks below. Every registered suggestion, including one
                // that fails a check, is removed from checkData and from releaseIds at the end.
                Set<Long> adjustSuggestIds = entryIdAdjustIdorderMap.computeIfAbsent(entryId, k -> new HashSet<>(16));
                adjustSuggestIds.add(adjustSuggest.getLong("id"));
                String billstatus = (String) map.get("billstatus");
                BigDecimal baseqty = (BigDecimal) map.get("baseqty");
                BigDecimal qty = adjustSuggest.getBigDecimal("qty");
                // A status C order whose entry base quantity equals the suggestion qty is taken
                // out of the set again. It stays in checkData and releaseIds for the generic push,
                // and none of the checks below match it.
                if (baseqty.compareTo(qty) == 0 && "C".equals(billstatus)) {
                    adjustSuggestIds.remove(adjustSuggest.getLong("id"));
                }
                // compareTo ignores scale, so 10 and 10.00 are equal. Any real difference, such as
                // suggestion qty 6 against baseqty 10, is rejected and the suggestion stays
                // registered, so it is dropped at the end without being saved.
                if (baseqty.compareTo(qty) != 0) {
                    String error = ResManager.loadKDString("生产工单不支持部分调整。", "AdjustSuggestServiceImpl_10", "mmc-mrp-mservice");
                    ArrayList<Long> arrayList = new ArrayList<>();
                    arrayList.add(adjustSuggest.getLong("id"));
                    setError(error, arrayList, errorMap, checkData);
                    continue;
                }
                // Voided orders (status D) are rejected. A status other than A to D with equal
                // quantities gets no remote call and no message, yet is still removed at the end.
                if ("D".equals(billstatus)) {
                    String error = ResManager.loadKDString("作废单据不支持调整。", "AdjustSuggestServiceImpl_10", "mmc-mrp-mservice");
                    ArrayList<Long> arrayList = new ArrayList<>();
                    arrayList.add(adjustSuggest.getLong("id"));
                    setError(error, arrayList, errorMap, checkData);
                    continue;
                }
                String adjustsuggest = adjustSuggest.getString("adjustsuggest");
                // Only status A or B reaches the remote calls. Adjust type "0" queues the entry
                // for closing or voiding; any other type records adjustdate as planendtime.
                // Several suggestions on one entry share one change map, so the last adjustdate
                // read wins.
                if ("A".equals(billstatus) || "B".equals(billstatus)) {
                    if ("0".equals(adjustsuggest)) {
                        closeOrInvalidOrders.add(entryId);
                        continue;
                    }
                    Date adjustdate = adjustSuggest.getDate("adjustdate");
                    Map<String, Object> changeInfoMap = orderEntryIdAndChangeInfo.computeIfAbsent(entryId, k -> new HashMap<>());
                    changeInfoMap.put("planendtime", adjustdate);
                }
            }
        }
        //释放关闭
        try {
            // Called even when the set is empty. The reply is read as entry id mapped to a map
            // with "success" as the text "true" or "false", plus a "message".
            Map<Long, Map<String, Object>> closeResult = (Map<Long, Map<String, Object>>) DispatchServiceHelper.invokeBizService("bd", "mpdm",
                    "IMftOrderService", "closeOrInvalidOrderByOrderEntryId",
                    new Object[]{closeOrInvalidOrders, "pom_mftorder"});
            if (closeResult != null) {
                for (Map.Entry<Long, Map<String, Object>> entry : closeResult.entrySet()) {
                    Long key = entry.getKey();
                    Set<Long> adjustIds = entryIdAdjustIdorderMap.get(key);
                    Map<String, Object> value = entry.getValue();
                    String result = (String) value.get("success");
                    // "false" gives every suggestion on that entry the message. "true" adds only
                    // those without an error: with suggestion 1 rejected for quantity and
                    // suggestion 2 closing entry 7, only 2 is added.
                    if ("false".equals(result)) {
                        String message = (String) value.get("message");
                        List<Long> ids = new ArrayList<>(1);
                        ids.addAll(adjustIds);
                        setError(message, ids, errorMap, checkData);
                        continue;
                    } else if ("true".equals(result)) {
                        adjustIds.stream().filter(id -> !errorMap.containsKey(id)).forEach(successIds::add);
                    }
                }
            }
        } catch (Exception ex) {
            // A failed call gives the exception text to the suggestions of every entry sent for
            // closing, whatever their individual result would have been.
            log.error("释放生产工单关闭报错：", ex);
            String error = ex.getMessage();
            List<Long> ids = new ArrayList<>(closeOrInvalidOrders.size());
            for (Long closeOrInvalidOrder : closeOrInvalidOrders) {
                ids.addAll(entryIdAdjustIdorderMap.get(closeOrInvalidOrder));
            }
            setError(error, ids, errorMap, checkData);
        }
        //变更
        try {
            // Same handling as the close call, applied to the planned end time changes.
            Map<Long, Map<String, Object>> xOrderResult = (Map<Long, Map<String, Object>>) DispatchServiceHelper.invokeBizService("bd", "mpdm",
                    "IMftOrderService", "xOrderByOrderEntryIdNew",
                    new Object[]{orderEntryIdAndChangeInfo, "pom_mftorder"});
            if (xOrderResult != null) {
                for (Map.Entry<Long, Map<String, Object>> entry : xOrderResult.entrySet()) {
                    Long key = entry.getKey();
                    Set<Long> adjustIds = entryIdAdjustIdorderMap.get(key);
                    Map<String, Object> value = entry.getValue();
                    String result = (String) value.get("success");
                    if ("false".equals(result)) {
                        String message = (String) value.get("message");
                        List<Long> ids = new ArrayList<>(1);
                        ids.addAll(adjustIds);
                        setError(message, ids, errorMap, checkData);
                        continue;
                    } else if ("true".equals(result)) {
                        adjustIds.stream().filter(id -> !errorMap.containsKey(id)).forEach(successIds::add);
                    }
                }
            }
        } catch (Exception ex) {
            // On failure, every suggestion of every entry sent for change gets the exception text.
            log.error("释放生产工单变更报错：", ex);
            String error = ex.getMessage();
            List<Long> ids = new ArrayList<>(orderEntryIdAndChangeInfo.size());
            for (Long orderEntryId : orderEntryIdAndChangeInfo.keySet()) {
                ids.addAll(entryIdAdjustIdorderMap.get(orderEntryId));
            }
            setError(error, ids, errorMap, checkData);
        }
        // Saving persists the release flag, dealer and date set by verifyReleaseDatas for
        // successful suggestions only; failed ones keep their stored state.
        List<DynamicObject> adjustSuggests = new ArrayList<>(successIds.size());
        for (Long successId : successIds) {
            adjustSuggests.add(checkData.get(successId));
        }
        SaveServiceHelper.save(adjustSuggests.toArray(new DynamicObject[adjustSuggests.size()]));
        // Every registered id leaves checkData and releaseIds, whether it succeeded or not, so
        // later steps neither push it nor overwrite its message. releaseIds.remove gets a Long, so
        // List.remove(Object) runs and removes by value, not by index.
        for (Set<Long> adjustIds : entryIdAdjustIdorderMap.values()) {
            for (Long adjustId : adjustIds) {
                checkData.remove(adjustId);
                releaseIds.remove(adjustId);
            }
        }
    }

    /**
     * @param edcMap       调整建议对应数据
     * @param releaseIds   本次释放的数据
     * @param errorMap     错误信息映射
     * @Description 检查是否已经释放了
     */
    private Map<Long, DynamicObject> verifyReleaseDatas(Map<Long, DynamicObject> edcMap, List<Long> releaseIds,
                                                        Map<Long, String> errorMap) {
        // Result is keyed by the loaded "id" field, the same key genEdcMap uses.
        Map<Long, DynamicObject> result = Maps.newHashMapWithExpectedSize(edcMap.size());
        for (Map.Entry<Long, DynamicObject> edcEntry : edcMap.entrySet()) {
            Long key = edcEntry.getKey();
            DynamicObject edc = edcEntry.getValue();
            // Already flagged suggestions get an error and are left out of both the result and
            // releaseIds.
            if (edc.getBoolean("releasestatus")) {
                errorMap.put(key, ResManager.loadKDString("数据已经释放，不可再重复释放操作。", "AdjustSuggestServiceImpl_2", "mmc-mrp-mservice"));
                continue;
            }
            Date currentTime = new Date();
            // These stamps live in memory only; they are written to the database only by the saves
            // that follow a successful release.
            edc.set("releasestatus", Boolean.TRUE);
            edc.set("dealer", RequestContext.get().getCurrUserId());
            edc.set("dealdate", currentTime);
            result.put(edc.getLong("id"), edc);
            releaseIds.add(edc.getLong("id"));
        }
        return result;
    }

    /**
     * @param adjustSuggestRel 调整建议对应关系
     * @param errorMap         错误信息映射
     * @Description 根据匹配关系下推
     */
    private void pushDatas(Map<Long, DynamicObject> checkData, DynamicObject adjustSuggestRel,
                           Map<Long, String> errorMap, List<Long> successIds, List<Long> releaseIds) {
        // 调整建议id 与 来源单据id的映射
        Map<Long, Long> asSrcRelMap = Maps.newHashMapWithExpectedSize(checkData.size());
        Map<Long, List<Long>> srcRelAsMap = Maps.newHashMapWithExpectedSize(checkData.size());
        Map<String, List<Long>> srcOrderIdMap = Maps.newHashMapWithExpectedSize(10);
        Map<String, List<Long>> asOrderIdMap = Maps.newHashMapWithExpectedSize(10);
        Map<String, String> srcPushTarMap = Maps.newHashMapWithExpectedSize(10);
        Map<String, Map<String, String>> asTochangeMap = Maps.newHashMapWithExpectedSize(10);
        // Fills bill type to change bill and field mappings from the configuration, then groups
        // the suggestions by bill type id and by source bill id.
        dealAdjustSuggestRel(adjustSuggestRel, srcPushTarMap, asTochangeMap);
        dealAdjustSuggest(checkData, srcOrderIdMap, asSrcRelMap, srcRelAsMap, asOrderIdMap);
        IDropDataCtrlService dropDataCtrlService = null;
        // The plugin is null when the configuration has none or instantiation fails; every
        // remaining suggestion then gets the configuration error and nothing is pushed.
        dropDataCtrlService = getDropDataCtrlPlugin(adjustSuggestRel.getDynamicObject("releaseplugin"));
        if (dropDataCtrlService == null) {
            String error = ResManager.loadKDString("请设置调整建议释放配置释放插件。", "AdjustSuggestServiceImpl_9", "mmc-mrp-mservice");
            setError(error, releaseIds, errorMap, checkData);
            return;
        }
        // One push per supply bill type. A failed group only marks its own suggestions, but an
        // exception ends the loop and reaches releaseData's catch.
        for (Map.Entry<String, List<Long>> srcOrderIdEntry : srcOrderIdMap.entrySet()) {
            String key = srcOrderIdEntry.getKey();
            List<Long> asOrderIds = asOrderIdMap.get(key);
            dealData(srcOrderIdEntry, srcPushTarMap, errorMap, srcRelAsMap, checkData, asTochangeMap, successIds, asOrderIds, dropDataCtrlService);
        }
    }

    /**
     * Pushes every source order of one bill type to its change bill, clones one change bill per
     * suggestion, fills it and saves, then writes results back. asOrderIds lists this group's
     * suggestion ids and is the scope of group-wide errors.
     */
    private void dealData(Map.Entry<String, List<Long>> srcOrderIdEntry, Map<String, String> srcPushTarMap,
                          Map<Long, String> errorMap, Map<Long, List<Long>> srcRelAsMap,
                          Map<Long, DynamicObject> checkData, Map<String, Map<String, String>> asTochangeMap,
                          List<Long> successIds, List<Long> asOrderIds, IDropDataCtrlService dropDataCtrlService) {


        String ruleId = null;
        ConvertRuleElement loadRule = null;
        List<Long> orderIds = srcOrderIdEntry.getValue();
        String billtype = srcOrderIdEntry.getKey();
        String changebill = srcPushTarMap.get(billtype);
        // A bill type with no configured change bill fails the whole group.
        if (StringUtils.isBlank(changebill)) {
            String error = ResManager.loadKDString("调整建议释放配置未配置供应单据实体对应变更单实体。", "AdjustSuggestServiceImpl_4", "mmc-mrp-mservice");
            setError(error, asOrderIds, errorMap, checkData);
            return;
        }
        List<ConvertRuleElement> rules = BOTPHelper.getRules(billtype, changebill);
        if (rules == null || rules.size() == 0) {
            String error = ResManager.loadKDString("数据的供应单据实体到对应变更单未找到转换规则。", "AdjustSuggestServiceImpl_4", "mmc-mrp-mservice");
            setError(error, asOrderIds, errorMap, checkData);
            return;
        }
        // Only the first rule BOTPHelper returns is used, both for the push and for finding
        // source-link fields later.
        loadRule = rules.get(0);
        ruleId = loadRule.getId();
        List<ListSelectedRow> selectedRows = new ArrayList<>(orderIds.size());
        // orderIds can repeat a source id when several suggestions share one source order, because
        // dealAdjustSuggest adds billid once per suggestion.
        for (Long pk : orderIds) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(pk);
            selectedRows.add(row);
        }
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(billtype);
        args.setTargetEntityNumber(changebill);
        args.setRuleId(ruleId);
        args.setSelectedRows(selectedRows);
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        // For each source bill that did not fully succeed, its suggestions get the push message,
        // row info and summary. They are removed from asOrderIds so that group-wide errors below
        // skip them; successful bills carry on.
        if (result.getBillReports().size() > 0) {
            for (SourceBillReport billReport : result.getBillReports()) {
                if (billReport.isFullSuccess()) {
                    continue;
                }
                StringBuilder error = new StringBuilder();
                error.append(ResManager.loadKDString("数据的下推单据失败：", "AdjustSuggestServiceImpl_5", "mmc-mrp-mservice"));
                if (StringUtils.isNotBlank(result.getMessage())) {
                    error.append(result.getMessage()).append('。').append("\r\n");
                }
                error.append(billReport.getRowInfo());
                error.append(':');
                error.append(billReport.buildSummary()).append('。').append("\r\n");
                Object billId = billReport.getBillId();
                Long orderId = Long.valueOf(billId.toString());
                List<Long> errorOrderIds = new ArrayList<>();
                errorOrderIds.addAll(srcRelAsMap.get(orderId));
                asOrderIds.removeAll(errorOrderIds);
                setError(error.toString(), errorOrderIds, errorMap, checkData);
            }
        } else if (result.getBillReports().size() == 0) {
            StringBuilder error = new StringBuilder();
            error.append(ResManager.loadKDString("数据的下推单据失败：", "AdjustSuggestServiceImpl_5", "mmc-mrp-mservice"));
            if (StringUtils.isNotBlank(result.getMessage())) {
                error.append(result.getMessage());
            }
            String errorMessage = error.toString();
            if (errorMessage.length() > 450) {
                errorMessage = errorMessage.substring(0, 450);
            }
            setError(errorMessage, asOrderIds, errorMap, checkData);
            return;
        }

        Map<Object, DynamicObject> targetOrderMap = null;
        // Loads referenced data into the target objects, so the clones made below carry filled
        // references.
        IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] dynamicObjects, IDataEntityType dType) {
                BusinessDataServiceHelper.loadRefence(dynamicObjects, dType);
            }
        };
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(changebill);
        List<DynamicObject> targetBills = result.loadTargetDataObjects(refDataProvider, mainType);
        // Name of the change bill field that holds the source bill id under this rule; each pushed
        // bill is mapped back to its source order through it.
        String sourceLoadField = PlanOrderHelper.getSourceLoadField(loadRule);
        if (StringUtils.isBlank(sourceLoadField)) {
            String error = ResManager.loadKDString("数据的订单类型到对应变更单未找到对应原单id字段。", "AdjustSuggestServiceImpl_6", "mmc-mrp-mservice");
            setError(error, asOrderIds, errorMap, checkData);
            return;
        }
        targetOrderMap = Maps.newHashMapWithExpectedSize(targetBills.size());
        Map<Long, Long> xorderIdToAsIdMap = new HashMap<>(targetBills.size());
        List<DynamicObject> targetOrders = new ArrayList<>(targetBills.size());
        // A first pass counts one id per suggestion on each pushed bill's first source id. Bills
        // from source 500 (suggestions 11, 12) and source 600 (suggestion 13) give i = 3.
        if (targetBills != null && targetBills.size() >= 1) {
            //批量生成id
            int i = 0;
            for (DynamicObject targetBill : targetBills) {
                List<Long> sourceBillIds = PlanOrderHelper.getSourceBillId(targetBill, changebill, sourceLoadField);
                Long sourceBillId = sourceBillIds.get(0);
                List<Long> asIds = srcRelAsMap.get(sourceBillId);
                //每条调整建议对应一张变更单，生成相应数量的id
                i += asIds.size();
            }
            // The ids come in one batch, and j walks through them in the second pass, which visits
            // targetBills in the same order as the count pass; changing either loop alone would
            // misalign them.
            long[] newTargetBillIds = DB.genLongIds(mainType.getAlias(), i);
            int j = 0;
            for (DynamicObject targetBill : targetBills) {
                List<Long> sourceBillIds = PlanOrderHelper.getSourceBillId(targetBill, changebill, sourceLoadField);
                Long sourceBillId = sourceBillIds.get(0);
                List<Long> asIds = srcRelAsMap.get(sourceBillId);
                for (Long asId : asIds) {
                    // Each suggestion gets its own copy of the pushed bill with a new id.
                    // xorderIdToAsIdMap records new id to suggestion id for the write-back after
                    // saving.
                    DynamicObject newTargetBill = (DynamicObject) OrmUtils.clone(targetBill, mainType, true, true);
                    Long newTargetBillId = newTargetBillIds[j];
                    j++;
                    newTargetBill.set("id", newTargetBillId);
                    DynamicObject adjustsuggest = checkData.get(asId);
                    xorderIdToAsIdMap.put(newTargetBill.getLong("id"), asId);
                    String changetype = adjustsuggest.getString("adjustsuggest");
                    // The plugin returns field to value pairs for this adjust type and change
                    // bill. A dotted key such as "treeentryentity.planendtime" goes into an entry
                    // and trims its rows to the suggestion's lineid; a plain key is set on the
                    // header.
                    Map<String, String> changeType = dropDataCtrlService.getChangeType(changetype, changebill);
                    //找到释放建议的订单分录id
                    String lineId = adjustsuggest.getString("lineid");
                    for (Map.Entry<String, String> entry : changeType.entrySet()) {
                        String[] tagValueStr = entry.getKey().split("\\.");
                        if (tagValueStr.length >= 2) {
                            int n = 0;
                            setEntryValue(tagValueStr, n, newTargetBill, lineId, entry.getValue(), loadRule);
                        } else {
                            newTargetBill.set(entry.getKey(), entry.getValue());
                        }
                    }
                    adjustsuggest.getInt("lineno");
                    // Configured mapping from suggestion field to change bill field. A blank
                    // source value or blank target field is skipped, except that adjustcause gets
                    // a default text.
                    Map<String, String> map = asTochangeMap.get(changebill);
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        Object value = adjustsuggest.get(entry.getKey());
                        String tagValue = entry.getValue();
                        if (StringUtils.isBlank(value) || StringUtils.isBlank(tagValue)) {
                            //调整原因单独处理下
                            if ("adjustcause".equals(entry.getKey())) {
                                newTargetBill.set(entry.getValue()
                                        , ResManager.loadKDString("调整建议释放产生。", "AdjustSuggestServiceImpl_7", "mmc-mrp-mservice"));
                            }
                            continue;
                        }
                        String[] tagValueStr = tagValue.split("\\.");
                        if (tagValueStr.length >= 2) {
                            int n = 0;
                            setEntryValue(tagValueStr, n, newTargetBill, lineId, value, loadRule);
                        } else {
                            newTargetBill.set(entry.getValue(), value);
                        }
                    }
                    // Change bills of type mrp_xplanorder are flagged as system generated.
                    if ("mrp_xplanorder".equals(changebill)) {
                        newTargetBill.set("issysgen", true);
                    }
                    dealBillNo(changebill, newTargetBill);
                    targetOrderMap.put(newTargetBill.getPkValue(), newTargetBill);
                    targetOrders.add(newTargetBill);
                }
            }

        }
        OperateOption option = OperateOption.create();
        OperationResult operationResult = null;
        // One save operation covers every clone in the group, and some may save while others fail.
        operationResult = OperationServiceHelper.executeOperate("save", changebill, targetOrders.toArray(new DynamicObject[0]), option);
        //查询保存成功的变更单，回写对应的调整建议
        DynamicObject[] targetorders = BusinessDataServiceHelper.load(changebill, "id", new QFilter[]{new QFilter("id", "in", targetOrderMap.keySet())});
        List<Object> successPkIds = new ArrayList<>(targetorders.length);
        List<DynamicObject> adjustSuggests = new ArrayList<>(targetorders.length);
        for (DynamicObject targetorder : targetorders) {
            Long successPkId = targetorder.getLong("id");
            successPkIds.add(successPkId);
            Long asId = xorderIdToAsIdMap.get(successPkId);
            successIds.add(asId);
            adjustSuggests.add(checkData.get(asId));
        }
        SaveServiceHelper.save(adjustSuggests.toArray(new DynamicObject[adjustSuggests.size()]));
        // With no detailed errors, the operation message goes to every id left in asOrderIds.
        // Otherwise each error for an unsaved clone is appended to its suggestion's existing
        // message, or placed after the save-failure header.
        if (!operationResult.isSuccess()) {
            StringBuilder error = new StringBuilder();
            error.append(ResManager.loadKDString("释放下游变更单据时保存失败：", "AdjustSuggestServiceImpl_8", "mmc-mrp-mservice"));
            if (StringUtils.isNotBlank(result.getMessage())) {
                error.append(result.getMessage());
            }
            List<IOperateInfo> allErrors = operationResult.getAllErrorOrValidateInfo();
            if (allErrors == null || allErrors.size() == 0) {
                String errorStr = operationResult.getMessage();
                setError(errorStr, asOrderIds, errorMap, checkData);
            } else {
                for (IOperateInfo info : allErrors) {
                    Object pkValue = info.getPkValue();
                    if (successPkIds.contains(pkValue)) {
                        continue;
                    }
                    Long asId = xorderIdToAsIdMap.get(pkValue);
                    StringBuilder infoerror = new StringBuilder();
                    String errorMessage = errorMap.get(asId);
                    if (StringUtils.isNotBlank(errorMessage)) {
                        errorMap.put(asId, infoerror.append(errorMessage)
                                .append(info.getMessage()).append("\n\r").toString());
                    } else {
                        errorMap.put(asId, infoerror.append(error).append(info.getMessage()).append("\n\r")
                                .toString());
                    }
                }

            }
        }
    }


    /**
     * @param tagValueStr 指向字段路径
     * @param n           指向字段路径父级路径位置
     * @param lineId      父级字段值
     * @param value       目标值
     * @Description 按字段路径赋值，分录只保留与lineId对应的行
     */
    private void setEntryValue(String[] tagValueStr, int n, DynamicObject target, String lineId, Object value, ConvertRuleElement rule) {
        // Walks the dotted path one segment per call and stops once n passes the last segment.
        if (n > tagValueStr.length - 1 || tagValueStr[n] == null) {
            // 路径已结束
            return;
        }
        String key = tagValueStr[n];
        // For an entry collection, the rule gives the row field that links to the source entry.
        // Rows whose link value differs from lineId are removed, and matching rows recurse with
        // the next segment. With path "treeentryentity.planendtime", only the row linked to lineId
        // remains and gets planendtime.
        if (target.get(key) instanceof DynamicObjectCollection) {
            DynamicObjectCollection newTargetBillEntrys = target.getDynamicObjectCollection(key);
            String sourceLoadField = PlanOrderHelper.getSourceLoadField(rule, key);
            // The field name is cut from the first occurrence of the literal text "key" (or kept
            // whole when absent), then the "<segment>." prefix is stripped. A link field "e.f"
            // under segment "e" becomes "f".
            int index = sourceLoadField.indexOf("key");
            if (-1 == index) index = 0;
            String result = sourceLoadField.substring(index);
            result = result.replace(key + ".", "");
            Iterator<DynamicObject> iterator = newTargetBillEntrys.iterator();
            while (iterator.hasNext()) {
                DynamicObject data = iterator.next();
                String entryId = data.getString(result);
                if (!lineId.equals(entryId)) {
                    iterator.remove();
                    continue;
                }
                ++n;
                setEntryValue(tagValueStr, n, data, lineId, value, rule);
            }
        } else {
            // A segment that is not a collection is set directly, which ends the walk even if
            // further segments remain.
            target.set(key, value);
        }

    }

    /**
     * @Description 处理编码
     */
    private void dealBillNo(String changebill, DynamicObject targetBill) {
        // Without a main org field, billno becomes the first 30 of the 36 characters of a random
        // UUID string.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(changebill);
        String mainOrg = dataEntityType.getMainOrg();
        if (StringUtils.isBlank(mainOrg)) {
            targetBill.set("billno", UUID.randomUUID().toString().substring(0, 30));
            return;
        }
        // The org id is read with getDataId and becomes 0 when the org value cannot be read. A
        // random UUID number is used only when no coding rule exists for this bill and org and
        // billno is blank; otherwise billno keeps its current value.
        String mainOrgId = getDataId(targetBill.get(mainOrg), 0L).toString();
        boolean exist = CodeRuleServiceHelper.isExist(changebill, targetBill, mainOrgId);
        if (!exist && StringUtils.isBlank(targetBill.getString("billno")))
            targetBill.set("billno", UUID.randomUUID().toString().substring(0, 30));
        return;
    }

    /**
     * 类型安全可空 Object->long
     *
     * @param src      源对象
     * @param defalult 默认值
     */
    public static Long getDataId(Object src, Long defalult) {
        // Converts to Long: a Long is returned as is, a DynamicObject gives its primary key when
        // that is a Long, and a String is parsed with Long.valueOf ("123" gives 123; non-numeric
        // text throws NumberFormatException). Null or any other type gives the default.
        if (src == null) return defalult;
        if (src instanceof Long) return (Long) src;
        if (src instanceof DynamicObject) {
            DynamicObject result = (DynamicObject) src;
            Object pkValue = result.getPkValue();
            if (pkValue instanceof Long)
                return (Long) pkValue;
            else
                return defalult;
        }
        if (src instanceof String) return Long.valueOf(src.toString());
        return defalult;

    }

    /**
     * Each id must be in checkData and have a bill type, or a NullPointerException follows. The
     * message is capped at 450 characters before the bill type name and billno prefix is added, so
     * the stored text can be longer. put replaces any earlier message for the same id.
     */
    private void setError(String error, List<Long> orderIds, Map<Long, String> errorMap, Map<Long, DynamicObject> checkData) {
        for (Long orderId : orderIds) {
            if (error.length() > 450) {
                error = error.substring(0, 450);
            }
            DynamicObject data = checkData.get(orderId);
            String name = data.getDynamicObject("billtype").getLocaleString("name").getLocaleValue();
            String billno = data.getString("billno");
            StringBuilder builder = new StringBuilder();
            builder.append(String.format(ResManager.loadKDString("供应单据实体【%1$s】单据编号【%2$s】", "AdjustSuggestServiceImpl_11", "mmc-mrp-mservice"), name, billno));
            builder.append(error);
            errorMap.put(orderId, builder.toString());
        }

    }

    /**
     * Each configuration row maps bill type id to change bill id; a later row with the same bill
     * type replaces the earlier one. Sub-rows merge field mappings per change bill across rows,
     * and a repeated suggestion field keeps the last target.
     */
    private void dealAdjustSuggestRel(DynamicObject adjustSuggestRel, Map<String, String> srcPushTarMap, Map<String, Map<String, String>> asToChaneMap) {
        //一个单据类型可以对应一个变更单据实体
        DynamicObjectCollection entryentity = adjustSuggestRel.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryentity) {
            String billtype = entry.getDynamicObject("billtype").getString("id");
            String changebill = entry.getDynamicObject("changebill").getString("id");
            srcPushTarMap.put(billtype, changebill);
            DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
            for (DynamicObject subentry : subentryentity) {
                Map<String, String> map = asToChaneMap.get(changebill);
                if (map == null) {
                    map = Maps.newHashMapWithExpectedSize(2);
                }
                map.put(subentry.getString("adjustsugfieldsign"), subentry.getString("changebillfieldsign"));
                asToChaneMap.put(changebill, map);
            }
        }
    }

    /**
     * Suggestions 11 and 12 on source order 500 of bill type X give: X mapped to source ids [500,
     * 500], X mapped to suggestion ids [11, 12], and source 500 mapped to [11, 12].
     */
    private void dealAdjustSuggest(Map<Long, DynamicObject> checkData, Map<String, List<Long>> srcOrderIdMap,
                                   Map<Long, Long> asSrcRelMap, Map<Long, List<Long>> srcRelAsMap,
                                   Map<String, List<Long>> asOrderIdMap) {
        for (DynamicObject data : checkData.values()) {
            String billtype = data.getDynamicObject("billtype").getString("id");
            Long id = data.getLong("id");
            Long billId = data.getLong("billid");
            List<Long> srcOrderIds = srcOrderIdMap.computeIfAbsent(billtype, k -> {
                return new ArrayList<>();
            });
            List<Long> ids = srcRelAsMap.computeIfAbsent(billId, k -> {
                return new ArrayList<>();
            });
            ids.add(id);
            List<Long> asIds = asOrderIdMap.computeIfAbsent(billtype, k -> {
                return new ArrayList<>();
            });
            asIds.add(id);
            srcOrderIds.add(billId);
            asSrcRelMap.put(id, billId);
        }
    }

    /**
     * Only configurations with enable "1" are loaded and the first returned one is used; null when
     * none exists, which releaseData reports as a missing configuration.
     */
    private DynamicObject getAdjustSuggestRel() {
        DynamicObject adjustSuggestRel = null;
        DynamicObject[] adjustSuggestRels = BusinessDataServiceHelper.load("msplan_adjustsuggest_rel"
                , getSelectAdjustsuggestRelFields(), new QFilter[]{new QFilter("enable", "=", "1")});
        if (adjustSuggestRels != null && adjustSuggestRels.length > 0) {
            adjustSuggestRel = adjustSuggestRels[0];
        }
        return adjustSuggestRel;
    }

    /**
     * Comma-separated select list covering the header, both entry levels and the fields read by
     * dealAdjustSuggestRel and pushDatas.
     */
    private String getSelectAdjustsuggestRelFields() {
        StringBuilder fields = new StringBuilder();
        fields.append("id").append(',');
        fields.append("enable").append(',');
        fields.append("releaseplugin").append(',');
        fields.append("entryentity").append(',');
        fields.append("subentryentity").append(',');
        fields.append("entryentity")
                .append('.').append("billtype").append(',');
        fields.append("entryentity")
                .append('.').append("changebill").append(',');
        fields.append("subentryentity")
                .append('.').append("adjustsugfieldsign").append(',');
        fields.append("subentryentity")
                .append('.').append("changebillfieldsign");
        return fields.toString();
    }

    /**
     * Builds the plugin through its no-arg constructor from the class name in "algoimpletcalss".
     * The listed exceptions, including a missing name, are logged and give null. A class that does
     * not implement IDropDataCtrlService throws ClassCastException, which is not caught here and
     * reaches releaseData's catch.
     */
    private IDropDataCtrlService getDropDataCtrlPlugin(DynamicObject dynamicObject) {

        IDropDataCtrlService dropDataCtrlService = null;
        try{
            if (dynamicObject != null) {
                String algoimpletcalss = dynamicObject.getString("algoimpletcalss");
                dropDataCtrlService = (IDropDataCtrlService) Class.forName(algoimpletcalss).newInstance();
            }
        }catch(IllegalAccessException | ClassNotFoundException | InstantiationException |
                NullPointerException exp){
            log.error(exp.getMessage(), exp);
        }

        return  dropDataCtrlService;
    }

    /**
     * Keyed by the "id" field; if two objects share an id, the later one wins.
     */
    private Map<Long, DynamicObject> genEdcMap(DynamicObject[] edcs) {
        Map<Long, DynamicObject> edcMap = new HashMap<>(edcs.length);
        for (DynamicObject dyn : edcs) {
            edcMap.put(dyn.getLong("id"), dyn);
        }
        return edcMap;
    }

}
