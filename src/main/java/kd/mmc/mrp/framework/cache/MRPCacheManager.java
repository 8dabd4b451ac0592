package kd.mmc.mrp.framework.cache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.exception.ErrorCode;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.model.ArrayBasedHashMap;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.utils.MRPUtil;

public final class MRPCacheManager {
    private static final MRPCacheManager INSTANCE = new MRPCacheManager();
    private static final String cacheRegion = "mrp";
    public static MRPCacheManager getInst() {
        return INSTANCE;
    }
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("mmc_fmm_mrp_region");
    private static ConcurrentHashMap<String, MRPRedisStore> storeMap = new ConcurrentHashMap<>();
    /**
     * 获取 cache 缓存对象
     * @return
     */
    public static DistributeSessionlessCache getCache(){
        return cache;
    }

    public static MRPRedisStore getDStore(String ctxId) {
        return storeMap.computeIfAbsent(ctxId, ctx -> new MRPRedisStore(cacheRegion, ctxId));
    }

    private MRPCacheManager() {
    }

    public static void clearCache(CalEnv ctx) {
        if (MRPUtil.isByMQ()) {
            getDStore(ctx.getMRPContextId()).close();
            storeMap.remove(ctx.getMRPContextId());
        }
    }

    public void putData(CalEnv ctx, String cacheKey, String cacheValue) {
        if (MRPUtil.isByMQ()) {
            getDStore(ctx.getMRPContextId()).set(cacheKey, cacheValue);
        }
    }

    public String getData(CalEnv ctx, String cacheKey) {
        if (MRPUtil.isByMQ()) {
            MRPRedisStore ds = getDStore(ctx.getMRPContextId());
            if (ds == null) {
                throw new MRPBizException(new ErrorCode("EMPTY_CACHE_STORE", String.format("mrprunner-EMPTY_CACHE_STORE: %s", ctx.getMRPContextId())));
            }
            return (String)ds.get(cacheKey);
        }

        return null;
    }

    public void putSubData(CalEnv ctx, String cacheKey, String subCacheKey, String cacheValue) {
        if (MRPUtil.isByMQ()) {
            getDStore(ctx.getMRPContextId()).mapSet(cacheKey, subCacheKey, cacheValue);
        }
    }

    public String getSubData(CalEnv ctx, String cacheKey, String subCacheKey) {
        if (MRPUtil.isByMQ()) {
            return (String)getDStore(ctx.getMRPContextId()).mapGet(cacheKey, subCacheKey);
        }
        return null;
    }

    public Map<String, String> getSubDataMap(CalEnv ctx, String cacheKey) {
        Map<String, String> map = doGetSubDataMap(ctx, cacheKey);
        if (MRPUtil.isByMQ() && MRPUtil.isZipEnabled() && map != null) {
            Map<String, String> ret = new HashMap<>(map.size());
            for (Map.Entry<String, String> entry : map.entrySet()) {
                ret.put(entry.getKey(), entry.getValue());
            }
            return ret;
        }
        return map;
    }

    private Map<String, String> doGetSubDataMap(CalEnv ctx, String cacheKey) {
        if (MRPUtil.isByMQ()) {
            return getDStore(ctx.getMRPContextId()).mapGetAll(cacheKey);
        }
        return null;
    }

    public void putTypedData(CalEnv ctx, String cacheKey, Object cacheValue) {
        if (MRPUtil.isByMQ()) {
            getDStore(ctx.getMRPContextId()).set(cacheKey, cacheValue);
        }
    }

    public <T> T getTypedData(CalEnv ctx, String cacheKey, MRPCacheSerializer<T> cs) {
        if (MRPUtil.isByMQ()) {
            return (T)getDStore(ctx.getMRPContextId()).get(cacheKey);
        }
        return null;
    }

    /////////////////////////////////////////////////
    ///////////////硬皮函数群（存取业务Object）
    ////////////////////////////////////////////////
    /**
     * @deprecated
     */
    @Deprecated
    public void setBOMTableSrcData(CalEnv ctx, List<Object[]> list) {
        setSplitListValue(ctx, MRPRuntimeConsts.getBOMDataKey(ctx.getMRPContextId()), list, MRPUtil.getCacheSplitSize());
    }

    public void setBOMTableSrcData(CalEnv ctx, final Iterator<Object[]> iter) {
        setSplitListValue(ctx, MRPRuntimeConsts.getBOMDataKey(ctx.getMRPContextId()), iter, MRPUtil.getCacheSplitSize());
    }

    public List<Object[]> getBOMTableSrcData(CalEnv ctx) {
        return getSplitListValue(ctx, MRPRuntimeConsts.getBOMDataKey(ctx.getMRPContextId()), json -> {
            return JSON.parseObject(json, new TypeReference<List<Object[]>>() {
            });
        });
    }

