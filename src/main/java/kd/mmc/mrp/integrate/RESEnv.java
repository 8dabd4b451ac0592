/*
 * Runs one resource-planning calculation tied to a calculation log record. The constructor links
 * the run to a context id, a log recorder, an event manager and three helper models.
 * initRuntimeEnv then checks the snapshot and loads the caches, the system configuration and the
 * plan scheme. createRequireDatas and createSupplyDatas each fetch a model and store it on the
 * shared resourcePlanScheme, and createBOMDatas reads both back to save bills, so those two must
 * run first. The scheme's group-plan-type value "1" picks one set of ids, step names and savers
 * throughout; any other value picks the other set.
 */
package kd.mmc.mrp.integrate;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.exception.MRPManuStopException;
import kd.mmc.mrp.framework.IMRPDataFetcher;
import kd.mmc.mrp.framework.IMRPDataSaveResolver;
import kd.mmc.mrp.framework.IMRPDataSourceResolver;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.mq.DefaultOnResponse;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.MRPMQManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.step.IMRPCallableConfigurator;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.EqEassManger;
import kd.mmc.mrp.integrate.entity.EqNeedPlanEntryModel;
import kd.mmc.mrp.integrate.entity.EqNeedPlanManager;
import kd.mmc.mrp.integrate.entity.EqNeedPlanModel;
import kd.mmc.mrp.integrate.entity.EqToolNeedPlanManager;
import kd.mmc.mrp.integrate.entity.ResourcePlanScheme;
import kd.mmc.mrp.integrate.entity.ResourecPlanModel;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.model.table.res.AbstractResModelDataTable;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.res.RESErrorMessageUtil;

/**
 * @Description 资源计划运行环境入口
 */
public class RESEnv extends AbstractMRPEnv {


	private final ORM orm = ORM.create();
	private static final Log logger = LogFactory.getLog(RESEnv.class);
	/**
	 * Starts as a fresh random id; the constructor replaces it with the log's stored mrpid
	 * whenever one exists.
	 */
	private String mrpContextId = UUID.randomUUID().toString();
	private KDCloudLogRecorder logRecorder;
	private IMRPEventManager mqManager;
	/**
	 * Volatile so that a shutdown requested on another thread is seen by testEnvStatus without
	 * locking.
	 */
	private volatile boolean isShutdown = false;
	private final KDCloudSysConfigProvider sysConfigManager = new KDCloudSysConfigProvider();
	private String currentMaterialId="";

	/**
	 * Package-visible and swappable through replaceService; every step reads the plan type and the
	 * resource ids from it.
	 */
	ResourcePlanScheme resourcePlanScheme;

	private CacheDatas cacheDatas;
	private RunLogModel runLogModel;
	private final String runLogNumber;

	/**
	 * replaceService keys entries by the service's concrete runtime class, while addService uses
	 * whatever key the caller passes, so the same object can sit under different keys.
	 */
	private Map<Class<?>, Object> services = new HashMap<>(8);



	public RESEnv(DynamicObject runLog) {
		String mrpContextId = runLog.getString("mrpid");
		// When the log has no mrpid, the random id is set on the in-memory entity and also written
		// straight to the log table row with the log's id, so onMasterLost can later find this run
		// by mrpid.
		if (StringUtils.isEmpty(mrpContextId)) {
			runLog.set("mrpid",this.mrpContextId);
			String dbKey=runLog.getDataEntityType().getDBRouteKey();
			DB.execute(new DBRoute(dbKey),
					"update t_mrp_caculatelog set fmrpid = ? where fid = ? ", new Object[]{this.mrpContextId, runLog.get("id")});
		} else {
			this.mrpContextId = mrpContextId;
		}
		// logRecorder must be assigned before the event manager is built, because
		// DefaultOnResponse receives it; the three models all receive this environment.
		logRecorder = new KDCloudLogRecorder(orm, runLog);
		mqManager = new MRPMQManager(this, new DefaultOnResponse(this, logRecorder));
		runLogNumber = runLog.getString("number");
		runLogModel = new RunLogModel(this, runLog);
		cacheDatas = new CacheDatas(this);
		resourcePlanScheme = new ResourcePlanScheme(this);
	}

