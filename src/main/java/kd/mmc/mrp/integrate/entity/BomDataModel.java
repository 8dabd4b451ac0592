/*
 * Builds the BOM structure table for one MRP run and fills it back in from the run cache. The main
 * constructor loads the resource register record for resRegId, or treats an id of 0 as a fake
 * model with no record. It then lays out the table's column index and not-null column types, and
 * registers the model with the environment. restoreBOM later fills an empty table once from
 * MRPCacheManager: column positions first, then rows, replace groups and required materials.
 * compareBomVersionPriority ranks two BOM versions by their effective window at a given time,
 * reading their dates through the CacheDatas service.
 */
package kd.mmc.mrp.integrate.entity;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.common.util.SerializableUtils;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4BOM;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.wrapper.FieldMapping;

public class BomDataModel extends ResDataModel {

    private static Log logger = LogFactory.getLog(BomDataModel.class);

    /**
     * Copied from the environment by the main constructor and carried in events and log messages;
     * stays null with the single-argument constructor.
     */
    private String mrpContextId;

    private long resRegId;

    /**
     * The mrp_resourceregister_cf record behind this model; stays null for fake models.
     */
    private DynamicObject bomModel;

    private BOMStructDataTable bomDatas;

    /**
     * Field mappings whose target names become index columns of the table; may be null.
     */
    private List<FieldMapping> r2b = null;

    /**
     * Built from bomModel. Its iteration order fixes the first column positions in initTableCols.
     * Null for fake models.
     */
    private Set<String> bomFields;

    /**
     * True when the model was built with resRegId 0, so no register record is loaded and no model
     * fields are laid out.
     */
    private boolean isFake;

    /**
     * Skips init and the table layout, so getModel, getTable and getFields all return null for a
     * model built this way.
     */
    public BomDataModel(CalEnv env) {
        super(env);
    }

    /**
     * The order matters: init must run before initTableCols because the layout iterates bomFields.
     * Registration comes last so the service is already fully laid out.
     */
    public BomDataModel(long resRegId, List<FieldMapping> r2b, CalEnv env) {
        super(env);
        this.resRegId = resRegId;
        this.isFake = resRegId == 0;
        this.r2b = r2b;
        this.mrpContextId = env.getMRPContextId();
        this.init();
        this.initTableCols();
        // Registers this instance with the environment under BomDataModel.class.
        env.addService(BomDataModel.class, this);
    }

    private void init() {
        if (!isFake) {
            this.bomModel = BusinessDataServiceHelper.loadSingle(Long.valueOf(resRegId), "mrp_resourceregister_cf");
            this.bomFields = buildFields(bomModel);
        }
    }

    @Override
    public MRPEvent getEvent() {
        // Creates a new event on each call, tagged with this run's context id.
        MRPEvent event = new MRPDataFetchEvent4BOM();
        event.setMrpContextId(mrpContextId);
        return event;
    }

    public boolean isFake() {
        return isFake;
    }

    @Override
    public String getCacheKey() {
        // Constant key, the same for every instance.
        return "BOM_MODELS";
    }

    @Override
    public DynamicObject getModel() {
        return this.bomModel;
    }

    @Override
    public BOMStructDataTable getTable() {
        return this.bomDatas;
    }

    @Override
    public Set<String> getFields() {
        return bomFields;
    }

