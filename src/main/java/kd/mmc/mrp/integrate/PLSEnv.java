/*
 * Prepares and holds the runtime state for one production-line scheduling run, and marks the run
 * log with a random context id and this node's id. The caller drives it in order. initRuntimeEnv
 * validates the scheme and its order model, and it sets the scheme filters that every later query
 * depends on. getOrderModelData queries the orders to schedule, sorts them and caches them under
 * the context id. initSchemeModel builds the shifts, the work centers with their capacity results
 * and downtime, and the material-to-work-center mapping. initWorkCalendars reads the cached orders
 * back, loads work dates per work center calendar and per production organization, and rejects
 * orders that have no calendar.
 */
package kd.mmc.mrp.integrate;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.mrp.common.util.DataConversionUtil;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.exception.MRPManuStopException;
import kd.mmc.mrp.exception.PLSWarnException;
import kd.mmc.mrp.framework.IMRPDataFetcher;
import kd.mmc.mrp.framework.IMRPDataSaveResolver;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.consts.PLSErrors;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.mq.DefaultOnResponse;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.MRPMQManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.step.IMRPCallableConfigurator;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.pls.model.AbilityItemCalcResult;
import kd.mmc.mrp.pls.model.Category;
import kd.mmc.mrp.pls.model.DowntimePlan;
import kd.mmc.mrp.pls.model.OrderMaterialMananger;
import kd.mmc.mrp.pls.model.SchedulingScheme;
import kd.mmc.mrp.pls.model.WorkCalendarManager;
import kd.mmc.mrp.pls.model.WorkCenter;
import kd.mmc.mrp.pls.model.WorkCenterManager;
import kd.mmc.mrp.pls.model.WorkShift;
import kd.mmc.mrp.pls.model.WorkShiftManager;
import kd.mmc.mrp.pls.util.QueryUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 排程运行环境
 */
public class PLSEnv extends AbstractMRPEnv {

    /**
     * One ORM instance serves every query in this class and is also handed to the log recorder.
     */
    private final ORM orm = ORM.create();
    /**
     * Prefix for every algo key passed to queryDataSet, so each query is labelled "PLSEnv."
     * followed by its purpose.
     */
    private static final String ALGO_KEY = "PLSEnv.";
    private static final Log LOG = LogFactory.getLog(PLSEnv.class);
    private final DynamicObject runLog;
    /**
     * Random UUID made once per environment. It is written to the run log as mrpid, used as the
     * cache id of the sorted order dataset, and used by onMasterLost to find the run log again.
     */
    private final String mrpContextId;
    private final KDCloudLogRecorder logRecorder;
    private final IMRPEventManager mqManager;
    /**
     * volatile so that a setShutdown call from another thread is seen by isShutdown and
     * testEnvStatus.
     */
    private volatile boolean isShutdown;
    /**
     * Loaded by loadSysConfiguration at the start of initRuntimeEnv; getCfgValue reads through it.
     */
    private final KDCloudSysConfigProvider sysConfigManager;

    /**
     * Scheme-level shifts, keyed 0, 1, 2 and so on in ascending start-time order by
     * initWorkShiftManager. Per-work-center shifts are kept in workCenterManager instead.
     */
    private WorkShiftManager defaultWorkShiftManager;

    ///日历缓存
    ///维护正在运行中的日历
    private WorkCalendarManager workCalendarManager;

    /**
     * 生产中心下面的产能表和日历
     */
    private WorkCenterManager workCenterManager;

    /**
     * 物料和生产组织得到多个车间
     */
    private OrderMaterialMananger orderMaterialMananger;

    /**
     * 排程方案
     */
    SchedulingScheme schedulingScheme;

    /**
     * 按排程方案id过滤的条件
     */
    private QFilter[] schemeQFilters;

    /**
     * 二开过滤条件,由外部定义
     */
    private QFilter qFilter;

    /**
     * 运行日志单号
     * 在构造函数中读取
     */
    private final String runLogNumber;
    /**
     * 所有 Service 对象, 以类型为 key, 方便获取
     */
    private Map<Class<?>, Object> services = new HashMap<>(8);

    /**
     * The run log is changed in place (mrpid, machineid) before the recorder and MQ manager are
     * built around it, so both see the same object.
     */
    public PLSEnv(DynamicObject runLog) {
        this.mrpContextId = UUID.randomUUID().toString();
        isShutdown = false;
        this.sysConfigManager = new KDCloudSysConfigProvider();

        this.runLog = runLog;
        this.runLog.set("mrpid", mrpContextId);
        this.runLog.set("machineid", MRPRuntimeConsts.NODE_ID);
        this.logRecorder = new KDCloudLogRecorder(orm, runLog);
        // The response handler shares logRecorder with this environment, so the step logs it
        // writes go to the same run log.
        this.mqManager = new MRPMQManager(this, new DefaultOnResponse(this, logRecorder));
        this.runLogNumber = runLog.getString("number");

        // 初始化各管理器, 如要替换掉(二开), 使用 replaceService()
        this.defaultWorkShiftManager = new WorkShiftManager();
        // Each manager is both kept in a field for direct use and registered under its own class
        // for lookup through getService.
        this.addService(WorkShiftManager.class, this.defaultWorkShiftManager);
        this.workCalendarManager = new WorkCalendarManager();
        this.addService(WorkCalendarManager.class, this.workCalendarManager);
        this.workCenterManager = new WorkCenterManager();
        this.addService(WorkCenterManager.class, this.workCenterManager);
        this.orderMaterialMananger = new OrderMaterialMananger();
        this.addService(OrderMaterialMananger.class, this.orderMaterialMananger);
        this.schedulingScheme = new SchedulingScheme();
        this.addService(SchedulingScheme.class, schedulingScheme);
    }

