package kd.mmc.mrp.integrate.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.common.util.MRPORGUtil;
import kd.mmc.mrp.common.util.SupplypriorityComparotor;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.fomula.Expr;
import kd.mmc.mrp.framework.fomula.ParseException;
import kd.mmc.mrp.model.PriorityLevelFieldSrcDefine;
import kd.mmc.mrp.model.PrioritySettingDatas;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.StockSetUpEnum;
import kd.mmc.mrp.model.enums.select.PriorityEntryFieldType;
import kd.mmc.mrp.model.enums.status.MRPPlanModelStatus;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.enums.strategy.BillSupplyStrategy;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelCalcMode;
import kd.mmc.mrp.model.struct.InvSupplyStruct;
import kd.mmc.mrp.model.struct.InvWareHouseStruct;
import kd.mmc.mrp.model.struct.MaterialStruct;
import kd.mmc.mrp.model.struct.OrgSupplyStruct;
import kd.mmc.mrp.model.struct.SupplyOrgTypeStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.DynamicPriorityLevelDataTable;
import kd.mpscmm.msplan.mrp.business.helper.PlanScopeHelper;

public class PlanModel implements IResDataInfo {

    protected DynamicObject plan;

    private HashSet<String> orgs = new HashSet<>();

    private HashSet<String> requirorgs = new HashSet<>();

    private HashSet<String> supplyorgs = new HashSet<>();

    private HashMap<String, SupplyStruct> priorityRelations = new HashMap<>(); //记录每个需求组织对应的供应组织

    private HashMap<String, List<InvWareHouseStruct>> centerWarehouse = new HashMap<>();

    private HashMap<String, BillSplitStrategy> strategys;

    private HashMap<Integer, String> attr2BillType = new HashMap<>();

    private CalEnv env;

    private DynamicObjectCollection resPrioritys;

    private HashSet<String> enabledRequires;

    private HashSet<String> enabledSupplys;

    private List<Long> allPlanTags;

    private Map<String,String> wipSupply2Require = new HashMap<>();

    private boolean isSpecialPlan = false;

    private boolean isEnablePlanScope = false;





    public PlanModel(CalEnv env) {
        this.env = env;
        env.addService(PlanModel.class, this);
    }

    // 初始化
    public void init() {
        RunLogModel runLogModel = env.getService(RunLogModel.class);

        CacheDatas cacheDatas = env.getService(CacheDatas.class);

        Long planId = runLogModel.getPlanId();
        String planEntity = runLogModel.getPlanEntity();
        plan = cacheDatas.reloadDataById(planEntity, planId);

        setDefaultInvlevel();

        if (!MRPPlanModelStatus.APPROVED.getValue().equals(plan.getString("status"))) {
            throw new MRPBizException(Errors.getUnapprovedPlan(), plan.getString("number"));
        }

        isEnablePlanScope = PlanScopeHelper.isEnablePlanScope() && planGramHasPropertyContainEntryFields("entryplanscope");
        initOrgFilters();
        initAttr2BillType();
        //供应资源优先级排序
        getResPrioritys().sort(new SupplypriorityComparotor());
    }

    public boolean isSpecialPlan() {
        return isSpecialPlan;
    }

    public boolean isEnablePlanScope() {
        return isEnablePlanScope;
    }

    private void setDefaultInvlevel() {
        Boolean cfgValue = env.getCfgValue(EnvCfgItem.INV_LEVEL_CALC);

        env.createLogRecorder();

        if (cfgValue) {
            boolean reorderPoint = isReorderPoint();
            boolean maxMinInventory = isMaxMinInventory();
            if (!reorderPoint && !maxMinInventory)
                return;

            Long invLevel = getInvLevel();
            if (invLevel != null && invLevel > 0) {

                DynamicObject invLevelObj = BusinessDataServiceHelper.loadSingle(invLevel, "msplan_invlevel");

                plan.set("invlevel", invLevelObj);

            }
        } else {
            IMRPEnvProvider ctx = ((IMRPEnvProvider) env);
            if (!ctx.isMRP() && !ctx.isMPS())
                throw new KDBizException(ResManager.loadKDString("未启用库存水位计算参数，不能只运行再订货点或最大最小库存计算。", "PlanModel_1", "mmc-mrp-mservice", new Object[0]));
        }

    }

    //获取计划参数所以选择了的计划标签，不能直接获取entity,因为分录名字不一样
    public List<Long> getAllPlanTags() {
        if (allPlanTags != null) {
            return allPlanTags;
        }

        List<Long> list = new ArrayList<Long>(0);
        Object value = getPlanDataByParam("plantags");

        if (value instanceof DynamicObjectCollection) {
            list = new ArrayList<Long>(((DynamicObjectCollection) value).size());
            for (DynamicObject data : (DynamicObjectCollection) value) {
                Long planTagId = data.getLong("fbasedataid_id");
                list.add(planTagId);
            }
        }
        allPlanTags = list;
        return list;
    }

    public PriorityLevelCalcMode getPriorityLevelCalcMode() {
        String cm = plan.getString("computemode");
        return PriorityLevelCalcMode.parse(cm);
    }

    public PriorityLevelApplyType getPriorityLevelApplyType() {
        String appmode = (String) plan.get("appmode");
        return PriorityLevelApplyType.parse(appmode);
    }

    public Object getTolerOfForward() {
        return plan.get("earlytoler");
    }

    public Object getTolerOfDelay() {
        return plan.get("delaytoler");
    }

    public int getPlanOutLook() {
        return plan.getInt("planoutlook");
    }

    public Object advanceAdjustPeriod() {
        return plan.get("allowleadtime");
    }

    public Object delayAdjustPeriod() {
        return plan.get("allowdelaytime");
    }

    public int requireDelayPeriod() {
        if ("1".equalsIgnoreCase(plan.getString("outofdate")))
            return -1;

        return plan.getInt("day");
    }