    /**
     * 初始化BOM表结构
     */
    private void initTableCols() {
        // indexCols collects every mapped target plus the fixed key columns. llcCols holds only
        // the mapped targets whose source is not the requirement material field.
        Set<String> indexCols = new HashSet<>();
        Set<String> llcCols = new HashSet<>();
        if (r2b != null) {
            for (FieldMapping r : r2b) {
                indexCols.add(r.getTo());
                // Example: a mapping from the material field to column X puts X in indexCols only,
                // while a mapping from any other field puts its target in both sets.
                if (!r.getFrom().equalsIgnoreCase(DefaultField.RequireField.MATERIAL.getName())) {
                    llcCols.add(r.getTo());
                }
            }
        }
        // These four key columns are indexed whatever r2b holds. The set drops any duplicate that
        // r2b already supplied.
        indexCols.add(DefaultField.BOMField.BOMID.getName());
        indexCols.add(DefaultField.BOMField.MATERIAL.getName());
        indexCols.add(DefaultField.BOMField.CHILDMATERIAL.getName());
        indexCols.add(DefaultField.BOMField.ENTRYID.getName());
        this.bomDatas = new BOMStructDataTable(env, indexCols, llcCols);
        if (!this.isFake) {
            // Model fields take positions 0, 1, 2 and so on in set order, keyed in upper case.
            // Three fields give positions 0 to 2.
            Iterator<String> its = bomFields.iterator();
            int index = 0;
            while (its.hasNext()) {
                this.bomDatas.getColIdx().put(its.next().toUpperCase(), index++);
            }

        }

        // 追加MRP必备字段
        int size = bomDatas.getColIdx().size();
        // 模型编码隐藏字段列
        this.bomDatas.getColIdx().put(DefaultField.CommonField.__MODEL_NUMBER__.name(), size++);
        // size starts at the current column count, so the hidden columns are appended after the
        // model fields. With three model fields, __MODEL_NUMBER__ gets 3 and __MODEL_ID__ gets 4.
        this.bomDatas.getColIdx().put(DefaultField.CommonField.__MODEL_ID__.name(), size++);

        // 追加指标key隐藏字段列
        this.bomDatas.getColIdx().put(DefaultField.BOMField.__METRICS_KEY__.name(), size++);
        this.bomDatas.getColIdx().put(DefaultField.BOMField.__BILL_ENTITY__.getName(), size++);

        this.bomDatas.getColIdx().put(DefaultField.BOMField.__SUPER_BOMID__.getName(), size++);

        //损耗率
        if (!bomDatas.getColIdx().containsKey(DefaultField.BOMField.WASTAGERATE.getName())) {
            // Each guarded column gets a slot only if the model fields did not already supply it.
            // size advances only when a slot is added, so positions stay contiguous.
            this.bomDatas.getColIdx().put(DefaultField.BOMField.WASTAGERATE.getName(), size++);
        }
        //损耗率公式
        if (!bomDatas.getColIdx().containsKey(DefaultField.BOMField.WASTAGERATEFORMULA.getName())) {
            this.bomDatas.getColIdx().put(DefaultField.BOMField.WASTAGERATEFORMULA.getName(), size++);
        }
        // 控制策略
        if (!bomDatas.getColIdx().containsKey(DefaultField.BOMField.CTRLSTRATEGY.getName())) {
            this.bomDatas.getColIdx().put(DefaultField.BOMField.CTRLSTRATEGY.getName(), size++);
        }
        // 带入展开
        if (!bomDatas.getColIdx().containsKey(DefaultField.BOMField.ISPASSREQ.getName())) {
            this.bomDatas.getColIdx().put(DefaultField.BOMField.ISPASSREQ.getName(), size++);
        }
        // 断层选项
        if (!bomDatas.getColIdx().containsKey(DefaultField.BOMField.ISJUMP.getName())) {
            this.bomDatas.getColIdx().put(DefaultField.BOMField.ISJUMP.getName(), size++);
        }
        // 齐套维度
        if (!bomDatas.getColIdx().containsKey(DefaultField.BOMField.COPTYPE.getName())) {
            this.bomDatas.getColIdx().put(DefaultField.BOMField.COPTYPE.getName(), size++);
        }
        // 齐套工序
        if (!bomDatas.getColIdx().containsKey(DefaultField.BOMField.COPOPERATION.getName())) {
            this.bomDatas.getColIdx().put(DefaultField.BOMField.COPOPERATION.getName(), size++);
        }
        // 考虑齐套数据
        if (!bomDatas.getColIdx().containsKey(DefaultField.BOMField.ISCOPDATA.getName())) {
            this.bomDatas.getColIdx().put(DefaultField.BOMField.ISCOPDATA.getName(), size++);
        }
        if (!bomDatas.getColIdx().containsKey(DefaultField.BOMField.ENTRYMATERIALFLEXPROP.getName())) {
            this.bomDatas.getColIdx().put(DefaultField.BOMField.ENTRYMATERIALFLEXPROP.getName(), size++);
        }
        if (!bomDatas.getColIdx().containsKey(DefaultField.BOMField.REMARK.getName())) {
            this.bomDatas.getColIdx().put(DefaultField.BOMField.REMARK.getName(), size++);
        }
        if (!bomDatas.getColIdx().containsKey(DefaultField.BOMField.MATERIALFLEXPROPS.getName())) {
            this.bomDatas.getColIdx().put(DefaultField.BOMField.MATERIALFLEXPROPS.getName(), size++);
        }
        if (!bomDatas.getColIdx().containsKey(DefaultField.BOMField.ISSUPERBOM.getName())) {
            this.bomDatas.getColIdx().put(DefaultField.BOMField.ISSUPERBOM.getName(), size++);
        }
        if (!bomDatas.getColIdx().containsKey(DefaultField.BOMField.PURPOSE.getName())) {
            this.bomDatas.getColIdx().put(DefaultField.BOMField.PURPOSE.getName(), size++);
        }

        // Records which columns the table declares as not nullable and their Java types: Long for
        // ids and units, BigDecimal for quantities, String for codes.
        this.bomDatas.getNotNullableColMap().put(DefaultField.BOMField.MATERIAL.getName(), Long.class);
        this.bomDatas.getNotNullableColMap().put(DefaultField.BOMField.PRODUCTORGUNIT.getName(), Long.class);
        this.bomDatas.getNotNullableColMap().put(DefaultField.BOMField.CHILDMATERIAL.getName(), Long.class);
        this.bomDatas.getNotNullableColMap().put(DefaultField.BOMField.CHILDQTY.getName(), BigDecimal.class);
        this.bomDatas.getNotNullableColMap().put(DefaultField.BOMField.CHILDUNIT.getName(), Long.class);
        this.bomDatas.getNotNullableColMap().put(DefaultField.BOMField.BOMNUMBER.getName(), String.class);
        this.bomDatas.getNotNullableColMap().put(DefaultField.BOMField.BOMID.getName(), Long.class);
        this.bomDatas.getNotNullableColMap().put(DefaultField.BOMField.ENTRYID.getName(), Long.class);
        this.bomDatas.getNotNullableColMap().put(DefaultField.BOMField.CHILDTYPE.getName(), String.class);
        this.bomDatas.getNotNullableColMap().put(DefaultField.BOMField.CHILDAMTTYPE.getName(), String.class);
        this.bomDatas.getNotNullableColMap().put(DefaultField.BOMField.CHILDNUMERATOR.getName(), BigDecimal.class);
        this.bomDatas.getNotNullableColMap().put(DefaultField.BOMField.CHILDDENOMINATOR.getName(), BigDecimal.class);
        this.bomDatas.getNotNullableColMap().put(DefaultField.BOMField.CTRLSTRATEGY.getName(), String.class);
    }