	@Override
	public int initRuntimeEnv() {
		// The scheme is initialised last, and its plan type then decides which start-step name
		// goes on the first entry of the run log.
		runLogModel.checkSnap();
		cacheDatas.init();
		loadSysConfiguration();
		resourcePlanScheme.init();

		DynamicObject runLog = runLogModel.getRunLog();
		if (runLog != null){
			DynamicObjectCollection entrys = runLog.getDynamicObjectCollection("entryentity");
			if (!entrys.isEmpty()){
				// Plan type "1" gives the standard start name; any other value, including null,
				// gives the alternate start name.
				if ("1".equals(resourcePlanScheme.getFchkgroupplantype())){
					entrys.get(0).set("entrystepname", RESErrorMessageUtil.getStepStartName());
				}else {
					entrys.get(0).set("entrystepname", RESErrorMessageUtil.getStepPGStartName());
				}
			}
		}
		return 0;
	}

	@Override
	public IMRPDataSourceResolver getDataSourceResolver() {
		return null;
	}

	@Override
	public void replaceService(Object service) {
		// Besides registering the service, this swaps the matching live field so later steps use
		// the new scheme, event manager or cache; other service types are only registered.
		Class<?> aClass =  service.getClass();
		services.put(aClass,service);
		if(service instanceof ResourcePlanScheme){
			resourcePlanScheme = (ResourcePlanScheme)service;
		}else if(service instanceof IMRPEventManager){
			mqManager = (IMRPEventManager) service;
		}else if(service instanceof CacheDatas){
			cacheDatas = (CacheDatas)service;
		}
	}

	/**
	 * MasterMRP执行失败，此处需要将当前执行记录更新为计算异常状态
	 */
	@Override
	public void onMasterLost() {
		// Finds the log by context id and then loads the full entity so that its status and entry
		// collection are present. Only a run still marked running is changed: a new step numbered
		// one past the existing entries (for example 4 when 3 exist) records the lost master, and
		// the error-stop status is saved.
		DynamicObject runlog  = orm.queryOne("mrp_caculate_log","id", new QFilter[]{new QFilter("mrpid","=",mrpContextId)});
		runlog = BusinessDataServiceHelper.loadSingle(runlog.get("id"), "mrp_caculate_log");

		String currentStatus = runlog.getString("calculatestatus");
		if (MRPExecuteStatus.RUNNING.getValue().equals(currentStatus)) {
			KDCloudLogRecorder logRecorder = new KDCloudLogRecorder(orm, runlog);
			logRecorder.createStepLog(runlog.getDynamicObjectCollection("entryentity").size() + 1,
					Tips.getCalcEnd());
			logRecorder.updateStepLog("entryresult", MRPExecuteStatus.ERROR_STOP.getAlias());
			logRecorder.updateStepLog("entrydetailmsg", "MRPCalcMaster lost");

			logRecorder.updateStepLog("entrydetailmsg_tag", "MRPCalcMaster lost");
			logRecorder.updateRunLog("calculatestatus", MRPExecuteStatus.ERROR_STOP.getValue());
			logRecorder.saveStepLog(true);
		}
	}