    public int supplyDelayPeriod() {
        if ("1".equalsIgnoreCase(plan.getString("scoutofdate")))
            return -1;

        return plan.getInt("scday");
    }


    public Long getCompOrgId() {
        return 0L;
    }

    //计划创建组织
    public String getPlanOrgId() {
        return plan.getDynamicObject("createorg").getString("id");
    }

    //是否计算部件损耗率
    public boolean isScrapRation() {
        return plan.getBoolean("islossrate");
    }

    //是否计算部件成品率
    public boolean isYield() {
        return plan.getBoolean("isyield");
    }

    //是否计算物料替代
    public boolean isReplace() {
        return plan.getBoolean("isreplace");
    }

    //调整影响范围
    public String getAdjustEffectSet() {
        return plan.getString("adjusteffectset");
    }

    //获取是否选中MRP业务场景
    public boolean isMRP() {
        return plan.getBoolean("ismrp");
    }

    //获取是否选中MPS业务场景
    public boolean isMPS() {
        return plan.getBoolean("ismps");
    }

    //获取是否选中reorderpoint业务场景
    public boolean isReorderPoint() {
        return plan.getBoolean("isreorderpoint");
    }

    //获取是否选中maxMininv业务场景
    public boolean isMaxMinInventory() {
        return plan.getBoolean("hiloinv");
    }

    private Long invLevelId = -1L;

    public Long getInvLevel() {
        Boolean cfgValue = env.getCfgValue(EnvCfgItem.INV_LEVEL_CALC);
        if (cfgValue) {
            if (invLevelId != null && invLevelId == -1) {

                IDataEntityType dataEntityType = plan.getDataEntityType();

                boolean exist = dataEntityType.getProperties().containsKey("invlevel");
                if (!exist) {
                    return null;
                }
                DynamicObject invDyn = plan.getDynamicObject("invlevel");
                if (invDyn == null) {
                    invLevelId = getDefaultInvlevelId();
                } else {
                    invLevelId = invDyn.getLong("id");
                }
                return invLevelId;
            } else {
                return invLevelId;
            }
        } else {
            return null;
        }
    }