    public void setBOMTableSrcDataByGroup(CalEnv ctx, BOMStructDataTable bomTbl) {
        ColumnDatas mCol = bomTbl.getCol(DefaultField.BOMField.MATERIAL.getName());
        Iterator<?> iter = mCol.iterator();
        while (iter.hasNext()) {
            Object mId = iter.next();
            List<Integer> rows = mCol.get(mId);
            setSplitListValue(ctx, MRPRuntimeConsts.getBOMDataKey(ctx.getMRPContextId()) + "\u0001" + mId,
                    new Iterator<Object[]>() {
                        Iterator<Integer> innerIter = rows.iterator();

                        @Override
                        public boolean hasNext() {
                            return innerIter.hasNext();
                        }

                        @Override
                        public Object[] next() {
                            return bomTbl.getSrcDatas().getDatas().get(innerIter.next());
                        }

                    }, MRPUtil.getCacheSplitSize());
        }
    }

    public List<Object[]> getBOMTableSrcDataByGroup(CalEnv ctx, String materialId) {
        return getSplitListValue(ctx, MRPRuntimeConsts.getBOMDataKey(ctx.getMRPContextId()) + "\u0001" + materialId, json -> {
            return JSON.parseObject(json, new TypeReference<List<Object[]>>() {
            });
        });
    }

    public void updatePlanOrders(CalEnv ctx, String materialId, List<Map<String, Object>> list, int round) {
        String cacheKey = MRPRuntimeConsts.getMaterial2PlanOrderKey(ctx.getMRPContextId(), materialId);

        String keyPrefix = cacheKey + '#';
        putTypedData(ctx, keyPrefix + round, list);
    }

    /**
     * @deprecated setPlanOrders(CalEnv ctx, String materialId, List<Map<String, Object>> list, int batchSize)
     */
    @Deprecated
    public void setPlanOrders(CalEnv ctx, String materialId, List<Map<String, Object>> list) {
        setSplitListValue(ctx, MRPRuntimeConsts.getMaterial2PlanOrderKey(ctx.getMRPContextId(), materialId), list, MRPUtil.getCacheSplitSize());
    }

    public void setPlanOrders(CalEnv ctx, String materialId, List<Map<String, Object>> list, int batchSize) {
        setSplitListValue(ctx, MRPRuntimeConsts.getMaterial2PlanOrderKey(ctx.getMRPContextId(), materialId), list, batchSize);
    }

    public void setPlanOrders3(CalEnv ctx, String materialId, List<Map<String, Object>> list, int batchSize, int round) {
        setSplitListValue(ctx, MRPRuntimeConsts.getMaterial2PlanOrderKey(ctx.getMRPContextId(), materialId), list.iterator(), batchSize, round, false);
    }

    public Map<String, Object> zipPlanOrderMap(Map<String, Object> map) {
        if (map instanceof ArrayBasedHashMap) {
            return map;
        }
        try (TraceSpan ts = Tracer.create("MRPDataResolver.wrapPo", "wrapPo")) {
            Map<String, Integer> indexes = ArrayBasedHashMap.parseHeader(map);
            map = ArrayBasedHashMap.wrap(indexes, map);
            List<?> entrys = (List<?>)map.get("entryentity");
            if (entrys != null) {
                List<Map<String, Object>> newEntrys = new ArrayList<>(entrys.size());
                for (Object e : entrys) {
                    Map<String, Object> ne = (Map<String, Object>)e;
                    Map<String, Integer> entryIndexes = ArrayBasedHashMap.parseHeader(ne);
                    ne = ArrayBasedHashMap.wrap(entryIndexes, ne);
                    newEntrys.add(ne);
                }
                map.put("entryentity", newEntrys);
            }
        }
        return map;
    }

    public Iterator<Map<String, Object>> getPlanOrders(CalEnv ctx, String materialId) {
        final String cacheKey = MRPRuntimeConsts.getMaterial2PlanOrderKey(ctx.getMRPContextId(), materialId);

        return new Iterator<Map<String, Object>>() {

            Iterator<Map<String, Object>> iter;
            int i = 0;

            @Override
            public boolean hasNext() {
                String keyPrefix = cacheKey + '#';
                if ((iter == null) || !iter.hasNext()) {

                    //如果未取到值，表明是最后一页了。
                    List<Map<String, Object>> list = getTypedData(ctx, keyPrefix + (i++), json -> {
                        if (StringUtils.isEmpty(json)) {
                            return null;
                        }
                        try (TraceSpan ts = Tracer.create("MRPDataResolver.jsonStr2PoBatch", "jsonStr2PoBatch")) {
                            return JSON.parseObject(json, new TypeReference<List<Map<String, Object>>>() {
                            });
                        }
                    });
                    if (list == null || list.isEmpty()) {
                        return false;
                    }
                    iter = list.iterator();
                }
                return iter.hasNext();
            }

            @Override
            public Map<String, Object> next() {
                Map<String, Object> next = iter.next();
                return zipPlanOrderMap(next);
            }

        };
    }