	@Override
	public int createRequireDatas(IMRPExecuteLogRecorder lr) {
		// Plan type "1" uses the plan resource id and the enabled plans; any other value uses the
		// require resource id and the enabled requires.
		Long resid = 0l;
		Set<Long> collect  =new HashSet<>(10);
		//根据勾选项，进行展开
		if ("1".equals(resourcePlanScheme.getFchkgroupplantype())){
			//根据当前执行过程确定需求方案
			resid = resourcePlanScheme.getplanResId();
			//根据当前执行过程确定需求方案
			collect = resourcePlanScheme.getEnabledPlan();
			lr.updateStepLog("entrystepname",RESErrorMessageUtil.getstep1());
		}else {
			//根据当前执行过程确定需求方案
			resid = resourcePlanScheme.getRequireResId();
			//根据当前执行过程确定需求方案
			collect = resourcePlanScheme.getEnabledRequires();
			lr.updateStepLog("entrystepname",RESErrorMessageUtil.getstep4());
		}
		// false marks this model as demand, where createSupplyDatas passes true; it is stored on
		// the scheme before fetching so that createBOMDatas can read it back.
		ResourecPlanModel require = new ResourecPlanModel(resid, false, this);
		//记录需求数据
		resourcePlanScheme.setRequireData(require);
		long start = System.currentTimeMillis();
		// The fetch result is returned unchanged as the step result, and the elapsed milliseconds
		// are logged at warn level.
		int ret =  require.fetchDatas(collect, lr,this);
		//加个耗时日志记录
		logger.warn(String.format("ctxid: %s, resrunner-requireRequireDatas, timecost: %s(ms)", getMRPContextId(), (System.currentTimeMillis() - start)));
		return ret;
	}

	@Override
	public int createSupplyDatas(IMRPExecuteLogRecorder lr) {
		// Mirrors createRequireDatas, using the list ids and enabled list for plan type "1" and
		// the supply ids and enabled supplies otherwise.
		Long resid = 0l;
		Set<Long> collect  =new HashSet<>(10);
		//根据勾选项，进行展开
		if ("1".equals(resourcePlanScheme.getFchkgroupplantype())){
			//根据当前执行过程确定供给方案
			resid = resourcePlanScheme.getlistResId();
			//根据当前执行过程确定供给方案
			collect = resourcePlanScheme.getEnabledList();
			lr.updateStepLog("entrystepname",RESErrorMessageUtil.getstep2());
		}else {
			//根据当前执行过程确定供给方案
			resid = resourcePlanScheme.getSupplyResId();
			//根据当前执行过程确定供给方案
			collect = resourcePlanScheme.getEnabledSupplys();
			lr.updateStepLog("entrystepname",RESErrorMessageUtil.getstep5());
		}
		ResourecPlanModel require = new ResourecPlanModel(resid, true, this);
		//记录供给数据
		resourcePlanScheme.setSupplyData(require);
		long start = System.currentTimeMillis();
		int ret =  require.fetchDatas(collect, lr,this);
		//加个耗时日志记录
		logger.warn(String.format("ctxid: %s, resrunner-SupplyDatas, timecost: %s(ms)", getMRPContextId(), (System.currentTimeMillis() - start)));
		return ret;
	}

	@Override
	public BOMStructDataTable createBOMDatas(IMRPExecuteLogRecorder lr) {
		// Depends on createRequireDatas and createSupplyDatas having run, since it reads the
		// models they stored on the scheme.
		ResourecPlanModel requireData = resourcePlanScheme.getRequireData();
		//需求数据
		AbstractResModelDataTable reqtable = requireData.getTable();
		ResourecPlanModel SupplyData = resourcePlanScheme.getSupplyData();
		//供给数据
		AbstractResModelDataTable suptable = SupplyData.getTable();

		//根据勾选项 如果资源计划方案否则直接插平台
		if ("1".equals(resourcePlanScheme.getFchkgroupplantype())){
			//把双方数据塞入底表对象中
			EqNeedPlanManager eqmanager = new EqNeedPlanManager();
			//构造需求底表对象集合
			Map<Long, EqNeedPlanModel> reqmap = eqmanager.getReqMap(reqtable, lr);
			//获取最大最小时间段
			eqmanager.setMaxAndMinDate(reqmap);

			//构造供给底表对象集合
			Map<String, List<EqNeedPlanEntryModel>> supmap = eqmanager.getSupMap(suptable, lr);
			// Equipment bills are saved only when the supply map has entries, but the tool plan
			// save below always runs, using the same request map and the raw supply table.
			if (supmap!=null&&!supmap.isEmpty()){
				eqmanager.saveBill(reqmap,supmap,lr,getRunLog().getLong("id"));
			}
			//工装的方案
			EqToolNeedPlanManager tma = new EqToolNeedPlanManager();

			tma.saveBill(reqmap,suptable,lr,getRunLog().getLong("id"));
			lr.updateStepLog("entrystepname",RESErrorMessageUtil.getstep3());

		}else {
			EqEassManger eqem = new EqEassManger();
			eqem.saveBill(reqtable,suptable,resourcePlanScheme,lr,getRunLog().getLong("id"));
			lr.updateStepLog("entrystepname",RESErrorMessageUtil.getstep6());
		}

		// Always returns null; the savers above persist the results instead of returning a BOM
		// table.
		return null;
	}

