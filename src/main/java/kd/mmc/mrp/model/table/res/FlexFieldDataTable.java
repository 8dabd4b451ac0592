/*
 * Filters the supply rows and BOM rows matched to a requirement by comparing the material's
 * flexible (custom) property values that are flagged as affecting planning. Property values are
 * read by flex-property id through three tiers: an in-memory LRU map, the context's Redis hash
 * "flexvalues", and finally the t_bd_flexauxpropdata table. loadFlexDatasByBOM also writes each
 * material's per-field "affects plan" flags to the Redis hash "materialExtPropSettings".
 * reloadMterialExtendPropSettings reads those flags back per material id. The shared field
 * materialExtPropSettings is overwritten by every findSupplys, findBOM and appendBOMCacheKey call,
 * so each of these loads it before using it.
 */
package kd.mmc.mrp.model.table.res;

import com.alibaba.fastjson.JSON;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.integrate.entity.BomDataModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.ResDataModelCollection;
import kd.mmc.mrp.integrate.entity.SupplyDataModel;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;

import org.apache.commons.collections.map.LRUMap;

/**
 * 物料自定义属性管理类
 */
public class FlexFieldDataTable {

    private IMRPEnvProvider ctx;
    /**
     * Settings of the material whose requirement was checked last. Null after loadFlexValues until
     * the next lookup sets it.
     */
    private Set<String> materialExtPropSettings;
    /**
     * Per-material-id cache of field names, filled by reloadMterialExtendPropSettings and cleared
     * only by loadFlexValues.
     */
    private Map<String, Set<String>> materialExtPropMap = new HashMap<>(16);

    /**
     * Parsed property maps keyed by flex-property id, holding at most 500 entries and evicting the
     * least recently used. An empty map marks an id that the store did not have.
     */
    private Map<Long, Map<?, ?>> flexValues = new LRUMap(500, 100);

    private boolean isEnabled = false;
    /**
     * 严格匹配；参数materialflexmatchtype为"1"时为宽松模式，此时BOM未匹配到自定义属性则返回全部BOM
     */
    private boolean isStrictMatch = true;

    /**
     * Strict matching is the default. Only a plan-org parameter materialflexmatchtype equal to the
     * string "1" switches to loose mode.
     */
    public FlexFieldDataTable(IMRPEnvProvider ctx, boolean isEnabled) {
        this.ctx = ctx;
        this.isEnabled = isEnabled;
        AppParam appParam = new AppParam("0MBBBZ1L5IAW", ctx.getPlanOrgId());
        Map<String, Object> mrpParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        if (mrpParam.get("materialflexmatchtype") != null) {
            if("1".equals(mrpParam.get("materialflexmatchtype"))) {
                isStrictMatch = false;
            }
        }

    }

    public Set<String> getMaterialExtPropSettings() {
        return materialExtPropSettings;
    }

    /**
     * Collects the non-zero flex ids of every requirement and supply row, with duplicates removed
     * by the set, and preloads their values. It also resets the per-material settings cache, so
     * settings are re-read from the store afterwards.
     */
    public void loadFlexValues() {
        if (!isEnabled) {
            return;
        }

        materialExtPropSettings = null;
        materialExtPropMap.clear();

        ResDataModelCollection rdmc = ctx.getService(ResDataModelCollection.class);

        RequireDataModel rm = rdmc.getRequire();
        RequirementDataTable rt = (RequirementDataTable) rm.getTable();

        SupplyDataModel sm = rdmc.getSupply();
        SupplymentDataTable st = (SupplymentDataTable) sm.getTable();

        Set<Long> flexFieldIds = new HashSet<>(rt.size() + st.size());

        for (int i = 0; i < rt.size(); i++) {
            Long mFlexId = MRPUtil.convert(rt.getValue(RequireField.MATERIALFLEXPROPS.getName(), i), 0L);
            if (0L != mFlexId) {
                flexFieldIds.add(mFlexId);
            }
        }

        for (int i = 0; i < st.size(); i++) {
            Long mFlexId = MRPUtil.convert(st.getValue(SupplyField.MATERIALFLEXPROPS.getName(), i), 0L);
            if (0L != mFlexId) {
                flexFieldIds.add(mFlexId);
            }
        }

        loadFlexValues(flexFieldIds);
    }

