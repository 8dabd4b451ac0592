/*
 * Acts as the environment object for one MRP calculation run and is built from a calculation-log
 * record. The constructor binds the run to a context id, writing a fresh UUID into the log when it
 * has none. It also builds the collaborating models: run log, plan, plan info, plan scope,
 * inventory, cache data and the require/supply/BOM data collection. Most interface methods
 * delegate to these models, while the class itself holds per-run maps, a service registry keyed by
 * class, a shutdown flag checked by testEnvStatus, and scratch caches. A run calls initRuntimeEnv
 * and initWorkCalendars before fetching require, supply and BOM data; restore repeats that order
 * for a given context id, and tearDown clears the loaded tables afterwards.
 */
package kd.mmc.mrp.integrate;

import static kd.mmc.mrp.model.enums.DefaultField.RequireField.*;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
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
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.common.consts.PlanScopeRelationConst;
import kd.mmc.mrp.exception.MRPManuStopException;
import kd.mmc.mrp.framework.IMRPDataFetcher;
import kd.mmc.mrp.framework.IMRPDataSaveResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.mq.DefaultOnResponse;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.MRPMQManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.step.IMRPCallableConfigurator;
import kd.mmc.mrp.integrate.entity.BomDataModel;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.InventoryModel;
import kd.mmc.mrp.integrate.entity.IssuePlanModel;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.PlanScopeModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.ResDataModelCollection;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.integrate.entity.SupplyDataModel;
import kd.mmc.mrp.model.PrioritySettingDatas;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.CollaboratePlanBillSource;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.MaterialExField;
import kd.mmc.mrp.model.enums.DefaultField.OrgRelationField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.status.CollaboratePlanBillStatus;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelCalcMode;
import kd.mmc.mrp.model.struct.MRPCooperateParamStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.ExtendDataTable;
import kd.mmc.mrp.model.table.MergeDataTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.FlexFieldDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.vo.MergeCycleVo;

/**
 * Each instance belongs to one context id. Apart from calcBalanceDetails, every non-static,
 * non-final field below is shared by reference with any environment made by copy().
 */
public class KDCloudMRPEnv implements IMRPEnvProvider {
    
    private final static Log logger = LogFactory.getLog(KDCloudMRPEnv.class);
    
    /**
     * Prefix for custom-parameter cache keys. putCustomParams and getCustomParams join it to the
     * caller's key with a \001 separator, so key k is stored as USER_PARAMS, \001, k.
     */
    private final static String USER_PARAMS = "USER_PARAMS";
    
    /**
     * A new UUID is generated for every instance. init keeps it only when the run log has no
     * mrpid; otherwise the stored id replaces it.
     */
    private String mrpContextId = UUID.randomUUID().toString();

    /**
     * Holds the require, supply and BOM data models. init builds it last because its constructor
     * receives the plan model.
     */
    private ResDataModelCollection resDataModel;

    /**
     * Created on first use by calcBalanceDetails(). copy() replaces it with a new empty table, so
     * copies never share balance details.
     */
    private DataBalanceTable calcBalanceDetails;

    
    /**
     * r2po() and b2po() return these lists as they are, so callers get the live list rather than a
     * copy.
     */
    private List<FieldMapping> r2po = new ArrayList<>();
    private List<FieldMapping> b2po = new ArrayList<>();

    /**
     * Assigned only by createOrgRelationDatas and stays null until that method runs;
     * materialExDatas below follows the same rule through createMaterialExtDatas.
     */
    private ExtendDataTable orgRelationDatas;

    private ExtendDataTable materialExDatas;
    
    private PlanModel planModel;
    private MtPlanInfoModel planInfoModel;
    private InventoryModel inventoryModel;
    private PlanScopeModel planScopeModel;
    /**
     * getCooperateParams returns this live map.
     */
    private HashMap<String, MRPCooperateParamStruct> cooperateParams = new HashMap<>();

    private IMRPEventManager mqManager;
    private MRPWorkCalendarManager dateManager;
    private KDCloudSysConfigProvider sysConfigManager;
    /**
     * One ORM per environment, shared with copies. It generates bill ids, saves collaborative
     * bills and queries the run log.
     */
    private ORM orm = ORM.create();
    private KDCloudLogRecorder logRecorder;
    /**
     * Local mirror of custom parameters kept in the cache. Lookups that found nothing are also
     * remembered, with a null value.
     */
    private HashMap<String, String> contextParams = new HashMap<String, String>();
    /**
     * Declared volatile so that a setShutdown call from one thread is visible to testEnvStatus
     * running in another.
     */
    private volatile boolean isShutdown = false;
    /**
     * Holds a single value for the whole environment, not one per thread.
     * setCurrentResolveMaterial overwrites it.
     */
    private String currentMaterialId;
    /**
     * These per-run maps are handed out live by their getters and filled by callers. copy() shares
     * the same map instances.
     */
    private Map<Long, List<MergeCycleVo>> specialCycleCache = new HashMap<Long, List<MergeCycleVo>>();
    private CacheDatas cacheDatas;
    /**
     * Service registry keyed by exact class. getService is a plain map lookup, so a service stored
     * under its runtime class is not found through its interface or superclass.
     */
    private Map<Class<?>, Object> services = new HashMap<Class<?>, Object>(8);
    private RunLogModel runLogModel;
    private Map<String, BigDecimal> richQtyMap = new HashMap<String, BigDecimal>(16);
    private Map<Long, List<DataBalanceTable.RSMapping>> rsMappingMap = new HashMap<Long, List<DataBalanceTable.RSMapping>>(16);
    
    /**
     * Unchecked cast to the caller's T. Returns null when nothing is registered for that exact
     * class; a wrong T only fails with ClassCastException where the result is assigned.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<?> clazz) {
        return (T) services.get(clazz);
    }

    @Override
    public void addService(Class<?> clazz, Object service) {
        services.put(clazz, service);
    }
    
    /**
     * Builds every collaborator but loads no data. Data is loaded later by initRuntimeEnv and the
     * create*Datas methods.
     */
    public KDCloudMRPEnv(DynamicObject runLog) {
        init(runLog);
    }
    