    public List<FieldMapping> getR2b() {
        return r2b;
    }

    /**
     * Delegates to initMaterialPlanInfos for the material planning information.
     */
    public void loadBOMMaterialExtProps() {
        this.getTable();
        this.initMaterialPlanInfos();
    }

    /**
     * Set only after a restore that found a cached column index, so a call that found none can be
     * retried later.
     */
    private boolean isBOMInitialized = false;

    /**
     * 从缓存中恢复BOM数据
     */
    public void restoreBOM() {
        if (isBOMInitialized) return;
        // Restores only when the table exists and has no source rows yet, so rows already loaded
        // are never replaced.
        if (bomDatas != null && bomDatas.getSrcDatas().getDatas().isEmpty()) {
            Map<String, Integer> bomTableColIdx = MRPCacheManager.getInst().getBOMTableColIdx(env);
            // An empty cached column index means there is nothing to restore. The method logs a
            // warning with the context id and leaves the flag false.
            if (bomTableColIdx.isEmpty()) {
                logger.warn(String.format("ctxid: %s, mrprunner-restoreBOM-colIdx-isNull", this.mrpContextId));
                return;
            }
            this.restoreBOM(bomTableColIdx, bomDatas);
            isBOMInitialized = true;
        }
    }

    /**
     * 从缓存中恢复BOM数据
     *
     * @param bomTableColIdx 缓存中的BOM表列索引
     * @param bomDatas       待恢复的BOM表
     */
    private void restoreBOM(Map<String, Integer> bomTableColIdx, BOMStructDataTable bomDatas) {
        // An empty column index takes the cached map as it is. Otherwise the cached positions are
        // merged in and overwrite any same-named keys, so rows read from the cache line up with
        // the columns.
        if (bomDatas.getColIdx().isEmpty()) {
            bomDatas.setColIdx(bomTableColIdx);
        } else {
            bomDatas.getColIdx().putAll(bomTableColIdx);
        }
        restoreBOM(this.env, bomDatas);
    }