    @Override
    public void replaceService(Object service) {
        // getClass gives the runtime class, so a subclass instance is keyed by the subclass as
        // well as by the base manager class in the branch that matches.
        Class<?> aClass = service.getClass();
        // The service is stored under its runtime class. A manager is also stored under its
        // registered base class below, so getService returns the same instance as the field.
        services.put(aClass, service);
        // 对 manager 变量重新赋值
        if (service instanceof WorkShiftManager) {
            this.defaultWorkShiftManager = (WorkShiftManager) service;
            services.put(WorkShiftManager.class, service);
        } else if (service instanceof WorkCalendarManager) {
            this.workCalendarManager = (WorkCalendarManager) service;
            services.put(WorkCalendarManager.class, service);
        } else if (service instanceof WorkCenterManager) {
            this.workCenterManager = (WorkCenterManager) service;
            services.put(WorkCenterManager.class, service);
        } else if (service instanceof OrderMaterialMananger) {
            this.orderMaterialMananger = (OrderMaterialMananger) service;
            services.put(OrderMaterialMananger.class, service);
        } else if (service instanceof SchedulingScheme) {
            this.schedulingScheme = (SchedulingScheme) service;
            services.put(SchedulingScheme.class, service);
        }
    }

    @Override
    public DynamicObject getRunLog() {
        return this.runLog;
    }

    @Override
    public void setFilter(QFilter qFilter) {
        LOG.info(ResManager.loadKDString("二开过滤条件: {}", "PLSEnv_16", "mmc-mrp-mservice", new Object[0]), qFilter);
        this.qFilter = qFilter;
    }

    @Override
    public <T> T getService(Class<?> clazz) {
        // Unchecked cast: the caller's target type decides T, so a mismatched class key fails with
        // ClassCastException at the caller's assignment, and an unknown key yields null.
        return (T) this.services.get(clazz);
    }

    @Override
    public void addService(Class<?> clazz, Object service) {
        this.services.put(clazz, service);
    }

    @Override
    public long getPlsSchemeId() {
        // Before initRuntimeEnv sets the scheme id this returns 0 rather than unboxing a null.
        return this.schedulingScheme.getSchemeId() == null ? 0 : this.schedulingScheme.getSchemeId();
    }

    @Override
    public String getRunLogNumber() {
        return this.runLogNumber;
    }

    @Override
    public String getPlanOrgId() {
        // Always returns null in this environment.
        return null;
    }

    @Override
    public String getPlanId() {
        // The same plangram value that initRuntimeEnv reads as a long scheme id, returned here as
        // a string.
        return this.runLog.getString("plangram");
    }

    @Override
    public <T> T getCfgValue(EnvCfgItem item) {
        return this.sysConfigManager.getCfgValue(item);
    }

    @Override
    public String getMRPContextId() {
        return this.mrpContextId;
    }

    @Override
    public void setShutdown() {
        this.isShutdown = true;
    }