    private void init(DynamicObject runLog) {
        // A stored mrpid, as in copy() or onMasterLost lookups, is adopted as the context id. An
        // empty one gets this instance's UUID, set on the entity and also written straight to
        // t_mrp_caculatelog for the row with this id.
        String mrpContextId = runLog.getString("mrpid");
        if (StringUtils.isEmpty(mrpContextId)) {
            runLog.set("mrpid", this.mrpContextId);
            String dbKey = runLog.getDataEntityType().getDBRouteKey();
            DB.execute(new DBRoute(dbKey), 
                    "update t_mrp_caculatelog set fmrpid = ? where fid = ? ", 
                    new Object[] {this.mrpContextId, runLog.get("id")});
        } else {
            this.mrpContextId = mrpContextId;
        }
        runLogModel = new RunLogModel(this, runLog);
        // The log recorder is the only service the constructor registers. Other getService
        // lookups, such as those in createCollaborateSupply and tearDown, need addService or
        // replaceService first.
        logRecorder =  new KDCloudLogRecorder(orm, runLog);
        addService(IMRPExecuteLogRecorder.class, logRecorder);
        mqManager = new MRPMQManager(this, new DefaultOnResponse(this, logRecorder));
        dateManager = new MRPWorkCalendarManager(this);
        sysConfigManager = new KDCloudSysConfigProvider();
        cacheDatas = new CacheDatas(this);
        planInfoModel = new MtPlanInfoModel(this);
        // A plan-program entity of pom_planprogram selects IssuePlanModel; any other value, null
        // included, selects the plain PlanModel.
        String entity = runLog.getString("plangramentity");
        if ("pom_planprogram".equals(entity)) {
            planModel = new IssuePlanModel(this);
        } else {
            planModel = new PlanModel(this);
        }
        planScopeModel = new PlanScopeModel(this);
        inventoryModel = new InventoryModel(this);
        resDataModel = new ResDataModelCollection(this, planModel, runLog);
    }

    /**
     * Stores the service under its runtime class and, when it matches one of the typed fields,
     * swaps that field as well. Only the first matching instanceof branch applies, and services of
     * other types are only stored in the registry.
     */
    @Override
    public void replaceService(Object service) {
        Class<?> aClass = service.getClass();
        services.put(aClass, service);
        if (service instanceof RunLogModel) {
            this.runLogModel = (RunLogModel) service;
        } else if (service instanceof IMRPEventManager) {
            this.mqManager = (IMRPEventManager) service;
        } else if (service instanceof MRPWorkCalendarManager) {
            this.dateManager = (MRPWorkCalendarManager) service;
        } else if (service instanceof CacheDatas) {
            this.cacheDatas = (CacheDatas) service;
        } else if (service instanceof MtPlanInfoModel) {
            this.planInfoModel = (MtPlanInfoModel) service;
        } else if (service instanceof PlanModel) {
            this.planModel = (PlanModel) service;
        } else if (service instanceof ResDataModelCollection) {
            this.resDataModel = (ResDataModelCollection) service;
        }
    }
    
    @Override
    public ORM getORM() {
        return this.orm;
    }

    @Override
    public void setShutdown() {
        this.isShutdown = true;
    }

    /**
     * A cancellation point for long steps: once setShutdown has been called, this throws
     * MRPManuStopException.
     */
    @Override
    public void testEnvStatus() {
        if (isShutdown()) {
            throw new MRPManuStopException();
        }
    }

    @Override
    public boolean isShutdown() {
        return this.isShutdown;
    }

    @Override
    public boolean isDebugMode() {
        return false;
    }

    /**
     * Unchecked cast of the configuration value. The caller's T must match the stored type, or a
     * ClassCastException follows at the assignment.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getCfgValue(EnvCfgItem item) {
        return (T) sysConfigManager.getCfgValue(item);
    }

    @Override
    public PriorityLevelCalcMode getPriorityLevelCalcMode() {
        return planModel.getPriorityLevelCalcMode();
    }

    @Override
    public PriorityLevelApplyType getPriorityLevelApplyType() {
        return planModel.getPriorityLevelApplyType();
    }

    @Override
    public Object getTolerOfForward() {
        return planModel.getTolerOfForward();
    }

    @Override
    public Object getTolerOfDelay() {
        return planModel.getTolerOfDelay();
    }

    @Override
    public int getPlanOutLook() {
        return planModel.getPlanOutLook();
    }

    @Override
    public Object advanceAdjustPeriod() {
        return planModel.advanceAdjustPeriod();
    }

    @Override
    public Object delayAdjustPeriod() {
        return planModel.delayAdjustPeriod();
    }

    @Override
    public int requireDelayPeriod() {
        return planModel.requireDelayPeriod();
    }

    @Override
    public int supplyDelayPeriod() {
        return planModel.supplyDelayPeriod();
    }

    /**
     * Read from the require model's r2b mapping list.
     */
    @Override
    public List<FieldMapping> b2r() {
        return resDataModel.getRequire().getR2b();
    }


    @Override
    public List<FieldMapping> r2s(boolean isDepentReq) {
        return resDataModel.getRequire().getR2s(isDepentReq);
    }

    @Override
    public List<FieldMapping> r2s() {
        return resDataModel.getRequire().getR2s();
    }

    @Override
    public List<FieldMapping> r2po() {
        return r2po;
    }

    @Override
    public List<FieldMapping> b2po() {
        return b2po;
    }

    @Override
    @Deprecated
    public List<FieldMapping> requireFields() {
        return new ArrayList<>();
    }

    @Override
    @Deprecated
    public List<FieldMapping> bomFields() {
        return new ArrayList<>();
    }

    @Override
    public HashMap<String, BillSplitStrategy> strategys() {
        return planModel.getStrategys();
    }
    