    public void clearPlanOrders(CalEnv ctx, String materialId) {
        String subKey = MRPRuntimeConsts.getMaterial2PlanOrderKey(ctx.getMRPContextId(), materialId);
        clearBatchImpl(ctx, subKey);
    }

    private void clearBatchImpl(CalEnv ctx, String subKey) {
        String round = getSubData(ctx, "mrp-batch-size-summarize", subKey);
        if (StringUtils.isEmpty(round)) {
            return;
        }
        Integer count = Integer.valueOf(round);
        String keyPrefix = subKey + '#';
        for (int i = 0; i <= count; i++) {
            getDStore(ctx.getMRPContextId()).remove(keyPrefix + i);
        }
        getDStore(ctx.getMRPContextId()).mapRemove("mrp-batch-size-summarize", subKey);
    }

    public void setReserveCache(CalEnv ctx, String materialId, List<Map<String, Object>> list) {
        setSplitListValue(ctx, MRPRuntimeConsts.getMaterialKey4Reserve(ctx.getMRPContextId(), materialId), list, MRPUtil.getCacheSplitSize());
    }

    public List<Map<String, Object>> getReserveCache(CalEnv ctx, String materialId) {
        return getSplitListValue(ctx, MRPRuntimeConsts.getMaterialKey4Reserve(ctx.getMRPContextId(), materialId), json -> {
            return JSON.parseObject(json, new TypeReference<List<Map<String, Object>>>() {
            });
        });
    }

    public void setMaterialDetails(CalEnv ctx, String materialId, List<Map<String, Object>> list) {
        setSplitListValue(ctx, MRPRuntimeConsts.getMaterialKey4Balance(ctx.getMRPContextId(), materialId), list, MRPUtil.getCacheSplitSize());
    }

    public void setMaterialDetails2(CalEnv ctx, String materialId, List<Map<String, Object>> list, int batchSize, int currentBatch) {
        setSplitListValue(ctx, MRPRuntimeConsts.getMaterialKey4Balance(ctx.getMRPContextId(), materialId), list.iterator(), batchSize, currentBatch, true);
    }

    /**
     * @deprecated
     * @param ctx
     * @param materialId
     * @return
     */
    @Deprecated
    public List<Map<String, Object>> getMaterialDetails(CalEnv ctx, String materialId) {
        return getSplitListValue(ctx, MRPRuntimeConsts.getMaterialKey4Balance(ctx.getMRPContextId(), materialId), json -> {
            return JSON.parseObject(json, new TypeReference<List<Map<String, Object>>>() {
            });
        });
    }

    public Iterator<Map<String, Object>> getMaterialDetails2(CalEnv ctx, String materialId) {
        final String cacheKey = MRPRuntimeConsts.getMaterialKey4Balance(ctx.getMRPContextId(), materialId);

        return new Iterator<Map<String, Object>>() {

            Iterator<Map<String, Object>> iter;
            int i = 0;

            @Override
            public boolean hasNext() {
                String keyPrefix = cacheKey + '#';
                if ((iter == null) || !iter.hasNext()) {

                    //如果未取到值，表明是最后一页了。
                    List<Map<String, Object>> list = getTypedData(ctx, keyPrefix + (i++), json -> {
                        if (StringUtils.isEmpty(json)) {
                            return null;
                        }
                        try (TraceSpan ts = Tracer.create("MRPDataResolver.jsonStr2DetailBatch", "jsonStr2DetailBatch")) {
                            return JSON.parseObject(json, new TypeReference<List<Map<String, Object>>>() {
                            });
                        }
                    });
                    if (list == null || list.isEmpty()) {
                        return false;
                    }
                    iter = list.iterator();
                }
                return iter.hasNext();
            }

            @Override
            public Map<String, Object> next() {
                Map<String, Object> next = iter.next();
                try (TraceSpan ts = Tracer.create("MRPDataResolver.wrapDetail", "wrapDetail")) {
                    Map<String, Integer> indexes = ArrayBasedHashMap.parseHeader(next);
                    next = ArrayBasedHashMap.wrap(indexes, next);
                }
                return next;
            }

        };
    }

