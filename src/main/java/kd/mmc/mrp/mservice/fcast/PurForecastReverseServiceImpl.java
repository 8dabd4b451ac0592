package kd.mmc.mrp.mservice.fcast;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.common.util.ForecastUtils;
import kd.mmc.mrp.mservice.api.fcast.PurForecastReverseService;

/**
 * 采购预测反向服务
 */
public class PurForecastReverseServiceImpl implements PurForecastReverseService {
    
    private static final String MRP_PUR_FCTDATA = "mrp_pur_fctdata";

    private final String algoKey = this.getClass().getSimpleName();
    
    @Override
    public Map<Long, Boolean> splitStatusReverse(Map<Long, String> params) {
        Map<Long, Boolean> result = Maps.newHashMapWithExpectedSize(params.size());
        if(params.isEmpty()) {
            return result;
        }
        // 过滤非最新的数据
        QFilter qFilter = new QFilter("entryentity.id", "in", params.keySet());
        Map<Long, Set<Long>> id2Material = Maps.newHashMapWithExpectedSize(1);
        Map<String, String> idAndMaterial2Status = Maps.newHashMapWithExpectedSize(params.size());
        Map<Long, Boolean> isLatestData = Maps.newHashMapWithExpectedSize(1);
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, MRP_PUR_FCTDATA, "id, caculatelog, entryentity.id entryid, entryentity.material material", new QFilter[] {qFilter}, null)){
            while(dataSet.hasNext()) {
                Row row = dataSet.next();
                Long entryId = row.getLong("entryid");
                String caculatelog = row.getString("caculatelog");
                Long material = row.getLong("material");
                Long id = row.getLong("id");
                Boolean is_latest_data = isLatestData.get(id);
                if(is_latest_data == null) {
                    is_latest_data = ForecastUtils.isLastRunLog(caculatelog);
                    isLatestData.put(id, is_latest_data);
                }
                if(!is_latest_data) {
                    result.put(entryId, Boolean.FALSE);
                    // 若是历史数据，不进行状态变更
                    params.remove(entryId);
                    continue;
                }
                Set<Long> mids = id2Material.computeIfAbsent(id, k -> new HashSet<>(16));
                mids.add(material);
                String splitStatus = params.get(entryId);
                idAndMaterial2Status.put(String.format("%s\u0001%s", id, material), splitStatus);
            }
        }
        
        for (Map.Entry<Long, Set<Long>> entry : id2Material.entrySet()) {
            Long id = entry.getKey();
            Set<Long> mids = entry.getValue();
            this.putEntryParam(idAndMaterial2Status, params, id, mids);
        }
        // 请求时间，用于记录拆分时间
        Timestamp taday = new Timestamp(System.currentTimeMillis());
        
        String updateSql = "update t_mrp_pur_fctentry set fsplited = ?, fsplittime = ? where fentryid = ? and fpublished = '1'";
        List<Object[]> ps = Lists.newArrayListWithCapacity(params.size());
        for (Map.Entry<Long, String> entry : params.entrySet()) {
            ps.add(new Object[] {entry.getValue(), taday, entry.getKey()});
        }
        if(ps.isEmpty()) {
            return result;
        }
        int[] res = DB.executeBatch(new DBRoute("scm"), updateSql, ps);
        // 执行结果与参数顺序一致，无需校验entryid
        for (int i = 0; i < res.length; i++) {
            Object[] p = ps.get(i);
            Boolean flag = Boolean.TRUE;
            if(res[i] == 0) {
                flag = Boolean.FALSE;
            }
            result.put((Long)p[2], flag);
        }
        return result;
    }
    
    private void putEntryParam(Map<String, String> idAndMaterial2Status, Map<Long, String> params, Long id, Set<Long> mids) {
        QFilter[] qFilters = new  QFilter[2];
        qFilters[0] = new QFilter("id", "=", id);
        qFilters[1] = new QFilter("entryentity.material", "in", mids);
        String selectField = "entryentity.id entryid, entryentity.material";
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, MRP_PUR_FCTDATA, selectField, qFilters, null)){
            while(dataSet.hasNext()) {
                Row row = dataSet.next();
                Long entryId = row.getLong(0);
                Long material = row.getLong(1);
                String key = String.format("%s\u0001%s", id, material);
                String splitStatus = idAndMaterial2Status.get(key);
                // params 中已有的需排除
                if(splitStatus != null && !params.containsKey(entryId)) {
                    params.put(entryId, splitStatus);
                }
            }
        }
    }
    
}