    /**
     * String.valueOf turns a null plan id into the text "null" instead of throwing.
     */
    @Override
    public String getPlanId() {
        return String.valueOf(runLogModel.getPlanId());
    }

    @Override
    public Long getCompOrgId() {
        return planModel.getCompOrgId();
    }

    @Override
    public boolean isAllowPast() {
        return runLogModel.isAllowPast();
    }

    @Override
    public String getRunLogNumber() {
        return runLogModel.getRunLogNumber();
    }

    @Override
    public DynamicObject getRunLog() {
        return runLogModel.getRunLog();
    }

    @Override
    public String getMRPContextId() {
        return this.mrpContextId;
    }

    @Override
    public IMRPExecuteLogRecorder createLogRecorder() {
        return logRecorder;
    }

    @Override
    public String getPlanOrgId() {
        return planModel.getPlanOrgId();
    }

    @Override
    public Set<String> getEnableMaterialIds() {
        return planInfoModel.getEnabledMaterialIds();
    }

    /**
     * Order matters: the snapshot check and config load come first, then the cache data, plan
     * model, data models and plan scope, and only then are the counts read. The result estimates
     * the amount of work: 4 plus the sizes of field lists, mappings, enabled require/supply ids,
     * strategies and orgs. BOM fields and r2b mappings count only when the BOM model is not fake.
     * Example: a fake BOM with 10 require fields, 8 supply fields, 5 r2s mappings, 3 enabled
     * requires, 2 enabled supplies, 1 strategy and 2 orgs gives 4+10+8+5+3+2+1+2 = 35.
     */
    @Override
    public int initRuntimeEnv() {
        runLogModel.checkSnap();
        sysConfigManager.load();
        cacheDatas.init();
        planModel.init();
        resDataModel.init();
        planScopeModel.init();
        int dataAmount = 4;
        dataAmount += resDataModel.getBom().isFake() ? 0 : resDataModel.getBom().getFields().size();
        dataAmount += resDataModel.getRequire().getFields().size();
        dataAmount += resDataModel.getSupply().getFields().size();
        dataAmount += resDataModel.getBom().isFake() ? 0 : resDataModel.getRequire().getR2b().size();
        dataAmount += resDataModel.getRequire().getR2s().size();
        dataAmount += planModel.getEnabledRequires().size();
        dataAmount += planModel.getEnabledSupplys().size();
        dataAmount += planModel.getStrategys().size();
        dataAmount += planModel.getOrgs().size();        
        return dataAmount; 
    }

    /**
     * Loads only the system configuration, with none of the other init steps; initRuntimeEnv loads
     * it again.
     */
    @Override
    public void preLoadSysConfiguration() {
        sysConfigManager.load();
    }

    @Override
    public int initWorkCalendars() {
        return dateManager.initWorkCalendars();
    }

    @Override
    public RequirementDataTable requireDatas() {
        return resDataModel.getRequire().getTable();
    }

    @Override
    public SupplymentDataTable supplyDatas() {
        return resDataModel.getSupply().getTable();
    }

    @Override
    public BOMStructDataTable bomDatas() {
        return resDataModel.getBom().getTable();
    }

    /**
     * Created on first call. This method is not synchronized, unlike getFlexDataTable.
     */
    @Override
    public DataBalanceTable calcBalanceDetails() {
        if (calcBalanceDetails == null) {
            calcBalanceDetails = new DataBalanceTable();
        }
        return calcBalanceDetails;
    }

    @Override
    public MRPWorkCalendarManager dateManager() {
        return dateManager;
    }

    @Override
    public ExtendDataTable orgRelationDatas() {
        return orgRelationDatas;
    }

    @Override
    public ExtendDataTable materialExtDatas() {
        return materialExDatas;
    }

    @Override
    public boolean isCalcNetDemand() {
        return runLogModel.isCalcNetDemand();
    }

    @Override
    public boolean isScrapRation() {
        return planModel.isScrapRation();
    }

    @Override
    public boolean isYield() {
        return planModel.isYield();
    }

    @Override
    public boolean isReplace() {
        return planModel.isReplace();
    }

    @Override
    public boolean isRelaceFirst() {
        return runLogModel.isRelaceFirst();
    }

    @Override
    public boolean isGenReservation() {
        return false;
    }

    @Override
    public IMRPDataSaveResolver createMappingSaver() {
        return new KDCloudDataSaver();
    }

    @Override
    public IMRPDataFetcher createDataFetcher() {
        return new KDCloudDataFetcher(this);
    }

    @Override
    public void clearUnRelatedReservations() {
    }

    @Override
    public HashMap<String, SupplyStruct> getPriorityRelations() {
        return planModel.getPriorityRelations();
    }

    @Override
    public void runTask(MRPEvent event) {
        mqManager.publishCalcEvent(event);
    }

    @Override
    public void wait4Response() {
        mqManager.wait4Response();
    }

    @Override
    public IMRPEventManager getMQManager() {
        return mqManager;
    }

    /**
     * Fetches BOM rows into the BOM model and returns that model's own table.
     */
    @Override
    public BOMStructDataTable createBOMDatas(IMRPExecuteLogRecorder lr) {
        BomDataModel bom = resDataModel.getBom();
        bom.fetchDatas(lr, this);
        return bom.getTable();
    }

    /**
     * Enabled require ids are converted with Long::valueOf into a set, so duplicate ids collapse
     * before fetching.
     */
    @Override
    public int createRequireDatas(IMRPExecuteLogRecorder lr) {
        RequireDataModel require = resDataModel.getRequire();
        Set<Long> collect = planModel.getEnabledRequires().stream().map(Long::valueOf).collect(Collectors.toSet());
        int ret = require.fetchDatas(collect, lr, this);
        // The source keys of the fetched requires are added to the BOM table's require-material
        // set, and the whole set is then written to the cache as JSON. createSupplyDatas adds to
        // the same set and rewrites the same key, so the entry written last holds the union of
        // both.
        resDataModel.getBom().getTable().getRequireMaterials().addAll(require.getTable().getSrcDataKeys());
        MRPCacheManager.getInst().putData(this, MRPRuntimeConsts.getRequireMaterialKey(getMRPContextId()),
            JSON.toJSONString(resDataModel.getBom().getTable().getRequireMaterials()));
        return ret;
    }

