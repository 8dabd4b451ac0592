package kd.mmc.mrp.integrate.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.common.util.MRPORGUtil;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;
import kd.mmc.mrp.integrate.utils.SnapshotDataIntegrateUtils;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.model.enums.strategy.MaterialPlanMode;
import kd.mmc.mrp.model.table.res.AbstractResModelDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.business.inventory.InvLevel;
import kd.mpscmm.msplan.business.inventory.InvLevelEntry;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * 资源模型抽象
 * 1 实体字段注册
 * 2 数据源配置
 * 3 资源配置
 *
 */
public abstract class ResDataModel {

    private static Log logger = LogFactory.getLog(ResDataModel.class);

    private static final ORM orm = ORM.create();

    protected CalEnv env;

    public ResDataModel(CalEnv env) {
        this.env = env;
    }

    public int fetchDatas(Set<Long> resConfigIds, IMRPExecuteLogRecorder lr, IMRPEnvProvider env) {
        DynamicObjectCollection dqs = QueryServiceHelper.query("mrp_resource_dataconfig",
                "id,name,number", new QFilter[]{new QFilter("id", "in", resConfigIds)});
        return fetch(lr, env, dqs);
    }

    /**
     * 获取数据源中配置的数据
     *
     * @param lr 执行日志
     */
    public int fetchDatas(IMRPExecuteLogRecorder lr, IMRPEnvProvider env) {
        if (getModel() != null) {
            DynamicObjectCollection dataSrcs = QueryServiceHelper.query("mrp_resource_dataconfig", "id,name,number",
                    new QFilter[]{new QFilter("cgnumber.id", "=", Long.valueOf(getModel().getLong("id")))});

            return fetch(lr, env, dataSrcs);
        }
        return 0;
    }