    /**
     * t_bd_flexauxpropdata.fvalue
     *
     * @param flexFieldIds
     */
    private void loadFlexValues(Set<Long> flexFieldIds) {
        // Three tiers in order: ids already in memory are skipped, ids found in the Redis hash are
        // parsed from JSON, and only the rest go to the database.
        if (flexFieldIds.isEmpty()) {
            return;
        }

        MRPRedisStore store = MRPCacheManager.getDStore(ctx.getMRPContextId());

        Set<String> notInMemoryIds = new HashSet<>();
        for (Long flexFieldId : flexFieldIds) {
            if (!flexValues.containsKey(flexFieldId)) {
                notInMemoryIds.add(flexFieldId.toString());
            }
        }
        if (notInMemoryIds.isEmpty()) {
            return;
        }

        Set<Long> notInCacheIds = new HashSet<>();

        Map<String, String> redisContents = store.mapMGet("flexvalues",
                notInMemoryIds.toArray(new String[0]));

        for (String flexFieldId : notInMemoryIds) {
            String json = redisContents.get(flexFieldId);
            if (StringUtils.isEmpty(json)) {
                notInCacheIds.add(Long.valueOf(flexFieldId));
                continue;
            }

            Map<?, ?> values = JSON.parseObject(json, Map.class);
            flexValues.put(Long.valueOf(flexFieldId), values);
        }

        // Builds one placeholder per uncached id, e.g. three ids give "in (?, ?, ?)". The
        // statement runs only when at least one id is left.
        StringBuilder sql = new StringBuilder(
                "select fid, fvalue from t_bd_flexauxpropdata where fid in (?");
        for (int i = 1; i < notInCacheIds.size(); i++) {
            sql.append(", ?");
        }
        sql.append(")");

        if (!notInCacheIds.isEmpty()) {
            DB.query(new DBRoute("sys"), sql.toString(), notInCacheIds.toArray(),
                    new ResultSetHandler<Map<String, String>>() {
                        @Override
                        public Map<String, String> handle(ResultSet rs) throws Exception {
                            while (rs.next()) {

                                long id = rs.getLong("fid");
                                String key = String.valueOf(id);
                                String json = rs.getString("fvalue");

                                // Database rows are put into the same map returned from the store,
                                // so the mapMSet below writes them back together with the entries
                                // that were read from it.
                                redisContents.put(key, json);

                                Map<?, ?> values = JSON.parseObject(json, Map.class);
                                flexValues.put(id, values);
                            }

                            return redisContents;
                        }
                    });
        }

        store.mapMSet("flexvalues", redisContents);
    }

    /**
     * 根据需求的自定义属性从供给的自定义属性Map集合中筛选出分配行的索引信息
     *
     * @param require
     * @param supplys
     * @return
     */
    public List<Integer> findSupplys(RowData require, List<Integer> supplys) {
        // Returns the input list unchanged when the feature is off, the material id is 0, or the
        // material has no field flagged as affecting the plan.
        MRPRedisStore store = MRPCacheManager.getDStore(ctx.getMRPContextId());
        if (!isEnabled || !loadMaterialExtendPropSettings(require, store)) {
            return supplys;
        }

        Long mFlexId = MRPUtil.convert(require.getValue(RequireField.MATERIALFLEXPROPS.getName()), 0L);

        Map<?, ?> requireExtendProps = doMapGet(mFlexId);

        List<Integer> ret = new ArrayList<>(supplys.size());

        // Example: settings {f1}, requirement props {f1:A}. A supply with {f1:A, f2:B} is kept, a
        // supply with {f1:C} is dropped, and flex id 0 gives an empty map, so null compared with A
        // drops it. Equal flex ids are kept without comparing fields.
        l1:
        for (int idx : supplys) {
            Long mSupplyFlexId = MRPUtil.convert(ctx.supplyDatas()
                    .getValue(SupplyField.MATERIALFLEXPROPS.getName(), idx), 0L);
            if (mFlexId.equals(mSupplyFlexId)) {
                ret.add(idx);
                continue;
            }

            Map<?, ?> supplyExtendProps = doMapGet(mSupplyFlexId);

            if (requireExtendProps == null && supplyExtendProps == null) {
                ret.add(idx);
                continue;
            }

            if (requireExtendProps == null || supplyExtendProps == null) {
                continue;
            }

            for (String field : materialExtPropSettings) {
                if (!equals(requireExtendProps.get(field), supplyExtendProps.get(field))) {
                    continue l1;
                }
            }

            ret.add(idx);
        }

        return ret;
    }