    /**
     * 从缓存中恢复BOM的数据
     *
     * @param env      计算环境
     * @param bomDatas 待恢复的BOM表
     */
    private static void restoreBOM(CalEnv env, BOMStructDataTable bomDatas) {
        // Cached rows are in the cached column order, which is why the caller sets the column
        // index before this runs.
        List<Object[]> datas = MRPCacheManager.getInst().getBOMTableSrcData(env);
        bomDatas.restoreDatas(datas);

        // The replace structures are cached as a JSON object that maps each key to a serialized
        // ReplaceStruct string. Each value is turned back into an object through
        // SerializableUtils.
        String replaceCache = MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getReplaceStructTable(env.getMRPContextId()));
        if (StringUtils.isNotEmpty(replaceCache)) {
            Map<String, String> replaceGroupCache = JSON.parseObject(replaceCache, Map.class);

            HashMap<String, ReplaceStruct> mainMaterialGroup = null;
            // If parsing yields no map, the table keeps its existing main material group.
            if (replaceGroupCache != null) {
                mainMaterialGroup = new HashMap<>(replaceGroupCache.size());
                for (Map.Entry<String, String> entry : replaceGroupCache.entrySet()) {
                    mainMaterialGroup.put(entry.getKey(), SerializableUtils.fromSerializedString(entry.getValue(), ReplaceStruct.class));
                }
                bomDatas.setMainMaterialGroup(mainMaterialGroup);
            }
        }

        String requireMaterialCache = MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getRequireMaterialKey(env.getMRPContextId()));
        if (StringUtils.isNotEmpty(requireMaterialCache)) {
            // Required materials are cached as a JSON string array and loaded into a set, so
            // duplicate entries collapse.
            List<String> list = JSON.parseArray(requireMaterialCache, String.class);
            if (list != null) {
                bomDatas.setRequireMaterials(new HashSet<>(list));
            }
        }
    }

    /**
     * 比较版本优先级
     *
     * @param version1 第一个BOM版本ID
     * @param version2 第二个BOM版本ID
     * @param bomTime  基准时间
     * @return 两者均无效为0，仅版本1无效为1，仅版本2无效为-1，否则按生效日期倒序比较
     */
    public Integer compareBomVersionPriority(Long version1, Long version2, Long bomTime) {
        // A version is loaded only when its id is positive. A null, zero or negative id leaves it
        // null, so the defaults apply: effect date 0 and the large invalid date. Such a version
        // counts as valid for any bomTime from 0 up to that bound. bomTime must not be null,
        // because isValidVersion unboxes it.
        DynamicObject v1 = null;
        DynamicObject v2 = null;
        CacheDatas cacheDatas = this.env.getService(CacheDatas.class);

        if (version1 != null && version1 > 0) {
            v1 = cacheDatas.reloadDataById("bd_bomversion", version1, "effectdate,invaliddate");
        }
        if (version2 != null && version2 > 0) {
            v2 = cacheDatas.reloadDataById("bd_bomversion", version2, "effectdate,invaliddate");
        }
        Long valid1 = getDateTime(v1, "effectdate", 0l);
        Long invalid1 = getDateTime(v1, "invaliddate", 4611686018427387903L);
        Long valid2 = getDateTime(v2, "effectdate", 0l);
        Long invalid2 = getDateTime(v2, "invaliddate", 4611686018427387903L);

        boolean v1Valid = this.isValidVersion(valid1, invalid1, bomTime);
        boolean v2Valid = this.isValidVersion(valid2, invalid2, bomTime);
        // A negative result means version1 ranks first. Example: if both are valid with effect
        // dates 100 and 200, valid2.compareTo(valid1) is positive, so version2, the later one,
        // ranks first. If only version1 is invalid, the result is 1 and version2 ranks first.
        if (!v1Valid && !v2Valid) {
            return 0;
        } else if (!v1Valid) {
            return 1;
        } else if (!v2Valid) {
            return -1;
        } else {
            return valid2.compareTo(valid1);
        }
    }

    private boolean isValidVersion(Long valid, Long invalid, Long bomTime) {
        // Both bounds are inclusive, so a version that takes effect or expires exactly at bomTime
        // still counts as valid.
        return valid <= bomTime && invalid >= bomTime;
    }

    private Long getDateTime(DynamicObject v, String timeName, Long defaultTime) {
        // Falls back to the default when the version is null or the named date is empty. Otherwise
        // it returns the date in epoch milliseconds.
        if (v != null && v.getDate(timeName) != null) {
            return v.getDate(timeName).getTime();
        }
        return defaultTime;
    }
}