    private int fetch(IMRPExecuteLogRecorder lr, IMRPEnvProvider env,
                      DynamicObjectCollection dataSrcs) {

        CacheDatas cacheDatas = env.getService(CacheDatas.class);

        String cacheKey = getCacheKey();
        IMRPEventManager manager = env.getService(IMRPEventManager.class);
        HashMap<String, String> resId2EventId = new HashMap<>();
        HashMap<String, String> eventId2ResId = new HashMap<>();
        HashMap<String, Integer> eventId2LogIdx = new HashMap<>();
        HashSet<String> ids = new HashSet<>();
        int subStepIdx = 0;
        boolean isRequire = this instanceof RequireDataModel;
        boolean isSupply = this instanceof SupplyDataModel;
        String json = MRPCacheManager.getInst().getData(env,
                MRPRuntimeConsts.getSelectBillSizeKey(env.getMRPContextId()));
        boolean isSelectBillPlan = (json != null) && ((Integer.parseInt(json) > 0));
        json = MRPCacheManager.getInst().getData(env,
                MRPRuntimeConsts.getSelectMaterialSizeKey(env.getMRPContextId()));
        boolean isSelectMaterialPlan = (json != null) && ((Integer.parseInt(json) > 0));
        boolean isSelectBill2SelectMaterial = cacheDatas.isSelectMaterialPlan4PlanScope();
        if (isSelectBill2SelectMaterial) {
            isSelectBillPlan = false;
            isSelectMaterialPlan = true;
        }
        for (DynamicObject dyn : dataSrcs) {
            String id = dyn.getString("id");

            ids.add(id);
            String number = dyn.getString("number");
            String name = dyn.getString("name");
            MRPEvent event = getEvent();
            event.setMrpContextId(env.getMRPContextId());
            event.setParam(MultiThreadCacheKey.KEY_MODEL_ID, id);
            event.setSubStepIdx(subStepIdx++);
            event.setRecorder(env.createLogRecorder());
            if (isRequire && isSelectBillPlan) {
                String jsonStr = MRPCacheManager.getInst().getSubData(env, "selectbills",
                        MRPRuntimeConsts.getSelectBillDataKey(env.getMRPContextId(), id));
                if (jsonStr != null) {
                    List<Object[]> list = JSON.parseArray(jsonStr, Object[].class);
                    QFilter qFilter = null;
                    for (Object[] obj : list) {
                        Long billId = MRPUtil.convert(obj[0], 0L);
                        Long billEntryId = MRPUtil.convert(obj[1], 0L);
                        String billEntryKey = MRPUtil.convert(obj[2], "");
                        QFilter billQFilter = new QFilter("id", "=", billId);
                        if (StringUtils.isNotEmpty(billEntryKey) && (billEntryId > 0)) {
                            billQFilter.and(new QFilter(billEntryKey + ".id", "=", billEntryId));
                        }
                        if (qFilter == null) {
                            qFilter = billQFilter;
                        } else {
                            qFilter.or(billQFilter);
                        }
                    }
                    if (qFilter != null) {
                        event.setParam(MultiThreadCacheKey.KEY_RES_CUSTOM_FILTER, qFilter.toSerializedString());
                        resId2EventId.put(id, event.getEventId());
                        manager.publishCalcEvent(event);
                    }
                }
            } else if (((isSupply && isSelectBillPlan) || (isSelectMaterialPlan && (isRequire || isSupply)))
                    && !"mrp_cps_runner".equals(env.getRunMode())) {
                String jsonStr = MRPCacheManager.getInst().getData(env,
                        MRPRuntimeConsts.getSelectBillMaterialKey(env.getMRPContextId()));
                if (jsonStr != null) {
                    Set<String> mIds = new HashSet<>(JSON.parseArray(jsonStr, String.class));
                    String fieldKey = isSupply ? DefaultField.SupplyField.MATERIAL.getName().toLowerCase(Locale.ENGLISH)
                            : DefaultField.RequireField.MATERIAL.getName().toLowerCase(Locale.ENGLISH);
                    QFilter qFilter = new QFilter(fieldKey, "in", mIds.isEmpty() ? Collections.singletonList(0L)
                            : MRPUtil.setStringParseLong(mIds));
                    event.setParam(MultiThreadCacheKey.KEY_RES_CUSTOM_FILTER, qFilter.toSerializedString());
                    event.setParam(MultiThreadCacheKey.KEY_IS_SELECT_MATERIAL_PLAN, isSelectMaterialPlan);
                    resId2EventId.put(id, event.getEventId());
                    manager.publishCalcEvent(event);
                }
            } else {
                resId2EventId.put(id, event.getEventId());
                manager.publishCalcEvent(event);
            }
            eventId2ResId.put(event.getEventId(), id);
            eventId2LogIdx.put(event.getEventId(), subStepIdx - 1);
            String tip = String.format(ResManager.loadKDString("获取【%1$s(%2$s)】实体字段映射数据",
                    "ResDataModel_0", "mmc-mrp-mservice", new Object[0]),
                    name == null ? "" : name, number);
            lr.createSubStepLog(subStepIdx, tip, lr.getLogIdx());
            lr.saveStepLog(false);
        }

        MRPCacheManager.getInst().putData(env, cacheKey, JSON.toJSONString(ids,
                new SerializerFeature[]{SerializerFeature.DisableCircularReferenceDetect}));

        manager.wait4Response();

        for (Map.Entry<String, Integer> entry : eventId2LogIdx.entrySet()) {
            Integer idx = entry.getValue();
            String modelId = eventId2ResId.get(entry.getKey());
            String rc = MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getQueryModelRowCountKey(modelId));
            String endTs = MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getQueryModelTimeCostKey(modelId));
            lr.updateSubStepLog(idx, "entrydetailmsg", String.format(ResManager.loadKDString("获取数据行数：%s",
                    "ResDataModel_1", "mmc-mrp-mservice", new Object[0]), rc == null ? 0 : rc));
            lr.updateSubStepLog(idx, "entryoperatmin", endTs);
            lr.updateSubStepLog(idx, "entryresult", MRPExecuteStatus.FINISHED.getAlias());
            lr.saveStepLog(false);
        }

        if (this instanceof BomDataModel) {
            mergeBOMQueryDatas(resId2EventId);
            return 0;
        }
        return cacheRefresh(resId2EventId, isRequire);
    }

    private int cacheRefresh(HashMap<String, String> resId2EventId, boolean isRequire) {
        long start = System.currentTimeMillis();
        int rowCount = 0;
        HashMap<String, ArrayList<String>> summarize = new HashMap<>();
        for (Map.Entry<String, String> it : resId2EventId.entrySet()) {
            String evtId = it.getValue();
            String modelId = it.getKey();

            String val = MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getRowCountKey(evtId, modelId));
            if (val == null || "null".equals(val)) {
                DynamicObject ds = orm.queryOne("mrp_resource_dataconfig", "id,number,name", new QFilter[]{new QFilter("id", "=", Long.valueOf(modelId))});
                throw new MRPBizException(new ErrorCode("FETCH_DATASOURCE_FAILED",
                        String.format(ResManager.loadKDString("%1$s(%2$s)数据源取数失败，无法读取取数返回行数。",
                                "ResDataModel_2", "mmc-mrp-mservice", new Object[0]), ds.getString("name"), ds.getString("number"))));
            }
            rowCount += Integer.parseInt(val);

            val = MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getSeparateKey(evtId, modelId));
            List<String> keys = JSON.parseArray(val, String.class);
            for (String materialId : keys) {
                ArrayList<String> dataKeys = summarize.get(materialId);
                if (dataKeys == null) {
                    dataKeys = new ArrayList<>(16);
                }
                dataKeys.add(MRPRuntimeConsts.getDataKey(evtId, modelId, materialId));
                summarize.put(materialId, dataKeys);
            }
        }

        String mrpContextId = env.getMRPContextId();

        if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, mrprunner-cacheRefresh-merge-datakeys-timecost: %s", mrpContextId,
                    System.currentTimeMillis() - start));
        }

        start = System.currentTimeMillis();

        for (Map.Entry<String, ArrayList<String>> it : summarize.entrySet()) {
            String materialId = it.getKey();
            ArrayList<String> list = it.getValue();
            String key = isRequire ? MRPRuntimeConsts.getMaterialKey4Require(mrpContextId, materialId) :
                    MRPRuntimeConsts.getMaterialKey4Supply(mrpContextId, materialId);
            if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(String.format("mrprunner-recycle-materials, mid: %s, size: %s", materialId, list.size()));
            }
            MRPCacheManager.getInst().putData(env, key, JSON.toJSONString(list,
                    new SerializerFeature[]{SerializerFeature.DisableCircularReferenceDetect}));
            getTable().getSrcDataKeys().add(materialId);
        }
        logger.warn(String.format("ctxid: %s, mrprunner-cacheRefresh-refresh-datakeys-timecost: %s", mrpContextId,
                System.currentTimeMillis() - start));

        return rowCount;
    }

    private void mergeBOMQueryDatas(HashMap<String, String> resId2EventId) {
        for (Map.Entry<String, String> it : resId2EventId.entrySet()) {
            String key = it.getKey();
            String value = it.getValue();

            String json = MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getSeparateKey(value, key));

            if (json == null) {

                if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                    logger.error("getDataError is null, key=" + MRPRuntimeConsts.getSeparateKey(value, key));
                }
                throw new RuntimeException("getDataError is null, key=" + MRPRuntimeConsts.getSeparateKey(value, key));
            }

            String[] metas = JSON.parseObject(json, String[].class);
            for (String meta : metas) {
                List<Object[]> datas = JSON.parseArray(MRPCacheManager.getInst().getSubData(env,
                        "bom-" + meta, MRPRuntimeConsts.getDataKey(value, key, "")), Object[].class);

                if (datas == null || datas.isEmpty()) {
                    logger.warn(String.format("ctxid: %s, mrprunner-mergeBOMQueryDatas-isEmpty,metas:%s",
                            env.getMRPContextId(), Arrays.toString(metas)));
                } else {
                    restoreTableDatas(value, key, null, datas);
                }
            }
        }
    }


    public void restoreTableDatas(String evtId, String id, String groupKey, List<Object[]> datas) {
        ResDataModelCollection resDataModel = env.getService(ResDataModelCollection.class);
        Map<String, DynamicObject[]> dataQueryCache = resDataModel.getDataQueryCache();
        AbstractResModelDataTable table = getTable();
        DynamicObject resModel = getModel();
        DynamicObject[] cache = dataQueryCache.get(id);

        if (cache == null) {
            DynamicObject dataSource = reloadDataById("mrp_resource_dataconfig", id);
            DynamicObject model = dataSource.getDynamicObject("billfieldtransfer");
            model = reloadDataById("mrp_billfieldtransfer", model.getString("id"));
            cache = new DynamicObject[]{dataSource, model};
            dataQueryCache.put(id, cache);
        }
        DynamicObject dataSource = cache[0];
        DynamicObject model = cache[1];
        DynamicObjectCollection entrys = model.getDynamicObjectCollection("entryentity");
        table.getFieldsMap().clear();
        for (DynamicObject mapping : entrys) {
            String destField = mapping.getString("destfieldflag").toUpperCase();
            ArrayList<String> labels = table.getFieldsMap().computeIfAbsent(destField, k -> new ArrayList<>());
            labels.add(destField);
        }

        List<String> metas = JSON.parseArray(MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getMetaKey(evtId, id)), String.class);

        if (metas == null) {
            String msg = String.format(ResManager.loadKDString("资源注册配置(%1$s) - 数据源配置(%2$s) - 取数列名数组（缓存）为空。",
                    "ResDataModel_3", "mmc-mrp-mservice", new Object[0]),
                    resModel.getString("name"),
                    dataSource.getString("name"));
            throw new MRPBizException(Errors.getExecuteDataQueryFailed(), msg);
        }
        StringBuilder message = new StringBuilder();
        String srcName = dataSource.getString("name");
        String dataSrcId = dataSource.getString("id");
        if (StringUtils.isEmpty(srcName)) {
            srcName = model.getDynamicObject("srcbill").getString("name");
        }
        String srcId = model.getDynamicObject("srcbill").getString("id");
        StringBuilder fill = table.fill(metas, datas, srcId, dataSrcId, srcName, model.getString("name"));
        message.append(fill);

        if (message.length() > 0) {

            String msg = String.format(ResManager.loadKDString("资源注册配置(%1$s) - 数据源配置(%2$s) - 实体字段映射(%3$s):\r\n%4$s值为空。",
                    "ResDataModel_4", "mmc-mrp-mservice", new Object[0]),
                    resModel.getString("name"),
                    dataSource.getString("name"),
                    model.getString("name"),
                    message.toString());
            logger.warn(String.format("ctxid: %s, mrprunner-restoreTableDatas-error,message:%s", env.getMRPContextId(), msg));
            writeMRPExceptionInfo(msg);
        }
    }

    public void writeMRPExceptionInfo(String msg) {
        String type = "B";
        if (getTable() instanceof RequirementDataTable) {
            type = "R";
        } else if (getTable() instanceof SupplymentDataTable) {
            type = "S";
        }

        RunLogModel runLogModel = env.getService(RunLogModel.class);
        DynamicObject mrpcalc_errorlog = BusinessDataServiceHelper.newDynamicObject("msplan_mrpcalc_errorlog");
        mrpcalc_errorlog.set("id", ID.genLongId());
        mrpcalc_errorlog.set("runlogno", runLogModel.getRunLogNumber());
        mrpcalc_errorlog.set("errorinfo_tag", msg);
        mrpcalc_errorlog.set("type", type);
        if (msg.length() > 250) {
            mrpcalc_errorlog.set("errorinfo", msg.substring(0, 250));
        } else {
            mrpcalc_errorlog.set("errorinfo", msg);
        }
        mrpcalc_errorlog.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{mrpcalc_errorlog});
    }

    protected DynamicObject reloadDataById(String entityName, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entityName);
    }

    public abstract MRPEvent getEvent();

    public abstract String getCacheKey();

    public abstract DynamicObject getModel();

    public abstract AbstractResModelDataTable getTable();

    public abstract Set<String> getFields();

    protected Set<String> buildFields(DynamicObject model) {
        Set<String> fields = new LinkedHashSet<>();
        MainEntityType mainType = MetadataServiceHelper
                .getDataEntityType(model.getDynamicObject("businessentity").getString("id"));
        String name = mainType.getName();
        Map<String, EntityType> allEntities = mainType.getAllEntities();
        Iterator<Map.Entry<String, EntityType>> iterator = allEntities.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, EntityType> entry = iterator.next();
            EntityType value = entry.getValue();
            String entryName = value.getName();
            if (name.equals(entryName)) {
                continue;
            }
            Iterator<String> iterator1 = value.getFields().keySet().iterator();
            while (iterator1.hasNext()) {
                String field = iterator1.next();
                String entryField = entryName + '.' + field;
                fields.add(entryField.toUpperCase(Locale.ENGLISH));
            }
        }

        return fields;
    }

    public static List<FieldMapping> buildModelRelation(DynamicObjectCollection relations,
                                                        Set<String> fromFields, boolean isOut) {
        String fromKey = "sourcefieldflag";
        String toKey = "destfieldflag";
        List<FieldMapping> ret = new ArrayList<>();
        StringBuilder message = new StringBuilder();

        for (DynamicObject relation : relations) {
            FieldMapping mapping = new FieldMapping();
            mapping.setFrom(relation.getString(fromKey).toUpperCase());
            mapping.setTo(relation.getString(toKey).toUpperCase());
            mapping.setConverttype(relation.getString("converttype"));
            String condition = relation.getString("calculateexc");
            if (StringUtils.isNotEmpty(condition)) {
                condition = StringEscapeUtils.unescapeJava(condition);
                relation.set("calculateexc", condition);
            }
            if (fromFields.contains(mapping.getFrom())) {
                ret.add(mapping);
            } else if (fromFields.contains(mapping.getFrom()) || isOut) {
                ret.add(mapping);
            } else {
                MRPUtil.parseFormula(mapping, condition, message);
                ret.add(mapping);
            }

            String convetType = String.valueOf(relation.get("converttype"));
            if ("4".equals(convetType) || "5".equals(convetType)) {
                MRPUtil.parseFormula(mapping, condition, message);
            }
            if ("5".equals(convetType)) {
                mapping.setFlexMetricValue(condition);
            }
            if ("1".equals(convetType) || "3".equals(convetType)) {
                mapping.setFormulaValue(relation.getString("calculateexc"));
            }
            if ("2".equals(convetType)) {
                mapping.setFormulaValue(relation.getString("calculateexc_tag"));
            }
        }
        if (message.length() > 0) {
            throw new MRPBizException(Errors.getParseRelationFailed(), message);
        }

        return ret;
    }

    String getMRPContextId() {
        return env.getMRPContextId();
    }

    Set<String> getEnabledMaterialIds() {
        MtPlanInfoModel planInfo = env.getService(MtPlanInfoModel.class);
        return planInfo.getEnabledMaterialIds();
    }

    Set<String> getEnabledMaterialPlanIds() {
        MtPlanInfoModel planInfo = env.getService(MtPlanInfoModel.class);
        return planInfo.getEnabledMaterialPlanIds();
    }

    public synchronized void initMaterialPlanInfos() {
        initMaterialPlanInfos(true, getEnabledMaterialIds());
    }

    public synchronized void initMaterialPlanInfos(boolean isGlobalInit, Set<String> enabledMaterialIds) {
        CacheDatas cacheDatas = env.getService(CacheDatas.class);
        ResDataModelCollection resDataModelCollection = env.getService(ResDataModelCollection.class);
        PlanModel planModel = env.getService(PlanModel.class);

        long start = System.currentTimeMillis();
        QFilter dataFilter = new QFilter("status", "=", "C");
        dataFilter.and(new QFilter("enable", "=", "1"));

        if (isGlobalInit && MRPCacheManager.getInst().getData(env, "IS_MP_CACHED") != null) {
            return;
        }
        if (isGlobalInit) {
            MRPCacheManager.getInst().putData(env, "IS_MP_CACHED", "1");
        }

        MRPRedisStore dstore = MRPCacheManager.getDStore(getMRPContextId());

        if (enabledMaterialIds.isEmpty()) {
            StringBuilder msg = new StringBuilder(ResManager.loadKDString("mrprunner-load-material-range, 获取有效物料（缓存）为空, ctxid: ",
                    "ResDataModel_8", "mmc-mrp-mservice", new Object[0]))
                    .append(getMRPContextId());
            throw new MRPBizException(Errors.getExecuteDataQueryFailed(), msg.toString());
        }

        Set<String> invPlanMaterials = new HashSet<>(16);
        if (isGlobalInit) {
            String value = MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getInvMaterialKey(env.getMRPContextId()));
            if (value != null) {
                invPlanMaterials.addAll(JSON.parseArray(value, String.class));
            }
        }

        Iterator<String> iter = enabledMaterialIds.iterator();
        QFilter mFilter;
        QFilter[] filters;
        String ctxId = getMRPContextId();
        Set<Long> materials = new HashSet<>(1);
        int count = 0;
        int batch = env.getCfgValue(EnvCfgItem.MRP_MATERIAL_PLANINFO_BATCH);
        MRPORGUtil orgUtil = new MRPORGUtil();
        Set<Long> requireOrgs = MRPUtil.setStringParseLong(planModel.getRequirorgs());
        String mpSelectFields = "id,number,ctrlstrategy, masterid, createorg, materialattr, leadtimetype, " +
                "fixedleadtime, changeleadtime, inspectionleadtime, preprocessingtime, postprocessingtime," +
                " changebatch, yield, plantag, wastagerate, operator, planmode, plantags, manufacturegroup," +
                " allowleadtime, allowdelayperiod, leadadvance, delaytolerance, wastagerateformula, demandmergerule," +
                " lotpolicy, batchqty, batchincrement, minlotsize, maxlotsize, separatorsymbol, intervalperiod, " +
                "partitionbase, dynamiccycle, fixedperiod, specifiedperiod, reservedtype, supplynetwork";
        //批量获取物料计划信息
        batchLoop:
        while (true) {
            count = 0;
            materials.clear();
            while (true) {
                if (iter.hasNext()) {
                    String id = iter.next();
                    ++count;
                    materials.add(Long.valueOf(id));
                    if (count != batch) {
                        continue;
                    }
                }
                if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                    logger.info(String.format("ctxid: %s, mrprunner-fetchMP-loadMP, begin-batch, materials-size: %s, " +
                            "materials: %s ", ctxId, materials.size(), materials));
                }
                mFilter = new QFilter("masterid", "in", materials);
                Map<String, Map<String, Object>> materialBatchMap = new HashMap<>(materials.size());
                //共享物料对应的组织
                Map<String, String> sharePlanInfoCache = new HashMap<>(8);
                Map<String, Map<Long, Set<Long>>> controlScopeSharePlanInfoCache = new HashMap<>(8);
                long stepStart = System.currentTimeMillis();
                if ("IGNORE".equals(env.getCfgValue(EnvCfgItem.MATERIAL_PLAN_INFO_SETTINGS))) {
                    filters = new QFilter[]{mFilter};
                } else {
                    filters = new QFilter[]{dataFilter, mFilter};
                }

                DataSet c = null;
                try (TXHandle h = TX.notSupported("initMaterialPlanInfos")) {
                    DataSet cds = cacheDatas.loadCacheDatas("mpdm_materialplan", mpSelectFields, filters, "id asc");
                    if (cds != null) {
                        c = SnapshotDataIntegrateUtils.wrap(cds);
                    } else {
                        c = orm.queryDataSet(KDCloudMRPEnv.class.getName(), "mpdm_materialplan", mpSelectFields,
                                filters, "id asc");
                    }
                    if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                        logger.warn(String.format("ctxid: %s, mrprunner-fetchMP-loadMP, step-timecost: %s(ms)", ctxId, System.currentTimeMillis() - stepStart));
                    }
                    while (c.hasNext()) {
                        Row row = c.next();
                        long id = row.getLong("id");
                        long masterId = row.getLong("masterid");
                        long orgId = row.getLong("createorg");
                        String ctrlstrategy = row.getString("ctrlstrategy");
                        String cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(ctxId,
                                resDataModelCollection.getMaterialPlanKeys(String.valueOf(masterId), String.valueOf(orgId)));

                        if (!isEnableMaterialPlan(row)) {
                            materialBatchMap.put(cacheKey, MRPUtil.emptyMapNotModify);
                            continue;
                        }

                        HashMap<String, Object> rowToMap = rowToMap(c.getRowMeta(), row);
                        String planMode = row.getString("planmode");
                        if (env.isSpecialPlan()) {
                            planMode = MaterialPlanMode.MRP.getValue();
                            rowToMap.put("planmode", planMode);
                        }
                        if (isGlobalInit && !MaterialPlanMode.MANUPURCHASE.getValue().equalsIgnoreCase(planMode)) {
                            MRPUtil.addInvPlanMaterial(env, orgId, masterId, planMode, invPlanMaterials);
                        }

                        materialBatchMap.put(cacheKey, rowToMap);

                        if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                            String number = row.getString("number");
                            logger.warn(String.format("ctxid: %s, mrprunner-fetchMP-loadMP, mid: %s, mnum: %s, " +
                                            "cacheKey: %s ,rowToMap : %s",
                                    ctxId, masterId, number, cacheKey, rowToMap));
                        }
                        if ("5".equals(ctrlstrategy)) {
                            sharePlanInfoCache.put(String.valueOf(masterId), String.valueOf(orgId));
                        } else if (!"7".equals(ctrlstrategy)) {
                            Map<Long, Set<Long>> setMap = controlScopeSharePlanInfoCache.computeIfAbsent(String.valueOf(masterId), k -> new HashMap<>());
                            Set<Long> relationOrgs = orgUtil.getRelationOrg(orgId, id, "mpdm_materialplan", ctrlstrategy, requireOrgs);
                            setMap.put(orgId, relationOrgs);
                        }
                    }

                    dstore.mapMSet("mpList", materialBatchMap);
                    dstore.mapMSet("mpList_share", sharePlanInfoCache);
                    dstore.mapMSet("mpList_ctrl_share", controlScopeSharePlanInfoCache);
                    if (count >= batch) {
                        break;
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                break batchLoop;
            }
        }

        Boolean cfgValue = env.getCfgValue(EnvCfgItem.INV_LEVEL_CALC);
        if (isGlobalInit && cfgValue) {
            getInvMt(dstore, ctxId);
        }

        PlanScopeModel planScopeModel = env.getService(PlanScopeModel.class);
        planScopeModel.initPlanScopeRelation(dstore, enabledMaterialIds, invPlanMaterials);

        if (isGlobalInit) {
            MRPCacheManager.getInst().putData(env, MRPRuntimeConsts.getInvMaterialKey(env.getMRPContextId()),
                    JSON.toJSONString(invPlanMaterials));
        }
        logger.warn(String.format("ctxid: %s, mrprunner-fetchMP-all, timecost: %s(ms)",
                getMRPContextId(), System.currentTimeMillis() - start));
    }

    private void getInvMt(MRPRedisStore dstore, String ctxId) {
        InventoryModel invModel = env.getService(InventoryModel.class);
        ResDataModelCollection resDataModelCollection =
                env.getService(ResDataModelCollection.class);
        InvLevel invLevel = invModel.getInvLevelAll();
        if (invLevel != null) {
            Map<String, Map<String, Object>> mtMap = new HashMap<>(32);
            Map<String, Boolean> invMap = new HashMap<>(32);
            List<InvLevelEntry> allBaseEntry = invLevel.getAllBaseEntry();
            for (InvLevelEntry entry : allBaseEntry) {
                Set<Object> mtIds = invLevel.getEntryMaterials(entry);
                Long orgLong = (Long) entry.getDimensionValue("bos_org");
                String orgStr = String.valueOf(orgLong);
                for (Object mt : mtIds) {
                    Long mtLong = MRPUtil.convert(mt, 0L);
                    String mtStr = String.valueOf(mtLong);
                    String cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(ctxId,
                            resDataModelCollection.getMaterialPlanKeys(mtStr, orgStr, entry));
                    if (invModel.matchType(entry)) {
                        HashMap<String, Object> info = InventoryModel.invToMap(entry, orgLong, mtLong);
                        mtMap.put(cacheKey, info);
                        String ck = invModel.getCacheKey(orgStr, mtStr, entry);
                        invMap.put(ck, true);
                    } else {
                        mtMap.put(cacheKey, MRPUtil.emptyMapNotModify);
                    }
                }
            }
            dstore.mapMSet("mpList", mtMap);
            invModel.cacheMt(dstore, invMap);
        }
    }

    HashMap<String, Object> rowToMap(RowMeta rowMeta, Row row) {
        int N = MtPlanInfoModel.mpFieldList.size();
        HashMap<String, Object> rowToMap = new HashMap<>(MtPlanInfoModel.mpFieldList.size());
        int[] mpFieldIndex = new int[N];
        int i = 0;
        for (String f : MtPlanInfoModel.mpFieldList) {
            mpFieldIndex[i++] = rowMeta.getFieldIndex(f);
        }
        i = 0;
        for (int index : mpFieldIndex) {
            rowToMap.put(MtPlanInfoModel.mpFieldList.get(i++), row.get(index));
        }
        return rowToMap;
    }

    void loadMaterialPlanInfo(AbstractResModelDataTable tableDatas,
                              String materialField, String orgField,
                              KDCloudMRPEnv.IMaterialPlanInfoApply applier) {
        loadMaterialPlanInfo(tableDatas, materialField, orgField, null, applier);
    }

    void loadMaterialPlanInfo(AbstractResModelDataTable tableDatas,
                              String materialField, String orgField,
                              String absentOrgField,
                              KDCloudMRPEnv.IMaterialPlanInfoApply applier) {
        MtPlanInfoModel planInfo = env.getService(MtPlanInfoModel.class);
        ResDataModelCollection resDataModelCollection = env.getService(ResDataModelCollection.class);
        Map<String, Map<String, Object>> materialPlanInfos = planInfo.getMaterialPlanInfos();
        String mrpContextId = env.getMRPContextId();
        int size = tableDatas.size();
        if (size == 0) {
            return;
        }
        HashMap<Integer, Map<String, Object>> colVals = new HashMap<>();
        final RequirementDataTable requirementDataTable = tableDatas instanceof RequirementDataTable
                ? (RequirementDataTable) tableDatas : null;
        final SupplymentDataTable supplymentDataTable = tableDatas instanceof SupplymentDataTable
                ? ((SupplymentDataTable) tableDatas) : null;


        Map<String, Set<Long>> manuStrategyMap = new HashMap<>();
        Map<String, Set<Long>> mftInfoMap = new HashMap<>();
        Set<Long> materialSet = new HashSet<>();
        CacheDatas cacheDatas = env.getService(CacheDatas.class);
        //收集缓存中没有的数据
        for (int i = 0; i < size; i++) {
            if ((requirementDataTable == null) || !requirementDataTable.isLock(i)) {
                String materialId = String.valueOf(tableDatas.getValue(materialField, i));
                String orgId = String.valueOf(tableDatas.getValue(orgField, i));
                if (DynamicObjDataUtil.isNullStringOr0Long(orgId)) {
                    if (absentOrgField == null) {
                        tagDataException(i);
                        continue;
                    }
                    orgId = String.valueOf(tableDatas.getValue(absentOrgField, i));
                    if (DynamicObjDataUtil.isNullStringOr0Long(orgId)) {
                        tagDataException(i);
                        continue;
                    }
                }
                if ((requirementDataTable != null) || (supplymentDataTable != null)) {
                    String key = String.format("%s\u0001%s", materialId, orgId);
                    if (!cacheDatas.getManuStrategyCache().containsKey(key)) {
                        Set<Long> manuSet = manuStrategyMap.computeIfAbsent(orgId, k -> new HashSet<>());
                        manuSet.add(Long.valueOf(materialId));
                    }
                    key = String.format("%s\u0001%s", orgId, materialId);
                    if (!cacheDatas.getOrgAndMaterial2MftData().containsKey(key)) {
                        Set<Long> mftSet = mftInfoMap.computeIfAbsent(orgId, k -> new HashSet<>());
                        mftSet.add(Long.valueOf(materialId));
                    }
                    if (!cacheDatas.getmConfigPropertiesCache().containsKey(materialId)) {
                        materialSet.add(Long.valueOf(materialId));
                    }
                }
            }
        }
        //批量获取生产策略及生产信息
        cacheDatas.batchQueryManuStrategy(manuStrategyMap);
        cacheDatas.batchQueryMftInfo(mftInfoMap);

        //批量获取物料配置属性
        if (!materialSet.isEmpty()) {
            String configProperties = null;
            try (DataSet dataSet = orm.queryDataSet(getClass().getSimpleName(), "bd_material",
                    "id,configproperties", new QFilter[]{new QFilter("id", "in", materialSet)}, null)) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    configProperties = row.getString("configProperties");
                    cacheDatas.getmConfigPropertiesCache().put(row.getString("id"), configProperties);
                }
            }
        }

        for (int i = 0; i < size; i++) {
            if ((requirementDataTable == null) || !requirementDataTable.isLock(i)) {
                String materialId = String.valueOf(tableDatas.getValue(materialField, i));
                String orgId = String.valueOf(tableDatas.getValue(orgField, i));
                if (DynamicObjDataUtil.isNullStringOr0Long(orgId)) {
                    if (absentOrgField == null) {
                        tagDataException(i);
                        continue;
                    }
                    orgId = String.valueOf(tableDatas.getValue(absentOrgField, i));
                    if (DynamicObjDataUtil.isNullStringOr0Long(orgId)) {
                        tagDataException(i);
                        continue;
                    }
                }
                if ((requirementDataTable != null) || (supplymentDataTable != null)) {
                    initManustrategy(materialId, orgId, tableDatas, i);
                    initMaterialConfigProperties(materialId, tableDatas, i);
                }
                int type = 2;
                if (supplymentDataTable != null) {
                    type = 1;
                } else if (requirementDataTable != null) {
                    type = 0;
                }

                String key = resDataModelCollection.getMaterialPlanKeys(materialId, orgId, tableDatas.fetchRow(i), type);
                if (materialPlanInfos.containsKey(key)) {
                    Map<String, Object> mp = materialPlanInfos.get(key);
                    if ((mp != null) && !mp.isEmpty()) {
                        colValPut(colVals, i, applier, mp);
                    } else {
                        if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                            logger.warn(String.format("mrprunner-materialPlanInfos-empty-material-planinfo-loadMaterialPlanInfo, " +
                                            "ctxid: %s, mid: %s", mrpContextId, materialId));
                        }
                        if (mp == null) {
                            tagDataException(i);
                        } else {
                            tagDataException(i, ResManager.loadKDString("计划方式超出计算范围",
                                    "ResDataModel_9", "mmc-mrp-mservice", new Object[0]), "97");
                        }
                    }
                } else {
                    Set<String> enabledMaterialIds = getEnabledMaterialIds();
                    Map<String, Object> info = null;
                    boolean isShare = false;
                    if (!enabledMaterialIds.contains(materialId)) {
                        tagDataException(i);
                    } else {
                        String cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(mrpContextId, key);
                        MRPRedisStore dstore = MRPCacheManager.getDStore(mrpContextId);
                        if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                            logger.warn(String.format("mrprunner-empty-material-planinfo-loadMaterialPlanInfo, " +
                                            "ctxid: %s, cacheKey: %s, mid: %s",
                                    mrpContextId, cacheKey, materialId));
                        }
                        info = (Map<String, Object>) dstore.mapGet("mpList", cacheKey);

                        if (info != null) {
                            if (info.isEmpty()) {
                                tagDataException(i, ResManager.loadKDString("计划方式超出计算范围",
                                        "ResDataModel_9", "mmc-mrp-mservice", new Object[0]), "97");
                            } else {
                                info = new HashMap<>(info);
                                colValPut(colVals, i, applier, info);
                            }
                        } else {
                            isShare = true;
                            info = loadShareMaterialPlanInfo(materialId, orgId, dstore);
                            if (info == null) {
                                if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                                    logger.warn(String.format("mrprunner-put-null-material-planinfo-loadMaterialPlanInfo, " +
                                                    "ctxid: %s, cacheKey: %s, mid: %s",
                                            mrpContextId, cacheKey, materialId));
                                }
                                tagDataException(i);
                            } else {
                                colValPut(colVals, i, applier, info);
                            }
                        }
                    }

                    if (!isShare && (info != null && !info.isEmpty())) {
                        info = planInfo.zipPlanInfoMap(info);
                    }

                    if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                        logger.warn(String.format("mrprunner-put-data-material-planinfo-loadMaterialPlanInfo, ctxid: %s, " +
                                        "key: %s, mid: %s , info : %s", mrpContextId, key, materialId, info));
                    }
                    materialPlanInfos.put(key, info);
                }
            }
        }
        applier.apply(colVals);
    }

    /**
     * 将计划信息更新到数据集中
     *
     * @param colVals 数据集
     * @param i       行索引
     * @param applier 计划信息应用者
     * @param info    计划信息
     */
    protected void colValPut(Map<Integer, Map<String, Object>> colVals,
                             int i, KDCloudMRPEnv.IMaterialPlanInfoApply applier, Map<String, Object> info) {
        colVals.put(i, applier.toMap(info));
    }

    protected boolean[] getManustrategyParam(String materialId, String orgId) {
        return getManustrategyParam(this.env, materialId, orgId);
    }

    protected Long getManustrategyId(String materialId, String orgId) {
        return getManustrategyId(this.env, materialId, orgId);
    }

    /**
     * @return 是否按追溯维度隔离下发，调出组织是否按追溯维度隔离
     */
    public static boolean[] getManustrategyParam(CalEnv env, String materialId, String orgId) {
        CacheDatas cacheDatas = env.getService(CacheDatas.class);
        Long manustrategy = getManustrategyId(env, materialId, orgId);
        String selectField = "id,traceway,invisolation";
        DynamicObject strategyObj = cacheDatas.reloadDataById("bd_manustrategy", manustrategy, selectField);
        // 是否按追溯维度隔离下发
        boolean isTrackMatch = false;
        // 调出组织是否按追溯维度隔离
        boolean isInvIsolation = false;
        long traceDim = 1297144009797647360L;
        if ((strategyObj != null) && strategyObj.getLong("id") >= 0L) {
            DynamicObjectCollection traceway = strategyObj.getDynamicObjectCollection("traceway");

            for (DynamicObject trace : traceway) {
                long id = trace.getLong("fbasedataid.id");
                if (id == traceDim) {
                    isTrackMatch = true;
                    break;
                }
            }
            traceway = strategyObj.getDynamicObjectCollection("invisolation");
            for (DynamicObject trace : traceway) {
                long id = trace.getLong("fbasedataid.id");
                if (id == traceDim) {
                    isInvIsolation = true;
                    break;
                }
            }
        }
        return new boolean[]{isTrackMatch, isInvIsolation};
    }

    private void initManustrategy(String materialId, String orgId, AbstractResModelDataTable tableDatas, int i) {
        Long manustrategy = getManustrategyId(materialId, orgId);
        boolean[] param = getManustrategyParam(materialId, orgId);
        boolean isTrackMatch = param[0];
        boolean isInvIsolation = param[1];
        boolean isRequire = tableDatas instanceof RequirementDataTable;
        if (isRequire) {
            tableDatas.updateValue(DefaultField.RequireField.IS_TRACK_MATCH.getName(), i, isTrackMatch);
            tableDatas.updateValue(DefaultField.RequireField.PLAN_STRATEGY.getName(), i,
                    manustrategy > 0 ? manustrategy : null);
        } else {
            int isStorageData = MRPUtil.convert(tableDatas.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName(), i), 0);
            if (isStorageData != 0) {
                tableDatas.updateValue(DefaultField.SupplyField.INV_IS_TRACK_MATCH.getName(), i, isInvIsolation);
            }
            tableDatas.updateValue(DefaultField.SupplyField.IS_TRACK_MATCH.getName(), i, isTrackMatch);
        }
    }

    public static Long getManustrategyId(CalEnv env, String materialId, String orgId) {
        CacheDatas cacheDatas = env.getService(CacheDatas.class);
        Long manustrategy = 0L;
        String key = String.format("%s\u0001%s", materialId, orgId);
        if (cacheDatas.getManuStrategyCache().containsKey(key)) {
            manustrategy = (Long) cacheDatas.getManuStrategyCache().get(key);
        } else {
            QFilter qFilterUseOrg = (QFilter) cacheDatas.getInvInfoOrgFilter().get(orgId);
            if (qFilterUseOrg == null) {
                qFilterUseOrg = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", Long.valueOf(orgId));
                cacheDatas.getInvInfoOrgFilter().put(orgId, qFilterUseOrg);
            }
            QFilter dataFilter = new QFilter("status", "=", "C");
            dataFilter.and(new QFilter("enable", "=", "1"));
            QFilter mFilter = new QFilter("masterid", "=", Long.valueOf(materialId));

            QFilter[] filters = new QFilter[]{dataFilter, mFilter, qFilterUseOrg};
            String select = "id,createorg,masterid,manustrategy";
            try (DataSet dataSet = orm.queryDataSet(ResDataModel.class.getSimpleName(), "bd_materialinventoryinfo", select, filters, "id desc")) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    long createorg = row.getLong("createorg");
                    manustrategy = row.getLong("manustrategy");
                    if (createorg == Long.parseLong(orgId)) {
                        break;
                    }
                }
            }
            cacheDatas.getManuStrategyCache().put(key, manustrategy);
        }
        return manustrategy;
    }

    private void initMaterialConfigProperties(String materialId, AbstractResModelDataTable tableDatas, int i) {
        CacheDatas cacheDatas = env.getService(CacheDatas.class);
        String configProperties = cacheDatas.getConfigProperties(materialId);
        boolean isRequire = tableDatas instanceof RequirementDataTable;
        if (isRequire) {
            tableDatas.updateValue(DefaultField.RequireField.CONFIGPROPERTIES.getName(), i, configProperties);
        } else {
            tableDatas.updateValue(DefaultField.SupplyField.CONFIGPROPERTIES.getName(), i, configProperties);
        }
    }


    public Map<String, Object> loadShareMaterialPlanInfo(String materialId, String orgId,
                                                         MRPRedisStore dstore) {
        MtPlanInfoModel mtPlanInfoModel = env.getService(MtPlanInfoModel.class);
        PlanModel planModel = env.getService(PlanModel.class);
        Map<String, Object> info = null;
        if (DynamicObjDataUtil.isNullStringOr0Long(orgId) || DynamicObjDataUtil.isNullStringOr0Long(materialId)
                || planModel.isEnablePlanScope()) {
            return info;
        }
        Set<String> enabledMaterialIds = getEnabledMaterialIds();
        if (!enabledMaterialIds.contains(materialId)) {
            return info;
        }
        String oriOrg;
        String key1 = "mpList_share";
        if (mtPlanInfoModel.getSharePlanInfoCache().containsKey(materialId)) {
            oriOrg = (String) mtPlanInfoModel.getSharePlanInfoCache().get(materialId);
        } else {
            oriOrg = (String) dstore.mapGet(key1, materialId);
            mtPlanInfoModel.getSharePlanInfoCache().put(materialId, oriOrg);
        }
        if (oriOrg != null) {
            info = mtPlanInfoModel.getMaterialPlanInfo(materialId, oriOrg, null, true);
        } else {
            //控制范围共享
            Long org = Long.parseLong(orgId);
            Map<Long, Set<Long>> map;
            if (mtPlanInfoModel.getControlScopeSharePlanInfoCache().containsKey(materialId)) {
                map = (Map<Long, Set<Long>>) mtPlanInfoModel.getControlScopeSharePlanInfoCache().get(materialId);
            } else {
                map = (Map<Long, Set<Long>>) dstore.mapGet("mpList_ctrl_share", materialId);
                mtPlanInfoModel.getControlScopeSharePlanInfoCache().put(materialId, map);
            }

            if (map != null) {
                for (Map.Entry<Long, Set<Long>> entry : map.entrySet()) {
                    if (entry.getValue().contains(org)) {
                        oriOrg = entry.getKey().toString();
                        break;
                    }
                }
            }

        }
        if (oriOrg != null) {
            info = mtPlanInfoModel.getMaterialPlanInfo(materialId, oriOrg, null, true);
        }
        return info;
    }

    private boolean isEnableMaterialPlan(Row row) {
        Set<String> enabledMaterialPlanIds = getEnabledMaterialPlanIds();

        long masterId = row.getLong("masterid");
        long orgId = row.getLong("createorg");
        String id = row.getString("id");

        if ((masterId == 0) || (orgId == 0)) {
            return false;
        }

        return enabledMaterialPlanIds.contains(id);
    }

    protected void tagDataException(int i) {
        String errorMsg = ModelUtil.getMaterialNotFoundError(env);
        String errorNumber = ModelUtil.getMaterialNotFoundNumber(env);
        tagDataException(i, errorMsg, errorNumber);
    }

    protected void tagDataException(int i, String msg, String expNum) {
        AbstractResModelDataTable tableDatas = getTable();
        if (i >= tableDatas.size()) {
            return;
        }

        if (tableDatas instanceof RequirementDataTable) {
            String expMsgFiled = DefaultField.RequireField.EXCEPTIONMESSAGE.getName();
            String expNumFiled = DefaultField.RequireField.EXCEPTIONNUMBER.getName();

            msg = MRPUtil.appendExceptionMsg(tableDatas.getValue(expMsgFiled, i), msg);
            tableDatas.updateValue(expMsgFiled, i, msg);

            expNum = MRPUtil.appendExceptionNumber(tableDatas.getValue(expNumFiled, i), expNum);
            tableDatas.updateValue(expNumFiled, i, expNum);
        }
    }
}