    /**
     * Appends the names of the flagged fields, not their values, in the set's iteration order. The
     * BOM cache key therefore varies with the material's settings.
     */
    public void appendBOMCacheKey(RowData require, StringBuilder keyBuffer) {
        MRPRedisStore store = MRPCacheManager.getDStore(ctx.getMRPContextId());

        if (!isEnabled || !loadMaterialExtendPropSettings(require, store)) {
            return;
        }

        for (String field : materialExtPropSettings) {
            keyBuffer.append(field);
        }
    }

    /**
     * 根据需求的自定义属性，筛选出相对应的BOM集合
     *
     * @param require
     * @param boms
     * @return
     */
    public List<Integer> findBOM(RowData require, List<Integer> boms) {
        // Same field-by-field matching as findSupplys, applied to the BOM rows' MATERIALFLEXPROPS
        // column.
        MRPRedisStore store = MRPCacheManager.getDStore(ctx.getMRPContextId());
        if (!isEnabled || !loadMaterialExtendPropSettings(require, store)) {
            return boms;
        }

        Long mFlexId = MRPUtil.convert(require.getValue(RequireField.MATERIALFLEXPROPS.getName()), 0L);

        Map<?, ?> requireExtendProps = doMapGet(mFlexId);

        List<Integer> ret = new ArrayList<>(boms.size());

        l1:
        for (int idx : boms) {
            Long mBomFlexId = MRPUtil.convert(ctx.bomDatas()
                    .getValue(BOMField.MATERIALFLEXPROPS.getName(), idx), 0L);
            if (mFlexId.equals(mBomFlexId)) {
                ret.add(idx);
                continue;
            }

            Map<?, ?> bomExtendProps = doMapGet(mBomFlexId);

            if (requireExtendProps == null && bomExtendProps == null) {
                ret.add(idx);
                continue;
            }

            if (requireExtendProps == null || bomExtendProps == null) {
                continue;
            }

            for (String field : materialExtPropSettings) {
                if (!equals(requireExtendProps.get(field), bomExtendProps.get(field))) {
                    continue l1;
                }
            }

            ret.add(idx);
        }

        // 宽松模式下，未匹配到BOM时返回全部BOM
        if(!isStrictMatch && ret.isEmpty() && !boms.isEmpty()) {
            return boms;
        }

        return ret;
    }

    /**
     * Id 0 yields a fresh, uncached empty map. A memory miss checks only the Redis hash, not the
     * database. Absent data is cached as an empty map, so later calls skip the store. The result
     * is never null.
     */
    public Map<?, ?> doMapGet(Long mFlexId) {
        if (0L == mFlexId) {
            return new HashMap<>();
        }

        Map<?, ?> extendProps = flexValues.get(mFlexId);
        if (extendProps == null) {
            MRPRedisStore store = MRPCacheManager.getDStore(ctx.getMRPContextId());

            String id = mFlexId.toString();
            Map<String, String> redisContents = store
                    .mapMGet("flexvalues", id);

            String json = redisContents.get(id);
            if (!StringUtils.isEmpty(json)) {
                extendProps = (Map<?, ?>) JSON.parseObject(json, Map.class);
                flexValues.put(mFlexId, extendProps);
            } else {
                extendProps = new HashMap<>();
                flexValues.put(mFlexId, extendProps);
            }
        }
        return extendProps;
    }

    /**
     * Caches settings per material id, and an empty set is cached too.
     */
    public Set<String> reloadMterialExtendPropSettings(MRPRedisStore store, String mId) {

        if (this.materialExtPropMap.get(mId) != null) {
            return this.materialExtPropMap.get(mId);
        }
        @SuppressWarnings("unchecked")
        Map<String, Boolean> fields = (Map<String, Boolean>) store.mapGet("materialExtPropSettings", mId);
        Set<String> effectPlanFields = new HashSet<>();
        if (fields != null) {
            fields.forEach((k, v) -> {
                if (v) {
                    effectPlanFields.add(k);
                }
            });
        }
        this.materialExtPropMap.put(mId, effectPlanFields);
        return effectPlanFields;
    }