    @Override
    public MergeDataTable createMergeTable(String ruleId) {
        return resDataModel.getRequire().createMergeTable(ruleId);
    }

    @Override
    public String getMaterialAttr(String id, String orgId) {
        return planInfoModel.getMaterialAttr(id, orgId);
    }

    /**
     * Works like createRequireDatas but with the enabled supply ids and the supply model.
     */
    @Override
    public int createSupplyDatas(IMRPExecuteLogRecorder lr) {
        SupplyDataModel supply = this.resDataModel.getSupply();
        Set<Long> collect = planModel.getEnabledSupplys().stream().map(Long::valueOf).collect(Collectors.toSet());
        int ret = supply.fetchDatas(collect, lr, this);
        this.resDataModel.getBom().getTable().getRequireMaterials().addAll(supply.getTable().getSrcDataKeys());
        MRPCacheManager.getInst().putData(this, MRPRuntimeConsts.getRequireMaterialKey(getMRPContextId()),
            JSON.toJSONString(this.resDataModel.getBom().getTable().getRequireMaterials()));
        return ret;
    }

    @Override
    public void restoreTableDatas(String evtId, String id, String groupKey, List<Object[]> datas, boolean isRequire) {
        resDataModel.restoreTableDatas(evtId, id, groupKey, datas, isRequire);
    }

    /**
     * Builds a table indexed on FROM_ORG_UNIT with two columns, then fills it from an empty row
     * list, so it has columns and an index but no rows. Each call replaces the previous table.
     */
    @Override
    public ExtendDataTable createOrgRelationDatas() {
        HashSet<String> indexs = new HashSet<>();
        indexs.add(OrgRelationField.FROM_ORG_UNIT.name());
        orgRelationDatas = new ExtendDataTable(this, indexs);
        List<String> cols = new ArrayList<>();
        cols.add(OrgRelationField.FROM_ORG_UNIT.name());
        cols.add(OrgRelationField.TO_ORG_UNIT.name());
        List<Object[]> datas = new ArrayList<>();

        orgRelationDatas.fill(cols, datas);
        return orgRelationDatas;
    }

    /**
     * Indexed on material plus storage org, with four columns, and filled from an empty row list
     * just like the org-relation table.
     */
    @Override
    public ExtendDataTable createMaterialExtDatas() {
        HashSet<String> indexs = new HashSet<>();
        indexs.add(CommonField.MATERIAL.name());
        indexs.add(MaterialExField.STORAGE_ORG_UNIT.name());
        materialExDatas = new ExtendDataTable(this, indexs);
        List<String> cols = new ArrayList<>();
        cols.add(CommonField.MATERIAL.name());
        cols.add(MaterialExField.STORAGE_ORG_UNIT.name());
        cols.add(MaterialExField.DISPATCH_ORG_UNIT.name());
        cols.add(MaterialExField.MATERIAL_ATTR.name());
        List<Object[]> datas = new ArrayList<>();

        materialExDatas.fill(cols, datas);
        return materialExDatas;
    }

    @Override
    public String[] getMaterialDataById(String id) {
        return planInfoModel.getMaterialDataById(id);
    }

    @Override
    public String[] getOrgById(String orgId) {
        return cacheDatas.getOrgById(orgId);
    }

    /**
     * Rebuilds an environment for an existing run. The context id is set first so that cache keys
     * built from it match; then the normal init order runs, followed by the extension tables and
     * restoreBOM.
     */
    @Override
    public void restore(String mrpContextId) {
        this.mrpContextId = mrpContextId;
        
        initRuntimeEnv();
        initWorkCalendars();
        
        createOrgRelationDatas();
        createMaterialExtDatas();
        restoreBOM();
    }

    @Override
    public void restoreBOM() {
        resDataModel.getBom().restoreBOM();
    }

    /**
     * init must run on the thread that owns the request context and restore on the worker thread.
     * Calling restore before init sets a null context.
     */
    @Override
    public IMRPCallableConfigurator createCallableConfigurator() {
        return new IMRPCallableConfigurator() {
            
            private RequestContext bosCtx;
            
            @Override
            public void restore() {
                RequestContext.set(this.bosCtx);
            }
            
            @Override
            public void init() {
                this.bosCtx = RequestContext.get();
            }
        };
    }

    @Override
    public String getAdjustEffectSet() {
        return planModel.getAdjustEffectSet();
    }

    @Override
    public int saveCalcDetails() {
        return runLogModel.saveCalcDetails();
    }

    /**
     * Uses the same saver as saveCalcDetails, with a different target entity and tag;
     * saveInvCalcDetails below does the same.
     */
    @Override
    public int saveSimulateDatas() {
        return runLogModel.saveCalcDetails("mrp_simulationdetail", "simulate");
    }

    @Override
    public int saveInvCalcDetails() {
        return runLogModel.saveCalcDetails("msplan_invlevel_detail", "invdetail");
    }

    @Override
    public String getRunModeName() {
        return runLogModel.getRunModeName();
    }

    @Override
    public String getRunMode() {
        return runLogModel.getRunMode();
    }

    @Override
    public String getRunLogPlanOrgId() {
        return runLogModel.getRunLogPlanOrgId();
    }

    @Override
    public void clearRuntimeEnv() {
    }

    @Override
    public void requirementMerge() {
    }

    @Override
    public Date getPlanDate() {
        return runLogModel.getPlanDate();
    }

    @Override
    public Long getPlanTs() {
        return runLogModel.getPlanTs();
    }

    @Override
    public String getRunLogPlanOrgName() {
        return runLogModel.getRunLogPlanOrgName();
    }