    public void clearMaterialDetails(CalEnv ctx, String materialId) {
        String subKey = MRPRuntimeConsts.getMaterialKey4Balance(ctx.getMRPContextId(), materialId);
        clearBatchImpl(ctx, subKey);
    }

    public void setBOMTableColIdx(CalEnv ctx, Map<String, Integer> indexMap) {
        setBOMTableColIdx(ctx, indexMap, MRPUtil.getCacheSplitSize());
    }

    public void setBOMTableColIdx(CalEnv ctx, Map<String, Integer> indexMap, int batchSize) {
        setSplitMapValue(ctx, MRPRuntimeConsts.getBOMMetaKey(ctx.getMRPContextId()), indexMap, batchSize);
    }

    public Map<String, Integer> getBOMTableColIdx(CalEnv ctx) {
        return getSplitMapValue(ctx, MRPRuntimeConsts.getBOMMetaKey(ctx.getMRPContextId()), json -> {
            return JSON.parseObject(json, new TypeReference<Map<String, Integer>>() {
            });
        });
    }

    public void clearData(String ctxId) {

    }

    ///////////////////////////////////
    ////////utils
    //////////////////////////////////

    private void setSplitListValue(CalEnv ctx, String cacheKey, final Iterator<? extends Object> values, int batchSize) {
        setSplitListValue(ctx, cacheKey, values, batchSize, 0, true);
    }

    private void setSplitListValue(CalEnv ctx, String cacheKey, List<? extends Object> values, final int batchSize) {
        setSplitListValue(ctx, cacheKey, values.iterator(), batchSize, 0, true);
    }

    private void setSplitListValue(CalEnv ctx, String cacheKey, final Iterator<? extends Object> values,
                                   final int batchSize, int round, boolean putSummarize) {
        String keyPrefix = cacheKey + '#';
        int i = 0;
        List<Object> roundData = new ArrayList<Object>(batchSize);
        while (values.hasNext()) {
            Object value = values.next();
            roundData.add(value);
            i++;
            if (i % batchSize == 0) {
                putTypedData(ctx, keyPrefix + round, roundData);
                roundData = new ArrayList<Object>(batchSize);
                round++;
            }
        }
        if (!roundData.isEmpty()) {
            putTypedData(ctx, keyPrefix + round, roundData);
        }
        if (putSummarize) {
            putSubData(ctx, "mrp-batch-size-summarize", cacheKey, String.valueOf(round));
        }
    }

    private <T> List<T> getSplitListValue(CalEnv ctx, String cacheKey, JsonListParser<T> jsonParser) {
        String keyPrefix = cacheKey + '#';
        List<T> ret = new LinkedList<T>();
        int i = 0;
        while (true) {
            List<T> list = getTypedData(ctx, keyPrefix + i, json -> {
                if (StringUtils.isEmpty(json)) {
                    return null;
                }
                return jsonParser.parse(json);
            });
            if (list == null || list.isEmpty()) {
                break;
            }
            ret.addAll(list);
            i++;
        }
        return ret;
    }

    private void setSplitMapValue(CalEnv ctx, String cacheKey, Map<String, Integer> values,
                                  final int batchSize) {
        String keyPrefix = cacheKey + '#';
        int round = 0;
        int i = 0;
        Map<String, Integer> roundData = new HashMap<String, Integer>(batchSize);
        for (Map.Entry<String, Integer> entry : values.entrySet()) {
            roundData.put(entry.getKey(), entry.getValue());
            i++;
            if (i % batchSize == 0) {
                putTypedData(ctx, keyPrefix + round, roundData);
                roundData = new HashMap<String, Integer>(batchSize);
                round++;
            }
        }
        if (!roundData.isEmpty()) {
            putTypedData(ctx, keyPrefix + round, roundData);
        }
    }

    private <T> Map<String, T> getSplitMapValue(CalEnv ctx, String cacheKey, JsonMapParser<T> jsonParser) {
        String keyPrefix = cacheKey + '#';
        Map<String, T> ret = new HashMap<String, T>(1024);
        int i = 0;
        while (true) {
            Map<String, T> map = getTypedData(ctx, keyPrefix + i, json -> {
                if (StringUtils.isEmpty(json)) {
                    return null;
                }
                return jsonParser.parse(json);
            });
            if (map == null || map.isEmpty()) {
                break;
            }
            ret.putAll(map);
            i++;
        }
        return ret;
    }

    private interface JsonListParser<T> {
        List<T> parse(String s);
    }

    private interface JsonMapParser<T> {
        Map<String, T> parse(String s);
    }

    /**
     * 不做压缩，原样返回
     */
    public static String zip(String primStr) {
        return primStr;
    }

    /**
     * 不做解压，原样返回
     */
    public static String unzip(String compressedStr) {
        return compressedStr;
    }
}