    /**
     * 加载物料的自定义属性设置
     *
     * @param require
     * @param store
     * @return
     */
    private boolean loadMaterialExtendPropSettings(RowData require, MRPRedisStore store) {
        // The settings are taken for each requirement's own material, cached per material id
        // until loadFlexValues clears them. A material id of 0 returns false.
        {
            Long mId = MRPUtil.convert(require.getValue(RequireField.MATERIAL.getName()), 0L);
            if (0L == mId) {
                return false;
            }

            materialExtPropSettings = reloadMterialExtendPropSettings(store, String.valueOf(mId));
        }

        if (materialExtPropSettings != null && !materialExtPropSettings.isEmpty()) {
            return true;
        }

        return false;
    }

    /**
     * Null-safe equality: two nulls match, and exactly one null does not.
     */
    private boolean equals(Object one, Object other) {
        if (one == null && other == null)
            return true;

        if (one == null || other == null)
            return false;

        return one.equals(other);
    }

    /**
     * Preloads values for both the parent and entry flex ids of every BOM row. It then rebuilds
     * the per-material planning flags from bd_material rows that use auxiliary properties.
     */
    public void loadFlexDatasByBOM() {
        if (!isEnabled) {
            return;
        }

        ResDataModelCollection rdmc = ctx.getService(ResDataModelCollection.class);

        BomDataModel bdm = rdmc.getBom();
        BOMStructDataTable bt = (BOMStructDataTable) bdm.getTable();

        Set<Long> flexFieldIds = new HashSet<>(bt.size());

        for (int i = 0; i < bt.size(); i++) {
            Long mFlexId = MRPUtil.convert(bt.getValue(BOMField.MATERIALFLEXPROPS.getName(), i), 0L);
            if (0L != mFlexId) {
                flexFieldIds.add(mFlexId);
            }
            mFlexId = MRPUtil.convert(bt.getValue(BOMField.ENTRYMATERIALFLEXPROP.getName(), i), 0L);
            if (0L != mFlexId) {
                flexFieldIds.add(mFlexId);
            }
        }

        loadFlexValues(flexFieldIds);

        ORM orm = ORM.create();
        // The query returns one row per auxiliary-property entry, so a material's settings are
        // merged across several rows. The map is keyed by the material id as a string.
        DataSet ds = orm.queryDataSet(this.getClass().getName(), "bd_material",
                "id, number, isuseauxpty, auxptyentry.auxpty, "
                        + "auxptyentry.isaffectplan, auxptyentry.auxpty.number, auxptyentry.auxpty.flexfield, auxptyentry.auxpty.name",
                new QFilter[]{new QFilter("isuseauxpty", "=", "1")});

        MRPRedisStore store = MRPCacheManager.getDStore(ctx.getMRPContextId());
        Map<String, Map<String, Boolean>> materailExtendProps = new HashMap<>();

        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                Boolean isuseauxpty = row.getBoolean("isuseauxpty");
                if (isuseauxpty != null && isuseauxpty) {
                    String id = String.valueOf(row.getLong("id"));

                    Map<String, Boolean> settings = materailExtendProps.get(id);
                    if (settings == null) {
                        settings = new HashMap<>();
                        materailExtendProps.put(id, settings);
                    }

                    String key = row.getString("auxptyentry.auxpty.flexfield");
                    Boolean isaffectplan = row.getBoolean("auxptyentry.isaffectplan");
                    // The key is the flex field, not the property id. A null isaffectplan is
                    // stored as false.
                    settings.put(key, Boolean.TRUE.equals(isaffectplan));
                }
            }
        } finally {
            ds.close();
        }

        // The flags are written to the store here and later read by
        // reloadMterialExtendPropSettings. This must run before any settings lookup can find
        // flagged fields.
        store.mapMSet("materialExtPropSettings", materailExtendProps);
    }
}