    @Override
    public void loadRequireMaterialExtProps() {
        resDataModel.getRequire().loadRequireMaterialExtProps();
    }

    @Override
    public void loadRequireMaterialExtProps(RequireRowData rowData) {
        resDataModel.getRequire().loadRequireMaterialExtProps(rowData);
    }

    @Override
    public void loadSupplyMaterialExtProps() {
        resDataModel.getSupply().loadSupplyMaterialExtProps();
    }

    @Override
    public void loadBOMMaterialExtProps() {
        resDataModel.getBom().loadBOMMaterialExtProps();
    }

    @Override
    public HashMap<Integer, String> getUnit(Object unitId) {
        return cacheDatas.getUnit(unitId);
    }

    @Override
    public List<Integer> sortByPriority(SupplymentDataTable table, String orgId, List<Integer> rows, String strategyId) {
        return resDataModel.sortByPriority(table, orgId, rows, strategyId);   
    }

    @Override
    public List<Integer> sortByPriority(SupplymentDataTable supplyTbl, String orgId, List<Integer> rows,
            String strategyId, boolean checkCenterWarehouse) {
        return resDataModel.sortByPriority(supplyTbl, orgId, rows, strategyId, checkCenterWarehouse);
    }

    /**
     * Reads the selected-bill material ids from the cache. Outside mrp_cps_runner mode, a
     * non-empty selection returns its size without building the material table. For example, 3
     * cached ids in another mode return 3; in mrp_cps_runner mode, or with no cached ids, the
     * plan-info model builds the table.
     */
    @SuppressWarnings("unchecked")
    @Override
    public int createMaterialTableDatas() {
        Set<String> mIds = new HashSet<>();
        String json = MRPCacheManager.getInst().getData(this,
                MRPRuntimeConsts.getSelectBillMaterialKey(getMRPContextId()));
        // A missing cache entry leaves the set empty, which sends control to the plan-info model
        // below.
        if (json != null) {
            mIds = new HashSet<>(JSON.parseArray(json, String.class));
        }
        if (!"mrp_cps_runner".equals(this.getRunMode()) && !mIds.isEmpty()) {
            return mIds.size();
        }
        return planInfoModel.createMaterialTableDatas();
    }

    @Override
    public boolean isMRP() {
        return planModel.isMRP();
    }

    @Override
    public boolean isMPS() {
        return planModel.isMPS();
    }

    @Override
    public boolean isReorderPoint() {
        return planModel.isReorderPoint();
    }

    @Override
    public HashSet<String> getRequirorgs(){
        return planModel.getRequirorgs();
    }