    @Override
    public int initRuntimeEnv() {
        loadSysConfiguration();
        // The run log's plangram field holds the scheduling scheme id.
        long schemeId = this.runLog.getLong("plangram");
        this.schedulingScheme.setSchemeId(schemeId);
        String selectFields = "status, enable, cycle, workshift, classsystem, ordermodel, considerPlanDate, acrossDayShift";

        this.schemeQFilters = new QFilter[]{
                new QFilter("id", "=",
                        schemeId)
        };
        // Fetches at most one row, since the scheme id is unique.
        DataSet dataSet = orm.queryDataSet(
                ALGO_KEY + "getSchemeHead",
                "mrp_pls_scheme",
                selectFields,
                this.schemeQFilters,
                null, 1);
        try {
            if (dataSet.isEmpty()) {
                throw new MRPBizException(PLSErrors.getSchemeNoExists());
            }
            Row row = dataSet.next();
            String stauts = row.getString("status");
            String enable = row.getString("enable");
            // The scheme is accepted only with status "C" and enable "1"; any other pair stops the
            // run before any scheme value is copied.
            if (!"C".equals(stauts) || !"1".equals(enable)) {
                throw new MRPBizException(PLSErrors.getSchemeNoAudit());
            }
            long orderModelId = row.getLong("ordermodel");
            // A zero id means the scheme has no order model linked.
            if (orderModelId == 0) {
                throw new MRPBizException(PLSErrors.getOrdermodelIsNull());
            }
            QFilter[] filters = new QFilter[]{
                    new QFilter("id", "=", orderModelId)
            };
            DataSet orderModelDataSet = orm.queryDataSet(
                    ALGO_KEY + "initRuntimeEnv",
                    "mrp_resourceregister_cf",
                    "status, enable", filters, null, 1);

            try {
                // Columns are read by position, in select order: 0 is status and 1 is enable.
                Row orderModelRow = orderModelDataSet.next();
                if (!"C".equals(orderModelRow.getString(0)) || !"1".equals(orderModelRow.getString(1))) {
                    throw new MRPBizException(PLSErrors.getOrdermodelNoAudit());
                }

            } finally {
                if (orderModelDataSet != null) {
                    orderModelDataSet.close();
                }
            }

            // Scheme values are copied only after both the scheme and its order model pass
            // validation.
            this.schedulingScheme.setWorkShiftId(row.getLong("workshift"));
            this.schedulingScheme.setClassSystemId(row.getLong("classsystem"));
            this.schedulingScheme.setCycle(row.getInteger("cycle"));
            this.schedulingScheme.setConsiderPlanDate(row.getBoolean("considerplandate"));
            this.schedulingScheme.setAcrossDayShift(row.getBoolean("acrossdayshift"));
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        // Returns 0 whenever no exception is thrown.
        return 0;
    }

    @Override
    public int initWorkCalendars() {
        LOG.info(ResManager.loadKDString("[产线排程计算服务]初始化生产日历，runLogNumber: {}", "PLSEnv_17", "mmc-mrp-mservice",
                new Object[0]),
                runLogNumber);

        // Algo.getCacheDataSet is expected to throw when nothing is cached under the context id,
        // for example when getOrderModelData has not run or the two-hour cache has expired. The
        // run then continues with no calendars loaded.
        CachedDataSet cacheDataSet = null;
        try {
            cacheDataSet = Algo.getCacheDataSet(getMRPContextId());
        } catch (Exception e) {
            //缓存不存在
            return 0;
        }

        // Copies every cached order row into a list. initWorkCalendarManager shrinks this list,
        // and verifyWorkCalendar then checks what is left.
        List<Row> dataSet = cacheDataSet.getList(0, cacheDataSet.getRowCount());

        // After this call the list only holds orders whose production organization has no calendar
        // dates, so only those orders are checked against work center calendars.
        initWorkCalendarManager(dataSet);
        //验证排程的是所有物料是否有生产日历
        verifyWorkCalendar(dataSet);
        LOG.info(ResManager.loadKDString("[产线排程计算服务]初始化生产日历结束，{}，runLogNumber: {}", "PLSEnv_18", "mmc-mrp-mservice",
                new Object[0]),
                workCalendarManager, runLogNumber);

        // Reports the number of calendar entries loaded, not the number of orders.
        return this.workCalendarManager.size();
    }

    /**
     * 从订单计算表下推 获取数据
     * 1. 获取要计算的源单
     * 2. 获取订单数据
     * 3. 按照计划开始日期和订单号排序
     * 4. 将订单dataset放入缓存
     * 5. 返回订单数量
     *
     * @return 排程订单长度
     */
    @Override
    public int getOrderModelData() {
        //先拿到源单ID
        Set<Long> sourceIds = getResourceIdSet();
        // The run needs at least one data source flagged to take part in the calculation.
        if (sourceIds.isEmpty()) {
            throw new MRPBizException(PLSErrors.getSourceorderNoExists());
        }

        DataSet dataSet = null;

        //排程方案的生产组织Id
        Set<Long> productIdList = new HashSet<>();
        try {
            // Collects the production organizations listed on the scheme. Zero ids are skipped so
            // that empty entries do not become filter values.
            String selectFields = "orgentryentity.supplyorg";
            DataSet orgDataSet = orm.queryDataSet(ALGO_KEY + "getSchemeProductOrg",
                    "mrp_pls_scheme", selectFields, schemeQFilters);
            try {
                if (!orgDataSet.isEmpty()) {
                    for (Row row : orgDataSet) {
                        if (row.getLong(0) != 0) {
                            productIdList.add(row.getLong(0));
                        }
                    }
                }

            } finally {
                if (orgDataSet != null) {
                    orgDataSet.close();
                }
            }

            // When planned dates are considered, plan_finish_date is also selected. Otherwise only
            // the start date, order number and production organization are requested.
            if (schedulingScheme.getConsiderPlanDate()) {
                //考虑计划日期,额外取计划完成日期
                dataSet = DataConversionUtil.getPlsOrderDataSet(
                        sourceIds, Sets.newHashSet("plan_start_date", "plan_finish_date", "order_num", "production_org"),
                        false, productIdList, this.qFilter);
            } else {
                dataSet = DataConversionUtil.getPlsOrderDataSet(
                        sourceIds, Sets.newHashSet("plan_start_date", "order_num", "production_org"),
                        false, productIdList, this.qFilter);

            }

            //没有需要计算排程的订单
            if (dataSet == null || dataSet.isEmpty()) {
                // The order count is recorded as 0 before the warning is thrown, so later checks
                // that read it see no orders.
                this.schedulingScheme.setPlsOrderSize(0);
                throw new PLSWarnException(PLSErrors.getSourceorderNoCal());
            }

            //-------------------------------------------排序
            dataSet = dataSet.orderBy(new String[]{"plan_start_date", "order_num"});

            // The cache id equals the context id. initWorkCalendars and verifyHasWorkCenter look
            // the orders up by this id, and after two hours those lookups fall into their "cache
            // missing" branch.
            CacheHint cacheHint = new CacheHint();
            cacheHint.setCacheId(this.getMRPContextId());
            cacheHint.setTimeout(2, TimeUnit.HOURS);//设置缓存过期时间
            CachedDataSet plsOrderDataSet = dataSet.cache(cacheHint);

            int plsOrderSize = plsOrderDataSet.getRowCount();

            // Stored on the scheme so that verifyHasWorkCenter knows how many cached rows to read.
            this.schedulingScheme.setPlsOrderSize(plsOrderSize);
            return plsOrderSize;
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    @Override
    public int initSchemeModel() {
        // Sums the shift count, work center count and order-material entry count into a single
        // figure.
        int dataAmount = 0;
        //初始化班次
        dataAmount += initWorkShiftManager();
        //验证是否配置了班次
        verifyHasWorkShift();
        //初始化生产中心及产能
        dataAmount += initWorkCenterManager();
        /**
         * 构造方案 派工表和物料计算表数据
         */
        String selectFields = "matcategoryentry.category category, matcategoryentry.materialgroup materialgroup_id, matcategoryentry.material material_id, matcategoryentry.material.masterid masterid, matcategoryentry.createorg_1 createorg_1_id, matcategoryentry.workcentersubentry.workcenter workcenter_id, matcategoryentry.workcentersubentry.priority priority";
        // Rows arrive highest priority first. Rows with priority 0 are skipped in the loop and
        // never map a material to a work center.
        String orderBy = "matcategoryentry.workcentersubentry.priority desc";
        // groupIdSet is filled by initMaterial while rows are read, and sb is a buffer shared by
        // all rows.
        Set<Long> groupIdSet = new HashSet<>();
        StringBuilder sb = new StringBuilder(50);
        String algoKey = ALGO_KEY + "getMidAndWorkCenter";
        DataSet dataSet = orm.queryDataSet(algoKey, "mrp_pls_scheme", selectFields, this.schemeQFilters, orderBy);
        try {
            for (Row row : dataSet) {
                if (row.getInteger("priority") != 0) {
                    orderMaterialMananger.init(row, workCenterManager);
                    //物料id或者组id是key
                    workCenterManager.initMaterial(groupIdSet, row, sb);
                }
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        //初始化物料组
        workCenterManager.initMaterialGroup(groupIdSet);
        dataAmount += this.orderMaterialMananger.size();
        //验证是否给物料配置了生产中心
        verifyHasWorkCenter();
        return dataAmount;
    }

    /**
     * 工作班次为空的验证
     */
    private void verifyHasWorkShift() {
        Map<Integer, WorkShift> workShiftMap = this.defaultWorkShiftManager.getAll();
        // An empty scheme shift map stops the run with the no-workshift error.
        if (workShiftMap.size() == 0) {
            throw new MRPBizException(PLSErrors.getNoWorkshift());
        }
    }

    @Override
    public int saveCalcDetails() {
        // Saves nothing and always returns 0.
        return 0;
    }

    @Override
    public void testEnvStatus() {
        // Lets long loops stop cooperatively: once setShutdown has been called, the next check
        // throws the manual-stop exception.
        if (isShutdown()) {
            throw new MRPManuStopException();
        }
    }

    @Override
    public boolean isShutdown() {
        return this.isShutdown;
    }

    @Override
    public void runTask(MRPEvent event) {
        this.mqManager.publishCalcEvent(event);
    }

    @Override
    public void wait4Response() {
        this.mqManager.wait4Response();
    }

    @Override
    public IMRPEventManager getMQManager() {
        return this.mqManager;
    }

    @Override
    public IMRPDataSaveResolver createMappingSaver() {
        // Both factory methods for a saver and a fetcher return null in this environment.
        return null;
    }

    @Override
    public IMRPDataFetcher createDataFetcher() {
        return null;
    }

    @Override
    public IMRPCallableConfigurator createCallableConfigurator() {
        // init captures the calling thread's RequestContext and restore puts it on the current
        // thread. init must run on the thread that owns the context before restore runs on a
        // worker, or restore sets whatever was captured, possibly null.
        return new IMRPCallableConfigurator() {

            private RequestContext bosCtx;

            @Override
            public void restore() {
                RequestContext.set(bosCtx);
            }

            @Override
            public void init() {
                bosCtx = RequestContext.get();
            }
        };
    }

    @Override
    public IMRPExecuteLogRecorder createLogRecorder() {
        return this.logRecorder;
    }

    @Override
    public String getRunMode() {
        return this.runLog.getString("operatmodekey");
    }

    @Override
    public String getRunModeName() {
        return this.runLog.getString("operatmode");
    }

    @Override
    public String getRunLogPlanOrgId() {
        return this.runLog.getString("createorg_id");
    }

    @Override
    public void clearRuntimeEnv() {
        // The fields are set to null, but the services map still holds the managers and
        // schedulingScheme is kept. Methods that use these fields cannot run after this.
        this.defaultWorkShiftManager = null;
        this.workCalendarManager = null;
        this.workCenterManager = null;
        this.orderMaterialMananger = null;
    }

    @Override
    public Date getPlanDate() {
        return runLog.getDate("plandate");
    }

    @Override
    public Long getPlanTs() {
        Date startDate = runLog.getDate("startdate");
        Date planDate = getPlanDate();
        // Gives the offset of the start date from the plan date in whole seconds, and both dates
        // must be set. For example, plandate 00:00:00 and startdate 08:30:00 on the same day give
        // 30600.
        return (startDate.getTime() - planDate.getTime()) / 1000;
    }

    @Override
    public String getRunLogPlanOrgName() {
        return null;
    }

    @Override
    public void tearDown() {
        BaseDataServiceHelper.clearCache(this.runLog);
    }

    @Override
    public void onMasterLost() {
        // 查询运行日志 id
        DynamicObject runlog = this.orm.queryOne(
                "mrp_caculate_log",
                "id",
                new QFilter[]{
                        new QFilter("mrpid", "=", this.mrpContextId)
                }
        );

        // 重新读取一遍 run log
        runlog = BusinessDataServiceHelper.loadSingle(
                runlog.get("id"),
                "mrp_caculate_log"
        );
        String currentStatus = runlog.getString("calculatestatus");

        // Only a run still marked RUNNING is closed out; a finished or already stopped run is left
        // untouched.
        if (MRPExecuteStatus.RUNNING.getValue().equals(currentStatus)) {
            // A separate recorder is built on the freshly loaded run log, so the update writes
            // onto current data rather than onto this environment's copy.
            KDCloudLogRecorder logRecorder = new KDCloudLogRecorder(this.orm, runlog);
            // 没算完, 需要干掉

            // 新增一个步骤记录日志
            logRecorder.createStepLog(
                    runlog.getDynamicObjectCollection("entryentity").size() + 1,
                    Tips.getCalcEnd()
            );
            logRecorder.updateStepLog("entryresult", MRPExecuteStatus.ERROR_STOP.getAlias());
            logRecorder.updateStepLog("entrydetailmsg", "MRPCalcMaster lost");
            logRecorder.updateStepLog("entrydetailmsg_tag", "MRPCalcMaster lost");

            // Marks the whole run as stopped with an error, in addition to the step result.
            logRecorder.updateRunLog("calculatestatus", MRPExecuteStatus.ERROR_STOP.getValue());
            // true is passed so this last record is written even though the calculation never
            // finished.
            logRecorder.saveStepLog(true);//这条一定要写入
        }
    }

    /**
     * 加载系统级配置
     */
    private void loadSysConfiguration() {
        this.sysConfigManager.load();
    }

    @Override
    public int getCycle() {
        // Number of days the scheme plans ahead; it also caps how many work dates each calendar
        // query returns.
        return this.schedulingScheme.getCycle();
    }

    /**
     * 构造生产中心信息:
     * 1. 查询排程方案下的生产中心及其产能计算结果
     * 2. 查询生产中心关联设备的停机计划
     *
     * @return 生产中心数量
     */
    private int initWorkCenterManager() {
        // Work centers must exist before downtime can be attached, so the capacity results are
        // loaded first.
        Set<Long> workCenterIds = initWorkCenterCalcResult();
        initWorkCenterDowntimePlan(workCenterIds);
        return this.workCenterManager.size();
    }

    private void initWorkCenterDowntimePlan(Set<Long> workCenterIds) {
        // Follows work center, then its first resource, then that resource's first equipment, then
        // the equipment's downtime entries.
        Map<Long, Set<Long>> resourceId2WorkCenterIds = queryWorkCenter(workCenterIds);
        Map<Long, Set<Long>> equipmentId2ResourceIds = queryResource(resourceId2WorkCenterIds);
        queryEquipment(resourceId2WorkCenterIds, equipmentId2ResourceIds);
    }

    /**
     * 根据排程方案，获得排程方案下面生产中心的基本信息
     *
     * @return 生产中心id集合
     */
    private Set<Long> initWorkCenterCalcResult() {
        // Reads one row per capacity-result sub-entry of each work center on the scheme.
        String selectFields = "workcenterentry.workcenter_number workcenter_number_id, workcenterentry.workcenter_number.workshop workshop, workcenterentry.calcresultsubentry.ispartincalc_1 ispartincalc_1, workcenterentry.calcresultsubentry.materialgroup_2 materialgroup_2_id, workcenterentry.calcresultsubentry.material_2 material_2_id, workcenterentry.calcresultsubentry.workstype workstype, workcenterentry.calcresultsubentry.workunits workunits, workcenterentry.calcresultsubentry.precision precision, workcenterentry.calcresultsubentry.completeresult completeresult, workcenterentry.calcresultsubentry.category_2 category_2";
        DataSet dataSet = orm.queryDataSet(ALGO_KEY + "getCalcResult",
                "mrp_pls_scheme", selectFields, this.schemeQFilters, null);
        try {
            for (Row row : dataSet) {
                long workCenterId = row.getLong("workcenter_number_id");
                long workShopId = row.getLong("workshop");
                WorkCenter workCenter =
                        this.workCenterManager.computeIfAbsent(workCenterId, k -> new WorkCenter(workCenterId, workShopId));
                // A work center is registered even when none of its sub-entries take part, so it
                // still receives shifts, downtime and calendars.
                if (row.getBoolean("ispartincalc_1")) {
                    // 按类别取物料或物料组作为key
                    long key = Category.MATERIAL.getValue().equals(row.getString("category_2"))
                            ? row.getLong("material_2_id") : row.getLong("materialgroup_2_id");
                    // A later participating row with the same key replaces the earlier one when
                    // put behaves like a map put.
                    workCenter.put(key, new AbilityItemCalcResult(row));
                }
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        // Includes every work center on the scheme, whether or not it has participating capacity
        // results.
        return this.workCenterManager.getId2WorkCenter().keySet();
    }

    private void queryEquipment(Map<Long, Set<Long>> resourceId2WorkCenterIds, Map<Long, Set<Long>> equipmentId2ResourceIds) {
        LOG.info(ResManager.loadKDString("[产线排程计算服务]查询设备资源，equipmentId2ResourceIds: {}，runLogNumber: {}", "PLSEnv_19", "mmc-mrp-mservice",
                new Object[0]),
                equipmentId2ResourceIds.keySet(), runLogNumber);

        // Index 0 is filled below, and indexes 1 and 2 are the audited and enabled filters.
        String selectFields = "id, entryentity.begintime, entryentity.endtime";
        QFilter[] filters = createCommonFilters(3);
        filters[0] = new QFilter("id", "in", equipmentId2ResourceIds.keySet());
        // Begin times ascend, so each work center receives its downtime plans in start order.
        DataSet dataSet = this.orm.queryDataSet(ALGO_KEY + "queryEquipment", "mpdm_equipment", selectFields, filters, "entryentity.begintime asc");
        try {
            for (Row row : dataSet) {
                // Several resources can point at one equipment, and several work centers at one
                // resource, so one downtime row may be added to many work centers.
                Set<Long> resourceIds = equipmentId2ResourceIds.getOrDefault(row.getLong(0), Collections.emptySet());
                for (Long resourceId : resourceIds) {
                    Set<Long> workCenterIds = resourceId2WorkCenterIds.getOrDefault(resourceId, Collections.emptySet());
                    for (Long workCenterId : workCenterIds) {
                        // Ids come from resourceId2WorkCenterIds, which was queried from the
                        // manager's own work center ids.
                        WorkCenter workCenter = this.workCenterManager.getWorkCenter(workCenterId);
                        //此判断必须判断日期类型是否为null
                        if (row.getDate(1) != null && row.getDate(2) != null) {
                            workCenter.addDowntimePlan(new DowntimePlan(row.getDate(1), row.getDate(2)));
                        }
                    }
                }
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        LOG.info(ResManager.loadKDString("[产线排程计算服务]查询设备资源结束，workCenters: {}，runLogNumber: {}", "PLSEnv_20",
                "mmc-mrp-mservice", new Object[0]),
                this.workCenterManager.getId2WorkCenter().values(), runLogNumber);
    }

    private Map<Long, Set<Long>> queryResource(Map<Long, Set<Long>> resourceId2WorkCenterIds) {
        LOG.info(ResManager.loadKDString("[产线排程计算服务]查询资源维护，resourceIds: {}，runLogNumber: {}", "PLSEnv_21", "mmc-mrp-mservice",
                new Object[0]),
                resourceId2WorkCenterIds.keySet(), runLogNumber);

        Map<Long, Set<Long>> equipmentId2ResourceIds = new HashMap<>(16);
        Set<Long> resourceIdSet = new HashSet<>(16);

        String selectFields = "id, resourcesentryentity.itemclassvalue";
        QFilter[] filters = createCommonFilters(4);
        filters[0] = new QFilter("id", "in", resourceId2WorkCenterIds.keySet());
        // Only resource entries whose item class is equipment are read.
        filters[1] = new QFilter("resourcesentryentity.itemclasstype", "=", "mpdm_equipment");
        // Entries come in sequence order, so the first equipment of each resource comes first. For
        // example, a resource 7 with equipment 101 (seq 1) and 102 (seq 2) yields only 101 → {7}.
        DataSet dataSet = this.orm.queryDataSet(ALGO_KEY + "queryResource", "mpdm_resources", selectFields, filters, "resourcesentryentity.seq asc");
        try {
            for (Row row : dataSet) {
                Long resourceId = row.getLong(0);
                //资源只取第一个设备且不做多次添加
                if (resourceIdSet.add(resourceId)) {
                    Set<Long> set = equipmentId2ResourceIds.computeIfAbsent(
                            row.getLong(1), k -> new HashSet<>());
                    set.add(resourceId);
                }
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        LOG.info(ResManager.loadKDString("[产线排程计算服务]查询资源维护结束，equipmentId2ResourceIds: {}，runLogNumber: {}", "PLSEnv_22",
                "mmc-mrp-mservice", new Object[0]),
                equipmentId2ResourceIds, runLogNumber);

        return equipmentId2ResourceIds;
    }

    private Map<Long, Set<Long>> queryWorkCenter(Set<Long> workCenterIds) {
        LOG.info(ResManager.loadKDString("[产线排程计算服务]查询工作中心，workCenterIds: {}，runLogNumber: {}", "PLSEnv_23",
                "mmc-mrp-mservice", new Object[0]),
                workCenterIds, runLogNumber);
        Map<Long, Set<Long>> resourceId2WorkCenterIds = new HashMap<>(16);
        String selectFields = "id, entryresouce.resource, entryresouce.seq";
        QFilter[] filters = createCommonFilters(4);
        filters[0] = new QFilter("id", "in", workCenterIds);
        // Only the resource in sequence 1 of each work center is used.
        filters[1] = new QFilter("entryresouce.seq", "=", 1);
        DataSet dataSet = this.orm.queryDataSet(ALGO_KEY + "queryWorkCenter", "mpdm_workcentre", selectFields, filters);
        try {
            for (Row row : dataSet) {
                // Inverted to resource → work centers, because several work centers may share one
                // resource.
                Set<Long> set = resourceId2WorkCenterIds.computeIfAbsent(row.getLong(1), k -> new HashSet<>());
                set.add(row.getLong(0));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        LOG.info(ResManager.loadKDString("[产线排程计算服务]查询工作中心结束，workCenterIds: {}，runLogNumber: {}", "PLSEnv_24",
                "mmc-mrp-mservice", new Object[0]),
                resourceId2WorkCenterIds, runLogNumber);
        return resourceId2WorkCenterIds;
    }

    /**
     * The last two slots always hold status "C" and enable "1". Callers fill the leading slots, so
     * length must be at least 2. With length 6 the caller fills slots 0 to 3.
     */
    private QFilter[] createCommonFilters(int length) {
        QFilter[] filters = new QFilter[length];
        filters[length - 2] = new QFilter("status", "=", "C");
        filters[length - 1] = new QFilter("enable", "=", "1");
        return filters;
    }

    /**
     * 班次初始化，逻辑如下
     * 1. 按班制或排程方案上的班次查询出班次id
     * 2. 按照开始时间对班次进行排序,放入defaultWorkShiftManager
     * 3. 查询生产中心上面的班次信息,将生产中心和班次的映射关系放到生产中心上
     *
     * @return 生产中心班次数量
     */
    private int initWorkShiftManager() {
        LOG.info(ResManager.loadKDString("[产线排程计算服务]初始化工作班次，workShiftId: {}，classSystemId: {}，runLogNumber: {}", "PLSEnv_25",
                "mmc-mrp-mservice", new Object[0]),
                new Object[]{this.schedulingScheme.getWorkShiftId(), this.schedulingScheme.getClassSystemId(), this.runLogNumber});
        List<Long> workShiftIdList = new ArrayList<>();
        // A class system, when set, supplies every shift. Otherwise the scheme's single shift id
        // is used.
        if (this.schedulingScheme.getClassSystemId() != 0L) {
            String selectFields = "entryentity.workshift";
            QFilter[] filters = createCommonFilters(3);
            filters[0] = new QFilter("id", "in", this.schedulingScheme.getClassSystemId());
            DataSet dataSet = this.orm.queryDataSet(ALGO_KEY + "queryWorkShift", "mpdm_classsystem", selectFields, filters);
            try {
                for (Row row : dataSet) {
                    workShiftIdList.add(row.getLong(0));
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        } else {
            workShiftIdList.add(this.schedulingScheme.getWorkShiftId());
        }
        String selectFields = "id,entryentity.workstarttime, entryentity.workendtime, entryentity.iscrossday";
        QFilter[] filters = createCommonFilters(3);
        filters[0] = new QFilter("id", "in", workShiftIdList);
        String orderBy = "entryentity.workstarttime asc";
        // count gives sequential keys, so the map key order follows start time.
        int count = 0;
        DataSet dataSet = this.orm.queryDataSet(ALGO_KEY + "initWorkShift", "mpdm_workshifts", selectFields, filters, orderBy);
        try {
            for (Row row : dataSet) {
                // Scheme-level shifts always pass true as the last argument, whereas
                // per-work-center shifts pass their iscal value.
                this.defaultWorkShiftManager.put(count++, new WorkShift(row.getLong(0), row.getLong(1), row.getLong(2),
                        row.getBoolean(3), true));

            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        selectFields = "workcenterentry.workcenter_number workcenter_number_id,workcenterentry.workshiftentry.iscal iscal, workcenterentry.workshiftentry.sub_workshift sub_workshift, workcenterentry.workshiftentry.workstarttime workstarttime, workcenterentry.workshiftentry.workendtime workendtime, workcenterentry.workshiftentry.worktime worktime, workcenterentry.workshiftentry.iscrossday iscrossday";
        // Ordered by work center and then start time, so each work center's shifts arrive in start
        // order.
        orderBy = "workcenterentry.workcenter_number,workcenterentry.workshiftentry.workstarttime asc";
        DataSet dataSet1 = this.orm.queryDataSet(ALGO_KEY + "getWorkShiftEntry", "mrp_pls_scheme", selectFields, this.schemeQFilters, orderBy);
        try {
            // count is not reset per work center, so keys keep running across them. For example,
            // work center A gets 0 and 1, and B gets 2 and 3.
            count = 0;
            for (Row row : dataSet1) {
                long workCenterId = row.getLong("workcenter_number_id");
                boolean isJoinCal = row.getBoolean("iscal");
                // A work center's shift manager is created on its first row and put back after
                // every row, so the manager always holds all rows read so far.
                WorkShiftManager workShiftManager = this.workCenterManager.getWorkShift(workCenterId);
                if (workShiftManager == null) {
                    workShiftManager = new WorkShiftManager();
                }
                WorkShift workShiftInfo = new WorkShift(row.getLong("sub_workshift"),
                        row.getLong("workstarttime"),
                        row.getLong("workendtime"), row.getBoolean("iscrossday"), isJoinCal);
                workShiftManager.put(count++, workShiftInfo);
                this.workCenterManager.putWorkShift(workCenterId, workShiftManager);

            }
        } finally {
            if (dataSet1 != null) {
                dataSet1.close();
            }
        }

        // Returns the total number of per-work-center shift rows; the scheme-level shifts are not
        // counted.
        return count;
    }

    /**
     * Receives only the orders left after the production organization calendars were applied. For
     * each order, every work center mapped to it must have work dates.
     */
    private void verifyWorkCalendar(List<Row> rows) {
        StringBuilder sb = new StringBuilder(40);
        List<String> errorOrders = new ArrayList<>(10);

        for (Row plsOrder : rows) {
            Long orderModelKey = getOrderModelKey(sb, plsOrder);
            List<WorkCenter> workCenters = this.orderMaterialMananger.get(orderModelKey);
            for (WorkCenter workCenter : workCenters) {
                List<Date> workCenterWorkDates = this.workCalendarManager.getWorkCenterWorkDates(workCenter.getId());
                // One work center without dates is enough to report the order once; break stops
                // checking its other work centers.
                if (CollectionUtils.isEmpty(workCenterWorkDates)) {
                    errorOrders.add(plsOrder.getString("plan_order_billno"));
                    break;
                }
            }
        }

        // All failing orders are logged by bill number before a single error is thrown.
        if (!errorOrders.isEmpty()) {
            LOG.info(ResManager.loadKDString("以下订单未匹配到生产日历：", "PLSEnv_26", "mmc-mrp-mservice", new Object[0])
                    + StringUtils.join(errorOrders, ","));
            throw new MRPBizException(PLSErrors.getNoWorkCalendar());
        }
    }

    /**
     * 验证物料是否给配置了生产中心
     */
    private void verifyHasWorkCenter() {
        int plsOrderSize = this.schedulingScheme.getPlsOrderSize();
        // With no orders recorded there is nothing to check, including when getOrderModelData was
        // never called.
        if (plsOrderSize == 0) {
            return;
        }
        StringBuilder sb = new StringBuilder(40);
        List<Row> errorOrder = new ArrayList<>();
        CachedDataSet plsOrderDataSet = null;
        try {
            plsOrderDataSet = Algo.getCacheDataSet(getMRPContextId());
        } catch (Exception e) {
            //缓存不存在
            return;
        }
        // Reads exactly the number of rows that getOrderModelData counted.
        List<Row> plsOrders = plsOrderDataSet.getList(0, plsOrderSize);
        // 循环撞库
        for (int i = 0, length = plsOrderSize - 1; i <= length; i++) {
            Row plsOrder = plsOrders.get(i);
            Long orderModelKey = getOrderModelKey(sb, plsOrder);
            List<WorkCenter> workCenters = this.orderMaterialMananger.get(orderModelKey);
            //找不到生产中心的订单记录下来
            if (workCenters.isEmpty()) {
                errorOrder.add(plsOrder);
            }
        }
        if (errorOrder.size() > 0) {
            StringBuilder errorMsg = new StringBuilder();
            // Distinct material ids of the failing orders are looked up once for their material
            // numbers.
            Set<Long> collect = errorOrder.stream().map(row -> row.getLong("materiel_code")).collect(Collectors.toSet());
            List<Tuple<Object, Object>> valuesForDouble = QueryUtils.getPropertyValuesForDouble("bd_material", collect, "id,number");
            for (int i = 0, length = errorOrder.size() - 1; i <= length; i++) {
                // 提示信息过长时截断
                if (errorMsg.length() > 1000) {
                    errorMsg.append("...");
                    break;
                }
                Row plsOrder = errorOrder.get(i);
                for (Tuple<Object, Object> objectObjectTuple : valuesForDouble) {
                    // equals compares the boxed Long with item1, so a match needs item1 to be a
                    // Long of the same value. An order with no match adds only its separator.
                    if (plsOrder.getLong("materiel_code").equals(objectObjectTuple.item1)) {
                        errorMsg.append(plsOrder.getString("plan_order_billno")).append(ResManager.loadKDString("(物料编码：", "PLSEnv_31", "mmc-mrp-mservice", new Object[0])).append(objectObjectTuple.item2).append(')');
                        break;
                    }
                }
                // No comma is added after the last order.
                if (i == length) {
                    break;
                }
                errorMsg.append(',');
            }
            throw new MRPBizException(PLSErrors.getNoSetWorkcent(), errorMsg);
        }
    }

    /**
     * 查询工作中心上面维护的日历
     * 工作中心和日历是一个多对一的关系
     *
     * @param workCenterIds 工作中心id集合
     * @return key:工作中心id value:日历id
     */
    private Map<Long, Long> queryWorkCenterCalendar(Set<Long> workCenterIds) {
        LOG.info(ResManager.loadKDString("[产线排程计算服务]查询工作中心生产日历，workCenterIds: {}，runLogNumber: {}", "PLSEnv_27",
                "mmc-mrp-mservice", new Object[0]),
                workCenterIds, runLogNumber);
        // Keys are work center ids and values are calendar ids. Work centers with calendar 0 are
        // left out and get no work dates.
        Map<Long, Long> calendarIdWorkCenterIds = new HashMap<>(16);
        String selectFields = "id, calendar";
        QFilter[] filters = createCommonFilters(3);
        filters[0] = new QFilter("id", "in", workCenterIds);
        // The same algo key as queryWorkCenter is reused for this query.
        DataSet dataSet = this.orm.queryDataSet(ALGO_KEY + "queryWorkCenter", "mpdm_workcentre", selectFields, filters);
        try {
            for (Row row : dataSet) {
                if (row.getLong(1) != 0) {
                    calendarIdWorkCenterIds.put(row.getLong(0), row.getLong(1));
                }
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        LOG.info(ResManager.loadKDString("[产线排程计算服务]查询工作中心生产日历结束，calendarIdWorkCenterIds: {}，runLogNumber: {}", "PLSEnv_28",
                "mmc-mrp-mservice", new Object[0]),
                calendarIdWorkCenterIds, runLogNumber);
        return calendarIdWorkCenterIds;
    }

    /**
     * 通过排程订单构造关键key
     * hot: 需要考虑运行性能
     * 组合key: 物料id_生产组织id
     *
     * @param orderSb  复用的拼接缓冲
     * @param plsOrder 排程订单
     * @return 订单模型key
     */
    private Long getOrderModelKey(StringBuilder orderSb, Row plsOrder) {
        Long materielId = plsOrder.getLong("materiel_code");
        Long productionOrgId = plsOrder.getLong("production_org");
        // The buffer is reset on every call so callers can reuse one buffer across a loop.
        // Material 1001 with organization 2002 gives "1001_2002".
        orderSb.setLength(0);
        orderSb.append(materielId).append('_').append(productionOrgId);
        String midAndProdOrgId = orderSb.toString();

        // The lookup is delegated with both the combined string and the bare material id.
        return this.orderMaterialMananger.getOrderModelKey(workCenterManager, midAndProdOrgId, materielId);
    }

    /**
     * 初始化生产中心和生产组织的工作日历
     *
     * @param rows 排程订单
     */
    private void initWorkCalendarManager(List<Row> rows) {
        String orderBy = "dateentry.workdate asc";
        // Each calendar query returns at most cycle work dates, starting from the plan date.
        int top = getCycle();
        String algoKey = ALGO_KEY + "initWorkCalendars";
        String selectFields = "dateentry.workdate";
        Date planDate = getPlanDate();
        long planTs = getPlanTs();
        // Dates after the plan date are used by default. The comparison switches to ">=" and stays
        // there if any work center's shift manager reports the first day as calculable.
        String qcp = ">";
        for (Map.Entry<Long, WorkShiftManager> workShiftManagerEntry : this.workCenterManager.getAllWorkShift().entrySet()) {
            WorkShiftManager workShiftManager = workShiftManagerEntry.getValue();
            if (workShiftManager.isCalcFirstDay(this.schedulingScheme.getAcrossDayShift(), planTs, planDate)) {
                qcp = ">=";
            }
        }
        // Its return value is not used, so the scheme-level shifts do not affect the comparison
        // chosen above.
        this.defaultWorkShiftManager.isCalcFirstDay(this.schedulingScheme.getAcrossDayShift(), planTs, planDate);

        LOG.info(ResManager.loadKDString("[产线排程计算服务]初始化工作班次结束，workShiftManagerMap: {}，runLogNumber: {}", "PLSEnv_29",
                "mmc-mrp-mservice", new Object[0]),
                this.workCenterManager.getAllWorkShift().toString(), runLogNumber);
        LOG.info(ResManager.loadKDString("[产线排程计算服务]初始化工作班次结束，defaultWorkShiftManager: {}，runLogNumber: {}", "PLSEnv_30",
                "mmc-mrp-mservice", new Object[0]),
                this.defaultWorkShiftManager.toString(), runLogNumber);

        // The array is reused across calendars. Slots 0 to 2 are overwritten each time and slots 3
        // and 4 hold status and enable.
        QFilter[] worcentfilters = createCommonFilters(5);
        Set<Long> workCenterIds = this.workCenterManager.getId2WorkCenter().keySet();
        if (!workCenterIds.isEmpty()) {
            //由工作中心找到日历Id
            Map<Long, Long> longLongMap = queryWorkCenterCalendar(workCenterIds);
            //由日历ID和生产日期找到最近n天工作日历
            for (Map.Entry<Long, Long> longLongEntry : longLongMap.entrySet()) {
                worcentfilters[0] = new QFilter("id", "=", longLongEntry.getValue());
                // Matching entries have datetype "1" and a work date after (or on) the plan date,
                // per qcp.
                worcentfilters[1] = new QFilter("dateentry.workdate", qcp, planDate);
                worcentfilters[2] = new QFilter("dateentry.datetype", "=", "1");
                DataSet dataSet = this.orm.queryDataSet(algoKey, "mpdm_calendar", selectFields, worcentfilters, orderBy, top);
                try {
                    // A calendar with no matching dates stores nothing, which verifyWorkCalendar
                    // later reports for the affected orders.
                    if (dataSet.hasNext()) {
                        List<Date> workDays = Lists.newArrayListWithExpectedSize(top);
                        for (Row row : dataSet) {
                            workDays.add(row.getDate(0));
                        }
                        // Keyed by work center id, since that is the map's key; two work centers
                        // sharing a calendar each run their own query.
                        this.workCalendarManager.putWorkCenter(longLongEntry.getKey(), workDays);
                    }
                } finally {
                    if (dataSet != null) {
                        dataSet.close();
                    }
                }
            }
        }
        // Slots 0 to 3 are filled below and slots 4 and 5 hold status and enable.
        QFilter[] filters = createCommonFilters(6);

        // Only calendars with isfault "1" that were created by the organization are read.
        filters[1] = new QFilter("isfault", "=", "1");
        filters[2] = new QFilter("dateentry.workdate", qcp, planDate);
        filters[3] = new QFilter("dateentry.datetype", "=", "1");
        //收集订单的生产组织
        Set<Long> prodOrgIds = new HashSet<>(16);
        // A Set removes duplicates, so each production organization is queried once, however many
        // orders it has.
        for (Row row : rows) {
            prodOrgIds.add(row.getLong("production_org"));
        }
        for (Long prodOrgId : prodOrgIds) {
            filters[0] = new QFilter("createorg", "=", prodOrgId);
            DataSet dataSet = this.orm.queryDataSet(algoKey, "mpdm_calendar", selectFields, filters, orderBy, top);
            try {
                if (dataSet.hasNext()) {
                    List<Date> workDays = Lists.newArrayListWithExpectedSize(top);
                    for (Row row : dataSet) {
                        workDays.add(row.getDate(0));
                    }
                    this.workCalendarManager.putProdOrg(prodOrgId, workDays);
                    // 查询到后移除 没查到的是出错的，后面在验证
                    rows.removeIf(row -> prodOrgId.equals(row.getLong("production_org")));
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        }
    }

    /**
     * 获取参与计算的源单id
     *
     * @return resourceIdList
     */
    private Set<Long> getResourceIdSet() {
        // 只取参与计算的数据源
        String selectFields = "datasourceentry.ispartincalc, datasourceentry.datasoure";
        DataSet dataSet = orm.queryDataSet(
                ALGO_KEY + "getSourceIds",
                "mrp_pls_scheme",
                selectFields,
                this.schemeQFilters,
                null);
        try {
            if (dataSet.isEmpty()) {
                // A scheme without data source entries returns an empty set, which
                // getOrderModelData turns into an error.
                return Collections.emptySet();
            }
            Set<Long> sourceIds = new HashSet<>();
            for (Row row : dataSet) {
                // Only entries flagged to take part add their source id.
                if (row.getBoolean(0)) {
                    sourceIds.add(row.getLong(1));
                }
            }
            return sourceIds;
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }
}
