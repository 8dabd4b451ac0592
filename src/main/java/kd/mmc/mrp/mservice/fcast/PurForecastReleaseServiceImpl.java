/*
 * Releases purchase forecast result entries into purchase-side forecast plan bills. Entries of
 * data type B are read for the given IDs and grouped by purchasing org, with each row's
 * date-quantity JSON parsed into a map. The time buckets come from the dataset's date set and are
 * used to get a plan scheme. One head per org is then built with detail rows and sent to the pm
 * saveForecastPlanBill service. Header values such as the dataset, start date, date columns, log
 * and source ID are taken from the first row only. Subclasses can change the query fields, head
 * and detail data, and how the scheme is found.
 */
package kd.mmc.mrp.mservice.fcast;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.common.enums.DateType;
import kd.mmc.mrp.common.util.ForecastUtils;
import kd.mmc.mrp.mservice.api.fcast.PurForecastReleaseService;
import kd.mmc.mrp.utils.MRPUtil;

public class PurForecastReleaseServiceImpl implements PurForecastReleaseService {

    /**
     * The simple class name, so a subclass runs both queries under its own algo key.
     */
    private final String algoKey = this.getClass().getSimpleName();

    @SuppressWarnings("unchecked")
    @Override
    public void releaseForecast2pm(List<Object> entryIds) {
        //采购预测结果下达采购预测
        String selectField = this.getSelectField();
        QFilter qFilter = new QFilter("entryentity.id", "in", entryIds);
        // Only entries with data type B among the requested IDs are released.
        qFilter.and(new QFilter("entryentity.datatype", "=", "B"));
        // Until a row is read, the header values keep these defaults; with no rows the date column
        // list stays empty.
        boolean first = true;
        Long dataset = 0L;
        List<String> dateCols = Collections.emptyList();
        Date planstartdate = null;
        String caculatelog = "";
        String srcbillid = "";
        // 运行精度
        Long plangram = 0L;
        ObjectMapper objectMapper = SerializationUtils.getObjectMapper2();
        // 组织 数据
        Map<Long, List<Map<String, Object>>> purOrg2Data = new HashMap<>(2);
        // 组织 物料
        Map<Long, Set<Long>> purOrg2Materials = new HashMap<>(2);
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "mrp_pur_fctdata", selectField, new QFilter[] {qFilter}, null)){
            RowMeta rowMeta = dataSet.getRowMeta();
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Header values come from the first row even when that row is later skipped for
                // having no purchasing org.
                if(first) {
                    dataset = row.getLong("dataset");
                    planstartdate = row.getDate("planstartdate");
                    // The column keys parsed from dateinfo_tag decide which quantity columns every
                    // detail row gets, and in what order.
                    dateCols = SerializationUtils.fromJsonString(row.getString("dateinfo_tag"), List.class);
                    caculatelog = row.getString("caculatelog");
                    srcbillid = row.getString("id");
                    plangram = row.getLong("plangram");
                    first = false;
                }
                
                Long purorg = row.getLong("purorg");
                // Rows without a positive purchasing org are left out of every plan bill.
                if(purorg <= 0L) {
                    continue;
                }
                // 按采购组织分组
                List<Map<String, Object>>  list = purOrg2Data.computeIfAbsent(purorg, k -> new ArrayList<>(16));
                // The row map first holds the raw date_qty_tag string, which is then replaced by
                // its parsed map.
                Map<String, Object> map = rowMeta.toMap(row);
                list.add(map);
                
                // 将时间列转为Map
                String date_qty_tag = row.getString("date_qty_tag");
                Map<?, ?> date2Qty;
                try {
                    // A single unparsable row aborts the whole release with a business exception.
                    date2Qty = objectMapper.readValue(date_qty_tag, HashMap.class);
                } catch (JsonProcessingException e) {
                    throw new KDBizException(ResManager.loadKDString("采购预测时间列解析异常，请检查预测数据。", "ForecastUtils_0", "mmc-mrp-common"));
                }
                map.put("date_qty_tag", date2Qty);
                
                // The materials of each org are collected so the operator lookup can be done once
                // per org.
                Set<Long> mids = purOrg2Materials.computeIfAbsent(purorg, k -> new HashSet<>(16));
                mids.add(row.getLong("material"));
            }
        }
        
        //采购预测分几天、几周、几月
        int day = 0;
        int week = 0;
        int month = 0;
        Object setId = ForecastUtils.getDateSetId(dataset);
        // Each date-set entry row gives a period type and its count.
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "mrp_dateset", "entryentity.type type, entryentity.num num", new QFilter[] {new QFilter("id", "=", setId)}, null)){
            boolean isNull = true;
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String type = row.getString("type");
                int num = row.getInteger("num");
                // A later row of the same type overwrites the earlier count; rows with other types
                // are ignored.
                if(StringUtils.equals(type, DateType.DAY.getValue())) {
                    day = num;
                    isNull = false;
                }else if(StringUtils.equals(type, DateType.MONTH.getValue())) {
                    month = num;
                    isNull = false;
                }else if(StringUtils.equals(type, DateType.WEEK.getValue())) {
                    week = num;
                    isNull = false;
                }
            }
            // When no day, week or month row is found, 28 day periods and 75 week periods are
            // used.
            if(isNull) {
                day = 28;
                week = 75;
            }
        }
        
        // 获取预测方案 ID
        Map<String, Object> params = new HashMap<>(2);
        List<Map<String, Object>> entryentity = new ArrayList<>(4);
        params.put("entryentity", entryentity);
        // Units are added in day, week, month order and only for positive counts; the defaults
        // give two entries, D with 28 periods and W with 75, each with step 1.
        if(day > 0) {
            this.addUnitEntry(entryentity, day, "D");
        }
        if(week > 0) {
            this.addUnitEntry(entryentity, week, "W");
        }
        if(month > 0) {
            this.addUnitEntry(entryentity, month, "M");
        }
        Long planSchemeId = this.getPlanSchemeId(params,plangram);

        List<Map<String, Object>> list = new ArrayList<>(2);
        // One ID is generated per org; seq walks them in map iteration order, so each head gets a
        // distinct indexkey.
        long[] indexkeys = IDService.get().genLongIds(purOrg2Data.size());
        int seq = 0;
        for (Map.Entry<Long, List<Map<String, Object>>> entry : purOrg2Data.entrySet()) {
            Set<Long> mids = purOrg2Materials.get(entry.getKey());
            //获取物料对应的采购组
            Map<Long, Map<String,Object>> mId2Operator = (Map<Long, Map<String, Object>>)DispatchServiceHelper.invokeBizService("scmc", "pm", "PurApplyService", "getMaterialFitOperatorNew", new Object[] {entry.getKey(), mids});
            Map<String, Object> head = new HashMap<>(8);
            list.add(head);
            head.put("indexkey", indexkeys[seq++]);
            head.put("forecastplanscheme", planSchemeId);
            head.put("org", entry.getKey());
            head.put("planstartdate", planstartdate);
            List<Map<String, Object>> entryList = new ArrayList<>(entry.getValue().size());
            head.put("entryentity", entryList);
            // The hook runs after the standard head keys are set, so an override can replace them.
            this.putHeadData(head, caculatelog);
            for (Map<String, Object> data : entry.getValue()) {
                Map<String, Object> detail = new HashMap<>(8);
                entryList.add(detail);
                detail.put("material", data.get("material"));
                detail.put("supplier", data.get("supplier"));
                detail.put("unit", data.get("unit"));
                //采购组
                Map<String, Object> map = mId2Operator.get(MRPUtil.convert(data.get("material"), 0L));
                if(null != map) {
                    detail.put("operatorgroup", map.get("operatorgroup"));
                    detail.put("operator", map.get("operator"));
                }
                Map<String, BigDecimal> dateQtyMap = new HashMap<>(dateCols.size());
                Map<?, ?> date2Qty = (Map<?, ?>) data.get("date_qty_tag");
                // Every date column gets a value, and missing quantities become zero. For example,
                // columns [c1, c2] with quantities {c1: 5} give {c1: 5, c2: 0}. Keys not listed in
                // dateCols are dropped.
                for (String col : dateCols) {
                    Object qtyObj = date2Qty.get(col);
                    BigDecimal qty = BigDecimal.ZERO;
                    if(qtyObj != null) {
                        // Going through toString lets both integer and decimal JSON numbers become
                        // BigDecimal.
                        qty = new BigDecimal(qtyObj.toString());
                    }
                    dateQtyMap.put(col, qty);
                }
                detail.put("entry_date_qty", dateQtyMap);
                detail.put("srcbillentity", "mrp_pur_fctdata");
                // All detail rows share the first row's log as the source bill number and its ID
                // as the source bill ID.
                detail.put("srcbillno", caculatelog);
                detail.put("publishstatus", "A");
                detail.put("srcbillid", srcbillid);
                detail.put("srcbillentryseq", String.valueOf(data.get("seq")));//源单分录行号
                detail.put("srcbillentryid", String.valueOf(data.get("entryid")));//源单分录ID
                // The detail hook runs last, so an override sees and can replace every standard
                // detail key.
                this.putEntryDetailData(detail, data);
            }
        }
        // When no row had a positive purchasing org, no head is built and the pm service is not
        // called.
        if(!list.isEmpty()) {
              //调用下达服务
            List<Map<String, Object>> r = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "pm", "ForecastPlan", "saveForecastPlanBill", new Object[] {list});
            StringBuilder error = new StringBuilder();
            // Messages from all failed results are gathered, one per line, before a single
            // exception reports them together.
            for(Map<String, Object> result : r) {
                if(!((Boolean)result.get("issuccess"))) {
                    String message = String.valueOf(result.get("message"));
                    error.append(message).append("\r\n");
                }
            }
            if(error.length() > 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("采购端服务异常:%s", "PurForecastPlugin_4", "mmc-mrp-formplugin"), error.toString()));
            }
        }

    }
    
    /**
     * Builds one time-unit row for the scheme request, with a fixed step of 1 and n periods.
     */
    private void addUnitEntry(List<Map<String, Object>> entryentity, int n, String type) {
        Map<String, Object> map = new HashMap<>();
        map.put("timeunit", type);
        map.put("step", 1);
        map.put("periods", n);
        entryentity.add(map);
    }
    //可扩展字段
    protected String getSelectField() {
    	// The aliases here are the keys read from each row above, so an override must keep them
    	// and may only add fields.
    	return "id, plangram, caculatelog, dataset, planstartdate, dateinfo_tag, entryentity.seq seq, entryentity.id entryid, entryentity.material material, entryentity.unit unit, entryentity.date_qty_tag date_qty_tag, entryentity.supplier supplier, entryentity.purorg purorg";
    }
    
    /**
     * Hook for adding detail fields from the source row map; the default adds nothing.
     */
    protected void putEntryDetailData(Map<String, Object> detail, Map<String, Object> data) {}
    //头扩展
    protected void putHeadData(Map<String, Object> head, String caculatelog) {}
    
    /**
     * The default sends only the time-unit params to the pm service; plangram is passed so an
     * override can use it.
     */
    protected Long getPlanSchemeId(Map<String, Object> params, Long plangram) {
    	return (Long) DispatchServiceHelper.invokeBizService("scmc", "pm", "ForecastPlan", "getForecastPlanSchemeId", new Object[] {params});
    }
    
}