    /**
     * Turns each require row into a collaborative plan bill and a matching supply row, in two
     * passes. The first pass builds and saves bills and records each require's bill id and number.
     * The second creates supply rows from those records. The result has one require/supply pair
     * per require, in input order, including rows skipped in the first pass.
     */
    @Override
    public List<RowData[]> createCollaborateSupply(List<RequireRowData> requires) {
        List<RowData[]> ret = new ArrayList<>(requires.size());
        List<DynamicObject> bills = new ArrayList<>(requires.size());
        Map<RequireRowData, Object[]> requireToBill = new HashMap<>(requires.size());
        // Only bills whose plan tag is in this list are saved. When the plan has no tags, 0 is
        // used, so only rows whose tag converts to 0 are saved.
        List<Long> check = new ArrayList<>(getAllPlanTags());
        if (check.isEmpty()) {
            check.add(0L);
        }
        
        // These locals shadow the fields and come from the service registry. They must be
        // registered under exactly these classes, or they are null.
        RequireDataModel requireDataModel = this.getService(RequireDataModel.class);
        PlanScopeModel planScopeModel = this.getService(PlanScopeModel.class);
        PlanModel planModel = this.getService(PlanModel.class);
        
        // Save switch taken from the local params, converted with Boolean.TRUE given as the
        // fallback value.
        Boolean isSave = MRPUtil.convert(getLocalParams("immediately_save_collaborate_bills"), Boolean.TRUE);
        
        Iterator<RequireRowData> iter = requires.iterator();
        while (iter.hasNext()) {
            RequireRowData require = iter.next();
            // A missing plan tag converts to 0L.
            Long tag = MRPUtil.convert(require.getValue(__PLAN_TAG__.getName()), 0L);
            
            DynamicObject cb = orm.newDynamicObject(requireDataModel.getOutputCollaborativeorder());
            Object mId = require.getValue(MATERIAL.getName());
            
            Object val = require.getValue(PRODUCTIONORGUNIT.getName());
            // Detailed logging only when the RECORD_DETAIL_LOG config value equals "1".
            if ("1".equals(this.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.warn(String.format("ctxid: %s, mrprunner mId: %s, prodorgid: %s, prodorgid-class: %s",
                        this.getMRPContextId(), mId, val, (null == val ? "null" : val.getClass())));
            }
            Long orgId = MRPUtil.convert(val, 0L);

            // The bill number and id are generated before the quantity check below.
            String num = MRPUtil.genCollaborateTemplateNum(this, String.valueOf(orgId));
            Long id = orm.genLongId(requireDataModel.getOutputCollaborativeorder());
            cb.set("id", id);
            cb.set("billno", num);
            cb.set("billstatus", CollaboratePlanBillStatus.SUBMITED.getValue());
            cb.set("org", require.getValue(PRODUCTIONORGUNIT.getName()));
            cb.set("supplyorg", require.getValue(SUPPLYORGUNIT.getName()));
            cb.set("baseunit", require.getValue(BASEUNIT.getName()));
            cb.set("materiel", mId);
            cb.set("auxproperty", require.getValue(MATERIALFLEXPROPS.getName()));
            cb.set("supplyrule", require.getValue(SUPPLY_STRATEGY.getName()));
            cb.set("planscope", require.getValue(PLANSCOPE.getName()));
            cb.set("inwarorg", require.getValue(IN_STORAGE_ORG.getName()));
            cb.set("inwarehouse", require.getValue(IN_STORAGE_WAREHOUSE.getName()));
            cb.set("inwarelocation", require.getValue(IN_STORAGE_SHIPPING.getName()));
            // An inbound storage org that is missing or not positive falls back to the production
            // org.
            if (MRPUtil.convert(cb.get("inwarorg"), 0L) <= 0) {
                cb.set("inwarorg", cb.get("org"));
            }
            BigDecimal qty = MRPUtil.toBigDecimal(require.getValue(QTY.getName()));
            // A non-positive quantity skips the row: its bill is dropped and nothing is put into
            // requireToBill, so the second pass gives its supply a null id and number.
            if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            // The yield-adjusted quantity is written back into the require row, so the row and the
            // bill carry the same value.
            qty = MRPUtil.calcYield(null, require.getValue(BASEUNIT.getName()), qty, this, true);
            
            require.update(QTY.getName(), qty);
            cb.set("demandqty", qty);
            cb.set("residualtransferqty", qty);
            cb.set("transferqty", BigDecimal.ZERO);
            
            String supplyOrgId = String.valueOf(require.getValue(SUPPLYORGUNIT.getName()));
            
            // Default supply source: the require's supply org, with zero warehouse and location.
            Long[] values = new Long[] {
                MRPUtil.convert(supplyOrgId, 0L),
                0L,
                0L
            };
            Object[] mftDatas = cacheDatas
                .getMftData4OrgAndMaterial(MRPUtil.convert(supplyOrgId, 0L), MRPUtil.convert(mId, 0L));
            // Entry 7 of the manufacturing data decides whether the default is overridden. When it
            // is positive, the source comes from the plan-scope model if plan scope is enabled;
            // otherwise it comes from the first three entries of the same data.
            Long mftId = MRPUtil.convert(mftDatas[7], 0L);
                if (mftId > 0) {
                    String cacheKey =
                        PlanScopeRelationConst.getRedisPlanScopeRelationKey(supplyOrgId, String.valueOf(mId));
                    if (planModel.isEnablePlanScope()) {
                        values = planScopeModel.getSupplyOrgAndWareHouse4MaterialMftInfo(mftDatas, values[0], cacheKey);
                    } else {
                        values[0] = MRPUtil.convert(mftDatas[0], 0L);
                        values[1] = MRPUtil.convert(mftDatas[1], 0L);
                        values[2] = MRPUtil.convert(mftDatas[2], 0L);
                    }
            }
            cb.set("supplyorgunitid", values[0]);
            cb.set("supplywarehouse", values[1]);
            cb.set("supplylocation", values[2]);
            
            // 按供给组织的工作日历调整需求日期
            Long date  = (Long) require.getValue(DATE.getName());
            // The demand date is first moved on the calendar for the production/supply org pair,
            // using the bodtime of the production org's priority relation, or 0 when there is
            // none. If past dates are not allowed and the result falls on or before the plan date,
            // it is recomputed from the current time. Otherwise it is recomputed once more from
            // the adjusted date. The final value goes into both the row and the bill.
            String requireProductOrgUnitID=String.valueOf(require.getValue(PRODUCTIONORGUNIT.getName()));
            OrgBasedCalendarModel sOcm = dateManager().get(requireProductOrgUnitID,supplyOrgId);
            SupplyStruct ss =(SupplyStruct)this.getPriorityRelations().get(requireProductOrgUnitID);
            int bodtime =ss==null?0:ss.getBodtime();
            date = sOcm.getDate(new Date(date),true,bodtime).getTimeInMillis();
            if(!isAllowPast()&&date<=getPlanDate().getTime())
            {
                date=sOcm.getDate(new Date(),false).getTimeInMillis();
            }
            else
            {
                date = sOcm.getDate(new Date(date),true).getTimeInMillis();
            }
            require.update(DATE.getName(), date);
            cb.set("demanddate", date);

            // Creator and modifier are the current request-context user, and both times come from
            // the system clock.
            cb.set("datasource", CollaboratePlanBillSource.CALC.getValue());
            cb.set("planprogram", planModel.getPlanId());
            cb.set("planoperatenum", runLogModel.getNumber());
            cb.set("creator", RequestContext.get().getCurrUserId());
            cb.set("createtime", System.currentTimeMillis());
            cb.set("modifier", RequestContext.get().getCurrUserId());
            cb.set("modifytime", System.currentTimeMillis());
            cb.set("plantags", tag);
            cb.set("materialplanid", require.getValue(__MATERIALPLAN__.getName()));
            cb.set("configuredcode", require.getValue(CONFIGUREDCODE.getName()));
            cb.set("tracknumber", require.getValue(TRACKNUMBER.getName()));
            cb.set("project", require.getValue(PROJECTNUMBER.getName()));
            // The bill type id depends on whether the output entity is mrp_simcolorder.
            if ("mrp_simcolorder".equals(requireDataModel.getOutputCollaborativeorder())) {
                cb.set("billtype", 1452159312150411264L);
            } else {
                cb.set("billtype", 1302008343056875520L);
            }
            /*
             * demandbillentity	需求单据实体
             * demandbill	需求单据编号
             * demandbillid	需求单据内码
             * demandseq	需求单据分录序号
             * demandbillentryid	需求单据分录内码
             */
            cb.set("demandbillentity", require.getValue(ORIGIN_BILLENTITY.getName()) != null
                ? require.getValue(ORIGIN_BILLENTITY.getName())
                : require.getValue(BILL_ENTITY.getName()));
            // Like demandbillentity above, each demand-bill field uses the ORIGIN_ value when it
            // is non-null and otherwise falls back to the row's own bill value.
            cb.set("demandbill", require.getValue(ORIGIN_BILLNUMBER.getName()) != null
                ? require.getValue(ORIGIN_BILLNUMBER.getName())
                : require.getValue(BILLNUMBER.getName()));
            cb.set("demandbillid", require.getValue(ORIGIN_BILLID.getName()) != null
                ? require.getValue(ORIGIN_BILLID.getName())
                : require.getValue(BILLID.getName()));
            cb.set("demandseq", require.getValue(ORIGIN_BILLENTRYSEQ.getName()) != null
                ? require.getValue(ORIGIN_BILLENTRYSEQ.getName())
                : require.getValue(BILLENTRYSEQ.getName()));
            cb.set("demandbillentryid", require.getValue(ORIGIN_BILLENTRYID.getName()) != null
                ? require.getValue(ORIGIN_BILLENTRYID.getName())
                : require.getValue(BILLENTRYID.getName()));
            // 当前需求标签包含在要保存的标签中,则保存
            if (check.contains(tag)) {
                // Bills with other tags are built but not saved; their require still gets an id
                // and number below.
                bills.add(cb);
            }
            // Recorded for every row that passes the quantity check, whether or not its bill is
            // saved.
            requireToBill.put(require, new Object[] {id, num});
            // Saves in batches of 50000 and then clears the list. When the save switch is off, the
            // batch is discarded without saving.
            if (bills.size() == 50000) {
                if (isSave != null && isSave) {
                    orm.save(bills);
                }
                bills.clear();
            }
        }
        // Saves the last, partial batch under the same switch.
        if (bills.size() > 0) {
            if (isSave != null && isSave) {
                orm.save(bills);
            }
            bills.clear();
        }
        
        // 重新遍历需求，带出对应协同单据的内码和编码生成供给
        Iterator<RequireRowData> iter1 = requires.iterator();
        while (iter1.hasNext()) {
            RequireRowData require = iter1.next();
            // Rows skipped for quantity get a two-element array of nulls here.
            Object[] billValue = requireToBill.getOrDefault(require, new Object[2]);
            RowData supply = MRPUtil.createCollaborateSupplyByRequire(this, require, billValue[0], billValue[1]);
            ret.add(new RowData[] {require, supply});
        }
        return ret;
    }

    @Override
    public int savePurForecast() {
        return 0;
    }

    /**
     * Looks up the material attribute in the plan's attribute-to-bill-type map; returns null when
     * there is no entry.
     */
    @Override
    public String getRelatedSupplyBillType(int mAttr) {
        return planModel.getAttr2BillType().get(mAttr);
    }

    /**
     * Releases per-run memory by clearing the base-data cache for the run log, the BOM, require
     * and supply tables, and the material plan infos. MtPlanInfoModel is read from the service
     * registry, so it must have been registered.
     */
    @Override
    public void tearDown() {
        BaseDataServiceHelper.clearCache(runLogModel.getRunLog());
        bomDatas().clear();
        MtPlanInfoModel model = this.getService(MtPlanInfoModel.class);
        model.getMaterialPlanInfos().clear();
        requireDatas().clear();
        supplyDatas().clear();
        // 释放不内嵌到requireDatas/supplyDatas的数据
        HashMap<String, SupplyStruct> relations = getPriorityRelations();
        if (relations != null) {
            // Null relations and null priority lists are skipped; each priority setting's
            // referenced source rows are cleared in place.
            for (Map.Entry<String, SupplyStruct> e : relations.entrySet()) {
                if (e.getValue() == null) {
                    continue;
                }
                ArrayList<PrioritySettingDatas> list = e.getValue().getRequirePrioritys();
                if (list == null) {
                    continue;
                }
                for (PrioritySettingDatas s : list) {
                    s.getRefTbl().getSrcDatas().getDatas().clear();
                }
            }
        }
    }

    @Override
    public boolean isOnWayTransfer(String orgId) {
        return planModel.isOnWayTransfer(orgId);
    }

    @Override
    public MRPCooperateParamStruct getMRPCooperateParamStruct(Long orgId, String materialAttr) {
        return null;
    }

    @Override
    public OORBillResolveStrategy getOORDataResolveStrategy() {
        return planModel.getOORDataResolveStrategy();
    }

    public HashMap<String, MRPCooperateParamStruct> getCooperateParams() {
        return cooperateParams;
    }

    @Override
    public int saveRuntimeData() {
        return 0;
    }

    /**
     * Writes the value both to the local map and to the cache under the prefixed key.
     */
    @Override
    public void putCustomParams(String key, String value) {
        contextParams.put(key, value);
        MRPCacheManager.getInst().putData(this, USER_PARAMS + "\001" + key, value);
    }

    /**
     * The first lookup of a key reads the cache and stores the result locally, even when it is
     * null. Later calls never reread the cache, so later cache changes for that key are not seen
     * here.
     */
    @Override
    public String getCustomParams(String key) {
        if (!contextParams.containsKey(key)) {
            String value = MRPCacheManager.getInst().getData(this, USER_PARAMS + "\001" + key);
            contextParams.put(key, value);
            return value;
        } else {
            return contextParams.get(key);
        }
    }

    @Override
    public boolean isStandardPart() {
        return planModel.isStandardPart();
    }

    @Override
    public boolean isSpecialPart() {
        return planModel.isSpecialPart();
    }

    @Override
    public boolean isChoosablePart() {
        return planModel.isChoosablePart();
    }

    @Override
    public boolean isUnrecongnisePart() {
        return planModel.isUnrecongnisePart();
    }

    /**
     * Builds a new environment for the same run. It loads the run log by this context id and
     * constructs a new instance, whose init adopts the stored id. It then copies every non-static,
     * non-final field by reflection, overwriting the collaborators init just built. The copy is
     * shallow: models, maps and caches are shared, and only calcBalanceDetails is fresh. Any
     * failure is logged and rethrown as RuntimeException.
     */
    @Override
    public KDCloudMRPEnv copy() {
        try {
            // queryOne fetches only the id; loadSingle then loads the full record that the
            // constructor reads.
            DynamicObject runLog = orm.queryOne("mrp_caculate_log", "id",
                    new QFilter[] {
                        new QFilter("mrpid", "=", mrpContextId)
            });
            runLog = BusinessDataServiceHelper.loadSingle(runLog.get("id"), "mrp_caculate_log");
            KDCloudMRPEnv ret = new KDCloudMRPEnv(runLog);
            // Walks only the fields declared in KDCloudMRPEnv itself, not those of any subclass.
            for (Field f : KDCloudMRPEnv.class.getDeclaredFields()) {
                int modifiers = f.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                    continue;
                }
                java.lang.reflect.AccessibleObject.setAccessible(new AccessibleObject[] {
                    f
                }, true);
                f.set(ret, f.get(this));
            }
            ret.calcBalanceDetails = new DataBalanceTable();
            
            return ret;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new RuntimeException("clone KDCloudMRPEnv failed", e);
        }        
    }