    private Long getDefaultInvlevelId() {
        String ctrlView = MRPORGUtil.getCtrlViewByEntityType("msplan_invlevel");
        Long planOrgId = Long.parseLong(this.getPlanOrgId());
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", '1');
        QFilter typeFilter = new QFilter("type", "=", "A");

        Long resultId = null;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(PlanModel.class.getSimpleName(), "msplan_invlevel", "id,createorg,ctrlstrategy", new QFilter[]{statusFilter, enableFilter, typeFilter}, null)) {
            //1、创建组织与计划组织相同则直接取该条；2、否则取管控策略为5的；3、再否则取管控策略为6且计划组织在其上下级范围内的；4、都没有则返回null
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long createorg = 0L;
                if (row.get("createorg") != null) {
                    createorg = row.getLong("createorg");
                }
                //创建组织与计划组织相同，则返回该条
                if (planOrgId.equals(createorg)) {
                    return row.getLong("id");
                }
                //管控策略为5，取该条
                if (row.get("ctrlstrategy") != null && "5".equals(row.getString("ctrlstrategy"))) {
                    resultId = row.getLong("id");
                }
                //管控策略为6，计划组织在创建组织的上下级范围内则取该条
                if (resultId == null && row.get("ctrlstrategy") != null && "6".equals(row.getString("ctrlstrategy"))) {
                    Set<Long> orgSet = new HashSet<>(16);
                    List<Long> superOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(ctrlView, createorg);
                    List<Long> orgList = new ArrayList<>(2);
                    orgList.add(createorg);
                    List<Long> subOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(ctrlView, orgList, true);
                    addScopeOrgs(orgSet, superOrgs);
                    addScopeOrgs(orgSet, subOrgs);
                    if (orgSet.contains(planOrgId)) {
                        resultId = row.getLong("id");
                    }
                }
            }
        }
        return resultId;
    }

    private void addScopeOrgs(Set<Long> orgSet, List<Long> superOrgs) {
        for (Long org : superOrgs) {
            orgSet.add(org);
        }
    }

    public OORBillResolveStrategy getOORDataResolveStrategy() {
        return OORBillResolveStrategy.parse(plan.getString("outofrange"));
    }

    // 获取标准件
    public boolean isStandardPart() {
        return plan.getBoolean("iscommon");
    }

    // 获取特殊件
    public boolean isSpecialPart() {
        return plan.getBoolean("iscustomize");
    }

    // 计划多BOM选中
    public boolean isChoosablePart() {
        return plan.getBoolean("isselection");
    }

    public boolean isUnrecongnisePart() {
        return plan.getBoolean("isnotsetup");
    }

    // 获取仓库参数，是否考虑在途调拨
    public boolean isCenterWarehouse() {
        return planGramHasProperty("iscenterwarehouse") && plan.getBoolean("iscenterwarehouse");
    }

    // 获取计划参数 预留优化分组参数
    public boolean isReserve() {
        return planGramHasProperty("isreserve") && plan.getBoolean("isreserve");
    }

    // 获取计划参数 释放方式
    public String getReleaseMode() {
        return (String) getPlanDataByParam("releasemode", "");
    }

    // 获取计划参数，预占分配方案（软预留释放方式）
    public String getOcpWeakReserve() {
        return (String) getPlanDataByParam("ocpweakreserve", "");
    }

    //获取是否包含某一参数
    private boolean planGramHasProperty(String prop) {
        DataEntityPropertyCollection depc = plan.getDataEntityType().getProperties();
        return depc.containsKey(prop);
    }

    private boolean planGramHasPropertyContainEntryFields(String prop) {
        if (plan.getDataEntityType() instanceof MainEntityType) {
            return ((MainEntityType) plan.getDataEntityType()).getAllFields().containsKey(prop);
        }
        return false;
    }

    public Object getPlanDataByParam(String param) {
        return getPlanDataByParam(param, null);
    }

    public Object getPlanDataByParam(String param, Object defaultValue) {
        if (plan == null)
            return defaultValue;
        if (planGramHasProperty(param))
            return plan.get(param);
        else
            return defaultValue;
    }

    private void initStrategys() {
        strategys = new HashMap<>();

        DynamicObjectCollection entrys = plan.getDynamicObjectCollection("rearentryentity");
        for (DynamicObject e : entrys) {
            DynamicObject billType = e.getDynamicObject("entryentitytype");

            if (billType == null) {
                throw new KDBizException(Errors.getPlanAdjustStrategyIsnullError(), new Object[]{plan.getString("number")});
            }

            String bt = billType.getString("id");
            BillSplitStrategy bs = BillSplitStrategy.parseString(e.getString("adjuststrategy"));

            strategys.put(bt, bs);
        }
    }

    public HashMap<String, BillSplitStrategy> getStrategys() {
        if (strategys == null) {
            initStrategys();
        }
        return strategys;
    }

    private void initAttr2BillType() {

    }

    public HashMap<Integer, String> getAttr2BillType() {
        return attr2BillType;
    }

    public HashSet<String> getOrgs() {
        return orgs;
    }

    public HashSet<String> getRequirorgs() {
        return requirorgs;
    }

    public HashSet<String> getSupplyorgs() {
        return supplyorgs;
    }

    public HashMap<String, SupplyStruct> getPriorityRelations() {
        return priorityRelations;
    }

    //获取需求组织与供货组织的关联关系
    public SupplyOrgTypeStruct getSupplyOrgTypeRelations(String requireOrg, String mId) {
        SupplyStruct supplyStruct = priorityRelations.get(requireOrg);
        String type = "";
        boolean isExist = false;
        for (Map.Entry<String, SupplyOrgTypeStruct> entry : supplyStruct.getOrgSupplys().entrySet()) {
            String typeId = entry.getKey();
            SupplyOrgTypeStruct supplyOrgTypeStruct = entry.getValue();

            if ("".equals(type) && supplyOrgTypeStruct.getIsDefault()) {
                type = typeId;
            }

            for (Map.Entry<String, OrgSupplyStruct> entry1 : supplyOrgTypeStruct.getMap().entrySet()) {
                OrgSupplyStruct orgSupplyStruct = entry1.getValue();
                if (orgSupplyStruct.getMaterialIds().contains(mId)) {
                    type = typeId;
                    isExist = true;
                    break;
                }
            }
            if (isExist)
                break;
        }
        return supplyStruct.getOrgSupplys().get(type);
    }

    public HashMap<String, List<InvWareHouseStruct>> getCenterWarehouse() {
        return centerWarehouse;
    }

    //初始化需求组织范围
    private void initOrgFilters() {
        ORM.create();
        CacheDatas cacheDatas = env.getService(CacheDatas.class);

        //判断是否为新节点模型逻辑
        boolean isnew = getIsNew();
        List<InvSupplyStruct> centerWarehouseAwareSupplyOrgs = new ArrayList<>();
        if (isnew) {
            //多节点，获取节点定义信息

            Object orgrangid = plan.get("orgrangid_tag");

            List<Long> list = new ArrayList<Long>(8);
            List<QFilter> qlist = new ArrayList<>(8);

            String mulid = plan.getDynamicObject("mul").getString("id");
            QFilter qFilter_enable = new QFilter("enable", "=", "1");
            QFilter qFilter_par = new QFilter("parentdnyid", "=", mulid);
            qlist.add(qFilter_enable);
            qlist.add(qFilter_par);

            if (orgrangid != null && !orgrangid.toString().isEmpty()) {
                list.addAll((Collection<? extends Long>) SerializationUtils.deSerializeFromBase64(orgrangid.toString()));
            }

            qlist.add(new QFilter("demandorg", "in", list));

            Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("mrp_nodedetails", qlist.toArray(new QFilter[qlist.size()]));

            for (Map.Entry<Object, DynamicObject> mapEntry : objectDynamicObjectMap.entrySet()) {
                DynamicObject dynamicObject = mapEntry.getValue();
                SupplyStruct struct = new SupplyStruct();

                String orgId = dynamicObject.getDynamicObject("stockdemandorg").getString("id");

                orgs.add(String.valueOf(orgId));
                requirorgs.add(String.valueOf(orgId));
                supplyorgs.add(String.valueOf(orgId));

                priorityRelations.put(String.valueOf(orgId), struct);

                //库存供应策率明细
                DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("stocksorgentrentryentity");

                struct.setBodtime(dynamicObject.getInt("bodtime"));

                String stocksetup = dynamicObject.getString("stocksetup");
                struct.setStockSetUp(stocksetup);

                //库存类型、库存状态
                MulBasedataDynamicObjectCollection stocktypes = (MulBasedataDynamicObjectCollection) dynamicObject.get("stocktype");
                MulBasedataDynamicObjectCollection stockstatus = (MulBasedataDynamicObjectCollection) dynamicObject.get("stockstatus");

                if (stocktypes != null && stocktypes.size() != 0) {
                    for (DynamicObject stocktype : stocktypes) {
                        struct.getStockTypes().add(stocktype.getString("fbasedataid_id"));//库存类型
                    }
                }
                if (stockstatus != null && stockstatus.size() != 0) {
                    for (DynamicObject stockstatu : stockstatus) {
                        struct.getStockStatus().add(stockstatu.getString("fbasedataid_id"));//库存状态
                    }
                }


                for (int j = 0; j < entrys.size(); j++) {
                    DynamicObject e = (DynamicObject) entrys.get(j);

                    String supplyOrgId = e.getDynamicObject("storageorg").getString("id");//供应组织
                    this.orgs.add(supplyOrgId);

                    InvSupplyStruct inv = new InvSupplyStruct();
                    inv.setPriority(e.getBigDecimal("priority"));
                    inv.setRatio(e.getBigDecimal("stockscale"));

                    struct.getInvSupplys().put(supplyOrgId, inv);
                }

                //库存供应参数仓库明细
                for (DynamicObject e : dynamicObject.getDynamicObjectCollection("stocksetupentryentity")) {

                    InvWareHouseStruct ware = new InvWareHouseStruct();
                    String supplyOrgId = e.getDynamicObject("stockorg").getString("id");//供应组织
                    this.orgs.add(supplyOrgId);
                    String wareHouseId = e.getDynamicObject("stocknumber") == null ? null : e.getDynamicObject("stocknumber").getString("id");//仓库
                    String locationId = e.getDynamicObject("stockindex") == null ? null : e.getDynamicObject("stockindex").getString("id");//仓位

                    ware.setPriority(e.getBigDecimal("supplypriority"));
                    ware.setWarehouseId(wareHouseId);
                    ware.setLocationId(locationId);
                    ware.setWasteWH(e.getBoolean("wastewarehouse"));

                    InvSupplyStruct inv = setInvStruct(struct, supplyOrgId);

                    if (!inv.isContainsCenterWarehouse()
                            && BigDecimal.ZERO.compareTo(ware.getPriority()) >= 0
                            && !StockSetUpEnum.IS_NOT_MRP_WAREHOUSE.getValue().equalsIgnoreCase(stocksetup)) {
                        inv.setContainsCenterWarehouse(true);
                        inv.setCenterWarehouseId(ware.getWarehouseId());
                        inv.setCenterLocationId(ware.getLocationId());

                        centerWarehouseAwareSupplyOrgs.add(inv);
                    }

                    inv.getInvWareHouses().add(ware);
                }

                //物料定义
                entrys = dynamicObject.getDynamicObjectCollection("materialsetup");
                initMaterialSet(entrys, struct);

                DynamicObject netDyn = dynamicObject.getDynamicObject("demandorg");
                if (netDyn != null) {
                    String defTypeId = getGlobalId();
                    //默认供货组织分录
                    entrys = dynamicObject.getDynamicObjectCollection("defaultsupply");
                    for (int j = 0; j < entrys.size(); j++) {
                        DynamicObject e = (DynamicObject) entrys.get(j);
                        String supplyOrgId = e.getDynamicObject("defaultsupplyorg").getString("id"); //供货组织
                        this.orgs.add(supplyOrgId);
                        supplyorgs.add(supplyOrgId);

                        SupplyOrgTypeStruct defsots = struct.getOrgSupplys().get(defTypeId);
                        if (defsots == null) {
                            defsots = new SupplyOrgTypeStruct();
                        }
                        defsots.setIsDefault(Boolean.TRUE);
                        initSupplyOrgType_new(defsots, dynamicObject, e.getString("defaultsupplyrule"), e.getBigDecimal("supplyratio"), defTypeId, supplyOrgId, false);
                        struct.getOrgSupplys().put(defTypeId, defsots);
                    }

                    entrys = dynamicObject.getDynamicObjectCollection("supplyorgentryentity");//供货组织供货范围分录
                    for (int j = 0; j < entrys.size(); j++) {
                        DynamicObject e = (DynamicObject) entrys.get(j);
                        String supplyOrgId = e.getDynamicObject("supplyorg").getString("id");
                        this.orgs.add(supplyOrgId);
                        supplyorgs.add(supplyOrgId);

                        String typeId = e.getDynamicObject("ssupplyorggroup").getString("id");
                        SupplyOrgTypeStruct sots = struct.getOrgSupplys().get(typeId);
                        if (sots == null) {
                            sots = new SupplyOrgTypeStruct();
                            sots.setIsDefault(Boolean.FALSE);
                            initSupplyOrgType_new(sots, dynamicObject, e.getString("supplyrule"), e.getBigDecimal("supplyproportion"), typeId, supplyOrgId, true);
                            struct.getOrgSupplys().put(typeId, sots);
                        } else {
                            initSupplyOrgType_new(sots, dynamicObject, e.getString("supplyrule"), e.getBigDecimal("supplyproportion"), typeId, supplyOrgId, true);
                        }
                    }
                }

                initReqiurePrioritySettings(dynamicObject, struct);
            }
        } else {  //老模型原来的逻辑

            boolean isoutofrangewarehouse = (Boolean) getPlanDataByParam("isoutofrangewarehouse", Boolean.FALSE);

            DynamicObjectCollection orgs = plan.getDynamicObjectCollection("orgentryentity");
            for (DynamicObject org : orgs) {
                SupplyStruct struct = new SupplyStruct();
                DynamicObject rOrg = org.getDynamicObject("entrydemandorg");
                String orgId = rOrg.getString("id");

                this.orgs.add(orgId);
                requirorgs.add(orgId);
                supplyorgs.add(orgId);

                priorityRelations.put(orgId, struct);

                // 查询库存供应策略
                DynamicObject invStrategy = getInvSupplyStrategy(org, struct);
                //库存供应参数
                DynamicObjectCollection entrys = invStrategy.getDynamicObjectCollection("entryentity");
                struct.setBodtime(invStrategy.getInt("bodtime"));

                String stocksetup = invStrategy.getString("stocksetup");

                struct.setStockSetUp(isoutofrangewarehouse ? "1" : stocksetup);

                for (DynamicObject entry : invStrategy.getDynamicObjectCollection("stockstypeentity")) {
                    DynamicObject stocktype = entry.getDynamicObject("stocktype");
                    boolean isMrp = entry.getBoolean("ismrp");
                    if (isMrp && stocktype != null)
                        struct.getStockTypes().add(stocktype.getString("id"));//库存类型
                }
                for (DynamicObject entry : invStrategy.getDynamicObjectCollection("entryentity2")) {
                    DynamicObject stockstatus = entry.getDynamicObject("stocktype1");
                    boolean isMrp = entry.getBoolean("ismrp1");
                    if (isMrp && stockstatus != null)
                        struct.getStockStatus().add(stockstatus.getString("id"));//库存状态
                }

                for (int j = 0; j < entrys.size(); j++) {
                    DynamicObject e = (DynamicObject) entrys.get(j);

                    String supplyOrgId = e.getDynamicObject("storageorg").getString("id");
                    this.orgs.add(supplyOrgId);

                    InvSupplyStruct inv = new InvSupplyStruct();
                    inv.setPriority(e.getBigDecimal("priority"));
                    inv.setRatio(e.getBigDecimal("stockscale"));

                    struct.getInvSupplys().put(supplyOrgId, inv);
                }

                for (DynamicObject e : invStrategy.getDynamicObjectCollection("stocksetupentry")) {

                    InvWareHouseStruct ware = new InvWareHouseStruct();
                    String supplyOrgId = e.getDynamicObject("stockorg").getString("id");
                    this.orgs.add(supplyOrgId);

                    String wareHouseId = e.getDynamicObject("stocknumber") == null ? null : e.getDynamicObject("stocknumber").getString("id");
                    String locationId = e.getDynamicObject("stockindex") == null ? null : e.getDynamicObject("stockindex").getString("id");

                    ware.setPriority(e.getBigDecimal("supplypriority"));
                    ware.setWarehouseId(wareHouseId);
                    ware.setLocationId(locationId);
                    ware.setWasteWH(e.getBoolean("wastewarehouse"));

                    InvSupplyStruct inv = setInvStruct(struct, supplyOrgId);

                    if (!inv.isContainsCenterWarehouse()
                            && BigDecimal.ZERO.compareTo(ware.getPriority()) >= 0
                            && !StockSetUpEnum.IS_NOT_MRP_WAREHOUSE.getValue().equalsIgnoreCase(stocksetup)) {
                        inv.setContainsCenterWarehouse(true);
                        inv.setCenterWarehouseId(ware.getWarehouseId());
                        inv.setCenterLocationId(ware.getLocationId());
                        centerWarehouseAwareSupplyOrgs.add(inv);
                    }

                    inv.getInvWareHouses().add(ware);
                }

                //物料定义
                entrys = invStrategy.getDynamicObjectCollection("materialsetup");
                initMaterialSet(entrys, struct);

                // 供应网络
                DynamicObject netDyn = org.getDynamicObject("entrysupplynet");
                if (netDyn != null) {
                    long netId = netDyn.getLong("id");

                    DynamicObject sn = cacheDatas.reloadDataById("mrp_definitionsupply", netId);
                    String defTypeId = DynamicObjDataUtil.getDynamicObjectStringData(sn.getDynamicObject("defsupplytype"), "id");

                    entrys = sn.getDynamicObjectCollection("orgentry");
                    for (DynamicObject e : entrys) {
                        String supplyOrgId = e.getDynamicObject("supplyorg").getString("id");
                        this.orgs.add(supplyOrgId);
                        supplyorgs.add(supplyOrgId);

                        setSupplyOrgTypeStruct(struct.getOrgSupplys(), defTypeId, sn, e);

                    }
                }
                //设置需求组织的优先级
                initReqiurePrioritySettings(org, struct);
            }
        }
        SupplyStruct struct = new SupplyStruct();
        priorityRelations.put(getPlanOrgId() + "pentryentity", struct);
        //设置计划组织的优先级
        initPlanPrioritySettings(plan, struct);

        //获取所有被中心仓参数所启用的组织和仓库
        initCenterWarehouseAwareSupplyOrgs(centerWarehouseAwareSupplyOrgs);
    }

    private void setSupplyOrgTypeStruct(Map<String, SupplyOrgTypeStruct> type2SupplyOrgTypeStruct, String defTypeId, DynamicObject sn, DynamicObject e) {
        String supplyOrgId = e.getDynamicObject("supplyorg").getString("id");
        String typeId = e.getDynamicObject("supplyorgtype").getString("id");
        SupplyOrgTypeStruct sots = type2SupplyOrgTypeStruct.get(typeId);
        if (sots == null) {
            sots = new SupplyOrgTypeStruct();
            if (defTypeId == null) {
                defTypeId = typeId;
            }
            if (typeId.equals(defTypeId))
                sots.setIsDefault(Boolean.TRUE);
            else
                sots.setIsDefault(Boolean.FALSE);

            initSupplyOrgType(sots, sn, e.getString("supplyrule"), e.getBigDecimal("supplyproportion"), typeId, supplyOrgId);

            type2SupplyOrgTypeStruct.put(typeId, sots);
        } else {
            initSupplyOrgType(sots, sn, e.getString("supplyrule"), e.getBigDecimal("supplyproportion"), typeId, supplyOrgId);
        }
    }

    // 初始化供应网络信息
    public Map<String, SupplyOrgTypeStruct> initSupplyNetWork(DynamicObject sn) {
        Map<String, SupplyOrgTypeStruct> type2SupplyOrgTypeStruct = new HashMap<>(2);

        String defTypeId = DynamicObjDataUtil.getDynamicObjectStringData(sn.getDynamicObject("defsupplytype"), "id");

        DynamicObjectCollection entrys = sn.getDynamicObjectCollection("orgentry");
        for (DynamicObject e : entrys)
            setSupplyOrgTypeStruct(type2SupplyOrgTypeStruct, defTypeId, sn, e);


        return type2SupplyOrgTypeStruct;
    }

    private final Map<String, SupplyOrgTypeStruct> defSupplyOrgTypeStructCache = new HashMap<>(4);

    public SupplyOrgTypeStruct getDefSupplyOrgTypeStruct(Long netId) {
        if (defSupplyOrgTypeStructCache.containsKey(netId.toString()))
            return defSupplyOrgTypeStructCache.get(netId.toString());

        CacheDatas cacheDatas = env.getService(CacheDatas.class);
        DynamicObject sn = cacheDatas.reloadDataById("mrp_definitionsupply", netId);
        Map<String, SupplyOrgTypeStruct> type2SupplyOrgTypeStruct = this.initSupplyNetWork(sn);
        SupplyOrgTypeStruct sots = null;
        for (Map.Entry<String, SupplyOrgTypeStruct> entry : type2SupplyOrgTypeStruct.entrySet()) {
            sots = entry.getValue();
            if (sots.getIsDefault()) {
                defSupplyOrgTypeStructCache.put(netId.toString(), sots);

                return sots;
            }
        }
        defSupplyOrgTypeStructCache.put(netId.toString(), sots);

        return sots;
    }

    //获取物料分配策略
    public SupplyOrgTypeStruct getSupplyOrgTypeStruct(Long supply_network, String orgId, String mid) {
        SupplyOrgTypeStruct defSupplyOrgTypeStruct = null;

        if (supply_network != null && supply_network > 0) {
            defSupplyOrgTypeStruct = getDefSupplyOrgTypeStruct(supply_network);
        }

        if (defSupplyOrgTypeStruct == null) {
            defSupplyOrgTypeStruct = getSupplyOrgTypeRelations(orgId, mid);
        }

        return defSupplyOrgTypeStruct;
    }

    private DynamicObject getInvSupplyStrategy(DynamicObject orgEntry, SupplyStruct struct) {
        CacheDatas cacheDatas = env.getService(CacheDatas.class);
        RunLogModel runLogModel = env.getService(RunLogModel.class);
        String runType = runLogModel.getRunType();
        DynamicObject invStrategy = orgEntry.getDynamicObject("entryinvstrategy");
        DynamicObject rOrg = orgEntry.getDynamicObject("entrydemandorg");
        if (this.isEnablePlanScope() && !"F".equals(runType)) {
            DynamicObject planScope = orgEntry.getDynamicObject("entryplanscope");
            if (planScope == null)
                throw new MRPBizException(Errors.getPlanScopeEmptyError(), rOrg.getString("name"));
            QFilter qFilterOrg = new QFilter("createorg", "=", rOrg.getPkValue());
            QFilter qFilterType = new QFilter("planscope", "=", planScope.getPkValue());
            QFilter qFilter = new QFilter("effectuate_type", "=", "A");
            Long id = 0L;
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "msplan_planscope_whs", "inv_supply_strategy", new QFilter[]{qFilter, qFilterOrg, qFilterType}, null, 1)) {
                if (dataSet.hasNext())
                    id = dataSet.next().getLong(0);
            }
            if (id <= 0L) {
                throw new MRPBizException(Errors.getPlanScopeNoDataError(), rOrg.getString("name"));
            }
            invStrategy = cacheDatas.reloadDataById("mrp_stocksupply_policy", id);
            struct.setPlanScope(planScope.getLong("id"));
        } else {
            if (invStrategy == null) {
                throw new MRPBizException(Errors.getInvSupplyStrategyEmptyError(), rOrg.getString("name"));
            }
            invStrategy = cacheDatas.reloadDataById("mrp_stocksupply_policy", invStrategy.getLong("id"));
        }
        return invStrategy;

    }


    private String getGlobalId() {
        return String.valueOf(DB.genGlobalLongId());
    }

    //是否新模型条件
    private boolean getIsNew() {
        Object containMul = getPlanDataByParam("mul");

        if (containMul != null) {
            DynamicObject mul = plan.getDynamicObject("mul");

            if (mul != null) {
                return true;
            }
        }

        return false;
    }

    private void initCenterWarehouseAwareSupplyOrgs(List<InvSupplyStruct> centerWarehouseAwareSupplyOrgs) {
        for (InvSupplyStruct iss : centerWarehouseAwareSupplyOrgs) {
            String key = String.format("%s\u0001%s",
                    iss.getCenterWarehouseId(),
                    iss.getCenterLocationId() == null ? "" : iss.getCenterLocationId());
            List<InvWareHouseStruct> centerWhs = centerWarehouse.computeIfAbsent(key, k -> new ArrayList<>(iss.getInvWareHouses().size() - 1));
            for (InvWareHouseStruct iwhs : iss.getInvWareHouses()) {
                if (BigDecimal.ZERO.compareTo(iwhs.getPriority()) >= 0)
                    continue;

                centerWhs.add(iwhs);
            }
        }
    }

    private void initSupplyOrgType(SupplyOrgTypeStruct sots, DynamicObject sn, String supplyrule, BigDecimal ratio, String typeId, String supplyOrgId) {
        OrgSupplyStruct oss = new OrgSupplyStruct();

        BillSupplyStrategy bs = BillSupplyStrategy.parseString(supplyrule);

        oss.setRatio(ratio);
        oss.setStrategy(bs);

        setMaterialIds(sn, oss, typeId);

        sots.getMap().put(supplyOrgId, oss);
    }

    private void initSupplyOrgType_new(SupplyOrgTypeStruct sots, DynamicObject sn, String supplyrule, BigDecimal ratio, String typeId, String supplyOrgId, boolean isSetMaterial) {
        OrgSupplyStruct oss = new OrgSupplyStruct();

        BillSupplyStrategy bs = BillSupplyStrategy.parseString(supplyrule);

        oss.setRatio(ratio);
        oss.setStrategy(bs);

        if (isSetMaterial) {
            setMaterialIds_new(sn, oss, typeId);
        }

        sots.getMap().put(supplyOrgId, oss);
    }

    /**
     * 作用 : 初始化物料
     */
    private void initMaterialSet(DynamicObjectCollection entrys, SupplyStruct struct) {
        for (DynamicObject e : entrys) {
            String supplyOrgId = e.getDynamicObject("materialorg").getString("id");
            orgs.add(supplyOrgId);
            String materialId = e.getDynamicObject("materiel").getString("id");

            DynamicObject warehouse = e.getDynamicObject("stock");
            String warehouseId = warehouse == null ? null : warehouse.getString("id");

            DynamicObject location = e.getDynamicObject("stockindexs");
            String locationId = location == null ? null : location.getString("id");

            InvSupplyStruct inv = setInvStruct(struct, supplyOrgId);

            MaterialStruct m = new MaterialStruct();
            m.setWarehouseId(warehouseId);
            m.setLocationId(locationId);
            m.setPriority(e.getBigDecimal("prioritylevel"));
            m.setRatio(e.getBigDecimal("stockratio"));

            inv.getMaterials().put(materialId, m);
        }
    }

    private InvSupplyStruct setInvStruct(SupplyStruct struct, String supplyOrgId) {
        InvSupplyStruct inv = struct.getInvSupplys().get(supplyOrgId);
        if (inv == null) {
            inv = new InvSupplyStruct();
            inv.setPriority(BigDecimal.ZERO);
            inv.setRatio(BigDecimal.ZERO);

            struct.getInvSupplys().put(supplyOrgId, inv);
        }

        return inv;
    }

    private void setMaterialIds(DynamicObject sn, OrgSupplyStruct oss, String typeId) {
        DynamicObjectCollection entrys = sn.getDynamicObjectCollection("materialentry");
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject e = (DynamicObject) entrys.get(i);

            String materialId = e.getDynamicObject("material").getString("id");
            String type = e.getDynamicObject("supplytype").getString("id");

            if (type.equals(typeId)) {
                oss.getMaterialIds().add(materialId);
            }
        }
    }

    private void setMaterialIds_new(DynamicObject sn, OrgSupplyStruct oss, String typeId) {
        DynamicObjectCollection entrys = sn.getDynamicObjectCollection("materialentryentity");
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject e = (DynamicObject) entrys.get(i);

            String materialId = e.getDynamicObject("materialnumber").getString("id");
            String type = e.getDynamicObject("msupplyorggroup").getString("id");

            if (type.equals(typeId)) {
                oss.getMaterialIds().add(materialId);
            }
        }
    }

    // 初始化需求方优先级
    protected void initReqiurePrioritySettings(DynamicObject orgRow, SupplyStruct struct) {
    }

    // 初始化计划方优先级
    protected void initPlanPrioritySettings(DynamicObject planOrg, SupplyStruct struct) {
        CacheDatas cacheDatas = env.getService(CacheDatas.class);

        DynamicObjectCollection settings = planOrg.getDynamicObjectCollection("pentryentity");

        Map<String, DynamicObject> id2pt = new HashMap<>(4);
        Map<String, DynamicObject> type2Relation = new HashMap<>(4);
        for (DynamicObject relation : settings) {
            DynamicObject pt = relation.getDynamicObject("pentrytypename");
            if (pt == null)
                continue;
            String id = pt.getString("id");

            if (!id2pt.containsKey(id)) {
                pt = cacheDatas.reloadDataById("mrp_priority_type", pt.getLong("id"));
                id2pt.put(id, pt);
            }

            type2Relation.put(String.format("%s-%s", id,
                    relation.getString("pentryelementtype")),
                    relation);
        }

        for (Map.Entry<String, DynamicObject> entry : id2pt.entrySet()) {
            PrioritySettingDatas requirePriority = new PrioritySettingDatas();
            struct.getRequirePrioritys().add(requirePriority);

            // 需求组织优先级类型 基础数据
            DynamicObject pt = entry.getValue();
            String id = pt.getString("id");
            // 多组优先级需求组织计划缓存数据
            DynamicPriorityLevelDataTable priotityTable =
                    new DynamicPriorityLevelDataTable(env, id);
            requirePriority.setRefTbl(priotityTable);
            requirePriority.setRelations(new ArrayList<>());

            DynamicObjectCollection pentrys = pt.getDynamicObjectCollection("entryentity");
            int colCount = 0;
            for (DynamicObject factor : pentrys) {
                PriorityEntryFieldType ft = PriorityEntryFieldType.parseString(factor.getString("elementtype"));
                if (ft == null)
                    continue;

                DynamicObject relation = type2Relation.get(String.format("%s-%s", id, ft.getValue()));
                if (relation == null)
                    continue;

                PriorityLevelFieldSrcDefine define = new PriorityLevelFieldSrcDefine();
                define.setFieldType(ft);
                define.setFullName(relation.getString("pentrydemandlogo"));
                if (!StringUtils.isEmpty(relation.getString("pentryfruncondition"))) {
                    try {
                        define.setCondition(new Expr(relation.getString("pentryfruncondition")));
                    } catch (ParseException e) {
                        throw new MRPBizException(e, new ErrorCode("FORMULA_PARSE_FAILED", relation.getString("pentryfruncondition")));
                    }
                }
                switch (ft) {
                    case DATE: {
                        String cycle = "fcombounit" + colCount;
                        String start = "fstartdate" + colCount;
                        String end = "fenddate" + colCount;
                        priotityTable.addIndexCol(cycle);
                        priotityTable.addIndexCol(start);
                        priotityTable.addIndexCol(end);
                        define.setPlanOutlook(getPlanOutLook());
                        define.setPriorityStep(factor.getInt("autoprioritystep"));
                        define.setDateStep(factor.getInt("autodatestep"));
                        define.setRelatedFieldNames(cycle, start, end);
                        colCount++;
                        break;
                    }
                    case ENTITY: {
                        String priority = "fpriority" + colCount;
                        priotityTable.addIndexCol(priority);
                        define.setRelatedFieldNames(priority);
                        define.setEntityName(factor.getDynamicObject("elementobject").getString("id"));
                        colCount++;
                        break;
                    }
                    case NUMBER: {
                        String material = "fmaterial" + colCount;
                        String numStart = "fstartnumber" + colCount;
                        String numEnd = "fendnumber" + colCount;
                        priotityTable.addIndexCol(material);
                        priotityTable.addIndexCol(numStart);
                        priotityTable.addIndexCol(numEnd);

                        define.setRelatedFieldNames(material, numStart, numEnd);
                        colCount++;
                        break;
                    }
                    default:
                        break;
                }
                requirePriority.getRelations().add(define);
            }
            requirePriority.refresh();
        }
    }

    public DynamicObjectCollection getResPrioritys() {
        if (resPrioritys == null)
            resPrioritys = plan.getDynamicObjectCollection("scentryentity");
        return resPrioritys;
    }

    // 获取参数设置的全部优先级(优先级倒序)
    private int[] prioritys;

    public int[] getSupplyPrioritys() {
        if (prioritys != null)
            return prioritys;

        HashSet<String> enabledSupplys = getEnabledSupplys();
        DynamicObjectCollection resPrioritys = getResPrioritys();

        Set<Integer> unique = new HashSet<>();
        for (int i = 0; i < resPrioritys.size(); i++) {
            DynamicObject p = (DynamicObject) resPrioritys.get(i);

            if (enabledSupplys.contains(p.getDynamicObject("resourceregisters").getString("id")))
                unique.add(p.getInt("supplypriority"));
        }

        List<Integer> all = new ArrayList<>(unique);
        all.sort(new Comparator<Integer>() {

            @Override
            public int compare(Integer o1, Integer o2) {
                return o1.compareTo(o2) * -1;
            }

        });
        prioritys = new int[all.size()];
        for (int i = 0; i < all.size(); i++)
            prioritys[i] = all.get(i);

        return prioritys;
    }

    public Integer getSupplyPrioritys(String resDataId) {
        if (StringUtils.isEmpty(resDataId))
            return 0;

        DynamicObjectCollection resPrioritys = getResPrioritys();

        for (int i = 0; i < resPrioritys.size(); i++) {
            DynamicObject p = (DynamicObject) resPrioritys.get(i);

            if (resDataId.equalsIgnoreCase(p.getDynamicObject("resourceregisters").getString("id")))
                return p.getInt("supplypriority");
        }

        return null;
    }

    public boolean isOnWayTransfer(String orgId) {
        SupplyStruct ss = getPriorityRelations().get(orgId);
        if (ss == null || ss.getInvSupplys() == null)
            return false;

        for (Map.Entry<String, InvSupplyStruct> item : ss.getInvSupplys().entrySet()) {
            if (item.getValue().isContainsCenterWarehouse())
                return true;
        }

        return false;
    }

    // 获取参数设置中勾选了需求参与计算的资源数据ID
    public HashSet<String> getEnabledRequires() {
        if (enabledRequires == null) {
            this.recordDataQueryIds(enabledRequires = new HashSet<>(),
                    plan.getDynamicObjectCollection("entryentity"),
                    "entryismrpoperat",
                    "resourceregister");
        }
        return enabledRequires;
    }

    // 获取参数设置中勾选了供应参与计算的资源数据ID
    public HashSet<String> getEnabledSupplys() {
        if (enabledSupplys == null) {
            this.recordDataQueryIds(enabledSupplys = new HashSet<>(),
                    plan.getDynamicObjectCollection("scentryentity"),
                    "entryisscmrpoperat",
                    "resourceregisters");
        }
        return enabledSupplys;
    }

    private void recordDataQueryIds(HashSet<String> record, DynamicObjectCollection settings, String enableTagField, String resRelateField) {
        for (DynamicObject e : settings) {
            if (e.getBoolean(enableTagField)) {
                String id = e.getDynamicObject(resRelateField).getString("id");
                record.add(id);
            }
        }
    }

    @Override
    public long getRequireResId() {
        return plan.getDynamicObject("demandmodel").getLong("id");
    }

    @Override
    public long getSupplyResId() {
        return plan.getDynamicObject("supplymodel").getLong("id");
    }

    @Override
    public long getBomResId() {
        return plan.getDynamicObject("demandmodel").getLong("relativeresource_id");
    }

    @Override
    public long getR2STransId() {
        return plan.getDynamicObject("relativetransfer").getLong("id");
    }

    public Long getPlanId() {
        return plan.getLong("id");
    }

    public String getPlanNumber() {
        return plan.getString("number");
    }

    public String getPlanType() {
        return plan.getDataEntityType().getName();
    }

    public DynamicObject getPlan() {
        return plan;
    }

    public static String getPlanType(DynamicObject plangram) {
        if (plangram == null) {
            return "";
        }

        List<String> list = new ArrayList<>(4);

        if (plangram.getBoolean("ismrp")) {
            list.add("MRP");
        }
        if (plangram.getBoolean("ismps")) {
            list.add("MPS");
        }
        if (plangram.getBoolean("isreorderpoint")) {
            list.add(ResManager.loadKDString("再订货点", "PlanModel_2", "mmc-mrp-mservice", new Object[0]));
        }
        if (plangram.getBoolean("hiloinv")) {
            list.add(ResManager.loadKDString("最大最小库存", "PlanModel_3", "mmc-mrp-mservice", new Object[0]));
        }

        String s = list.toString();
        return s.replace("[", "").replace("]", "").replace(", ", "/");
    }

    public Map<String,String> getWipSupply2Require(){

        DynamicObject billField = plan.getDynamicObject("wipbillfields");
        if(billField==null){
            return wipSupply2Require;
        }

        if(wipSupply2Require.isEmpty()){
            CacheDatas cacheDatas = env.getService(CacheDatas.class);

            billField = cacheDatas.reloadDataById(billField.getDataEntityType().getName(),billField.getPkValue());
            DynamicObjectCollection col = billField.getDynamicObjectCollection("entryentity");
            col.forEach(entry->{
                wipSupply2Require.put(entry.getString("destfieldflag").toUpperCase(),entry.getString("sourcefieldflag").toUpperCase());
            });
        }

        return wipSupply2Require;

    }

}