	@Override
	public void setCurrentResolveMaterial(String materialId) {
		currentMaterialId =materialId;
	}
	@Override
	public String getCurrentResolveMaterial() {
		return currentMaterialId;
	}

	@Override
	public DynamicObject getRunLog() {
		return runLogModel.getRunLog();
	}

	@Override
	public <T> T getService(Class<?> clazz) {
		// Unchecked cast: an unregistered class yields null, and a wrong target type shows up as a
		// ClassCastException at the caller.
		return (T)services.get(clazz);
	}
	@Override
	public void addService(Class<?> clazz, Object service) {
		services.put(clazz,service);
	}
	public long getResSchemeId() {
		// A missing scheme id maps to 0, the same as getPlsSchemeId.
		return resourcePlanScheme.getSchemeId() == null ? 0 : resourcePlanScheme.getSchemeId();
	}

	@Override
	public String getRunLogNumber() {
		return runLogNumber;
	}

	@Override
	public String getPlanOrgId() {
		return null;
	}

	@Override
	public String getPlanId()
	{
		return String.valueOf(runLogModel.getPlanId());
	}
	@Override
	public <T> T getCfgValue(EnvCfgItem item) {
		return sysConfigManager.getCfgValue(item);
	}

	@Override
	public String getMRPContextId() {
		return mrpContextId;
	}

	@Override
	public void setShutdown() {
		isShutdown = true;
	}

	@Override
	public int initWorkCalendars() {
		return 0;
	}

	@Override
	public int saveCalcDetails() {
		return 0;
	}

	@Override
	public void testEnvStatus() {
		// Throws MRPManuStopException once setShutdown has been called, letting long-running steps
		// stop at the points where they call this.
		if (isShutdown())
		{
			throw new MRPManuStopException();
		}
	}

	@Override
	public boolean isShutdown() {
		return isShutdown;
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

	@Override
	public IMRPDataFetcher createDataFetcher() {
		return new KDCloudDataFetcher(this);
	}
	
	@Override
	public IMRPCallableConfigurator createCallableConfigurator() {
		// init captures the caller's request context and restore reinstates it on the current
		// thread, so work handed to another thread sees the same context; restore sets whatever
		// init captured, which is null if init never ran.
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
		// Returns the single recorder built in the constructor rather than a new one, so every
		// step writes to the same log.
		return logRecorder;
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
	public Date getPlanDate() {
		return runLogModel.getPlanDate();
	}

	@Override
	public Long getPlanTs()
	{
		return runLogModel.getPlanTs();
	}
	@Override
	public String getRunLogPlanOrgName() {
		return runLogModel.getRunLogPlanOrgName();
	}

	@Override
	public void tearDown() {
		BaseDataServiceHelper.clearCache(runLogModel.getRunLog());
	}

	private void loadSysConfiguration() {
		sysConfigManager.load();
	}

	@Override
	public int getOrderModelData() {
		return 0;
	}

	@Override
	public int initSchemeModel() {
		return 0;
	}

	@Override
	public int getCycle() {
		return 0;
	}
	@Override
	public void setFilter(QFilter qFilter) {

	}
	@Override
	public long getPlsSchemeId() {
		return resourcePlanScheme.getSchemeId() == null ? 0 : resourcePlanScheme.getSchemeId();
	}

	@Override
	public IMRPDataSaveResolver createMappingSaver() {
		return null;
	}

}