    @Override
    public int[] getSupplyPrioritys() {
        return planModel.getSupplyPrioritys();
    }
    
    @Override
    public Integer getSupplyPrioritys(String resDataId) {
        return planModel.getSupplyPrioritys(resDataId);
    }

    @Override
    public void setCurrentResolveMaterial(String materialId) {
        this.currentMaterialId = materialId;
    }

    @Override
    public String getCurrentResolveMaterial() {
        return currentMaterialId;
    }

    /**
     * Marks the run as stopped with an error, but only when the stored status is still RUNNING;
     * any other status is left as it is. It uses a fresh recorder over the reloaded log. A new
     * step log is appended after the existing entries (entry count + 1), its result and messages
     * are set, the run status becomes ERROR_STOP, and everything is saved.
     */
    @Override
    public void onMasterLost() {
        DynamicObject runlog = orm.queryOne("mrp_caculate_log", "id", 
                new QFilter[] {
                    new QFilter("mrpid", "=", mrpContextId)
                    });
        runlog = BusinessDataServiceHelper.loadSingle(runlog.get("id"), "mrp_caculate_log");
        String currentStatus = runlog.getString("calculatestatus");
        if (MRPExecuteStatus.RUNNING.getValue().equals(currentStatus)) {
            KDCloudLogRecorder logRecorder = new KDCloudLogRecorder(orm, runlog);
            logRecorder.createStepLog(runlog.getDynamicObjectCollection("entryentity").size() + 1, Tips.getCalcEnd());
            logRecorder.updateStepLog("entryresult", MRPExecuteStatus.ERROR_STOP.getAlias());
            logRecorder.updateStepLog("entrydetailmsg", "MRPCalcMaster lost");
            logRecorder.updateStepLog("entrydetailmsg_tag", "MRPCalcMaster lost");
            logRecorder.updateRunLog("calculatestatus", MRPExecuteStatus.ERROR_STOP.getValue());
            logRecorder.saveStepLog(true);
        }        
    }

    @Override
    public Long getDetailId() {
        return runLogModel.getDetailId();
    }

    @Override
    public Map<String, Object> getMaterialPlanInfo(String materialId, String orgId){
        return planInfoModel.getMaterialPlanInfo(materialId, orgId);
    }

    @Override
    public Map<String, Object> getMaterialPlanInfo(String materialId, String orgId, Map<String, Object> extendDimVals) {
        return planInfoModel.getMaterialPlanInfo(materialId, orgId, extendDimVals);
    }

    @Override
    public void loadSupplyMaterialExtProps(RowData rowData) {
        resDataModel.getSupply().loadSupplyMaterialExtProps(rowData);
    }

    @Override
    public Object getPlanDataByParam(String param) {
        return planModel.getPlanDataByParam(param);
    }
    @Override
    public List<Long> getAllPlanTags(){
        return planModel.getAllPlanTags();
    }

    @Override
    public String[] getPlanTagInfo(String id) {
        return cacheDatas.getPlanTagInfo(id);
    }

    @Override
    public Map<Long, List<MergeCycleVo>> getSpecialCycleCache() {
        return specialCycleCache;
    }

    @Override
    public Map<String, BigDecimal> getRichQtyMap() {
        return this.richQtyMap;
    }

    @Override
    public Map<Long, List<DataBalanceTable.RSMapping>> getRsMappings() {
        return rsMappingMap;
    }

    private FlexFieldDataTable flexDatas;
    /**
     * Synchronized lazy creation. The ENABLE_MATERIAL_EXT_PROPS config value is cast to Boolean,
     * so it must be a Boolean or null.
     */
    @Override
    public synchronized FlexFieldDataTable getFlexDataTable() {
        if (flexDatas == null) {
            flexDatas = new FlexFieldDataTable(this, (Boolean)getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS));
        }
        return flexDatas;
    }

    /**
     * Live maps that callers fill through their getters; copy() shares them between environments.
     */
    private Map<String, List<Map<String, Object>>> reserveCache = new HashMap<String, List<Map<String, Object>>>(2);
    private Map<String, Set<String>> removePlanOrders = new HashMap<String, Set<String>>(2);

    @Override
    public Map<String, List<Map<String, Object>>> getReserveCacheData() {
        return this.reserveCache;
    }
    
    @Override
    public Map<String, Set<String>> getRemovePlanOrders() {
        return this.removePlanOrders;
    }
    
    /**
     * Per-instance scratch parameters. getLocalParams casts unchecked and returns null for unknown
     * keys; createCollaborateSupply handles null with its Boolean.TRUE fallback.
     */
    private Map<String, Object> localCache = new HashMap<String, Object>();
    @Override
    public void putLocalParam(String key, Object val) {
        localCache.put(key, val);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getLocalParams(String key) {
        return (T) localCache.get(key);
    }

    @Override
    public boolean isSpecialPlan() {
        return this.planModel.isSpecialPlan();
    }

    public static interface IMaterialPlanInfoApply {
        
        /**
         * @param params: key: field name; value: field value;
         * @return key: field alias index; value: field value;
         */
        Map<String, Object> toMap( Map<String, Object> params);
        
        /**
         * @param values: key: field index, value: field value;
         */
        void apply(HashMap<Integer, Map<String, Object>> values);
    }
}
