/*
 * Wraps the run-log DynamicObject of one MRP calculation and registers itself in the CalEnv
 * service registry, so other models can reach it with env.getService(RunLogModel.class). Most
 * getters read one run-log field directly. planDate, startTs and detailId are worked out on first
 * call and then kept for the life of the object. saveCalcDetails reads PlanModel from the same
 * environment, so a PlanModel must be registered before it runs. It inserts a detail row, keeps
 * that row's id, and dispatches the save-process-data event with it. checkSnap and getDetailId
 * query the ORM only when they are called.
 */
package kd.mmc.mrp.integrate.entity;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IDispatchEvent;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.DispatchMRPSaveProcessDataEvent;
import kd.mmc.mrp.integrate.utils.SnapshotDataIntegrateUtils;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * <p>MRP运算日志相关环境数据模型</p>
 */
public class RunLogModel {

	private DynamicObject runLog;
	private CalEnv env;
	private Date planDate;
	private Long startTs;
	private Long detailId;

	/**
	 * The passed run log is changed in place: the context id and node id are stamped on it before
	 * it is stored. runLog must therefore be non-null.
	 */
	public RunLogModel(CalEnv env, DynamicObject runLog) {
		this.runLog = runLog;
		this.runLog.set("mrpid", env.getMRPContextId());
		this.runLog.set("machineid", MRPRuntimeConsts.NODE_ID);
		this.env = env;
		env.addService(RunLogModel.class, this);
	}

	public DynamicObject getRunLog() {
		return runLog;
	}

	public Long getPlanId() {
		return runLog.getLong("plangram");
	}
	
	public String getPlanNumber() {
		return runLog.getString("programnumber");
	}
	
	public String getPlanEntity() {
		String str = runLog.getString("plangramentity");
		// A null or empty plangramentity falls back to "mrp_planprogram".
		return StringUtils.isEmpty(str)?"mrp_planprogram" : str;
	}
	
	
	public boolean isAllowPast() {
		return runLog.getBoolean("isallowdateinpast");
	}
	public String getRunLogNumber() {
		return runLog.getString("number");
	}
	
	/**
	 * Fixed at false. No run-log field is consulted.
	 */
	public  boolean isCalcNetDemand() {
		return false;
	}
	
	/**
	 * Fixed at false, like isCalcNetDemand.
	 */
	public boolean isRelaceFirst() {
		return false;
	}
	
	public String getNumber() {
		return runLog.getString("number");
	}
	
	public String getRunType() {
		return runLog.getString("runtype");
	}
	public Object getPkValue() {
		return runLog.getPkValue();
	}

	public String getRunModeName() {
		return runLog.getString("operatmode");
	}
	public String getRunMode() {
		return runLog.getString("operatmodekey");
	}
	
	/**
	 * 运算方案所属组织ID
	 */	
	public String getRunLogPlanOrgId() {
		// Expects createorg to be set on the run log. The id is returned as a string.
		return runLog.getDynamicObject("createorg").getString("id");
	}
	
	/**
	 * 获取需求或计划日期
	 */
	public Date getPlanDate() {
		// Only a non-null result is kept. If normalize yields null, the read and normalize repeat
		// on the next call.
		if(planDate==null) {
			Date pd =  runLog.getDate("plandate");
			planDate =MRPUtil. normalize(pd);
		}
		return planDate;
		
	}
	
	 /**
	  * 获取开始日期与计划日期的时间差
	  */
	public Long getPlanTs() {
		if(startTs==null) {
			Date pd = runLog.getDate("startdate");
			// The result is in milliseconds and is negative when startdate precedes the normalized
			// plan date. For example, a start three hours after the plan date gives 10800000.
			// startdate must be set.
			startTs=pd.getTime() - getPlanDate().getTime();
		}
		return startTs;
	}
	
	/**
	 * 运算方案所属组织名称
	 */
	public String getRunLogPlanOrgName() {
		return runLog.getDynamicObject("createorg").getString("name");
	}
	
	
	public void checkSnap() {
		// The check runs only when a snapshot data version is linked to this run-log number;
		// without one the method returns quietly. When a version exists, it is loaded with its
		// hisentity sync-history rows, and an empty or missing collection is rejected with
		// UNSYNC_DATA_VERSION.
		Long versionId = SnapshotDataIntegrateUtils.getVersionIdByRunLogNumber(this.getRunLogNumber());
		if(null != versionId) {
			DynamicObject ver=ORM.create().queryOne("msplan_ds_version", "id, hisentity.id, hisentity.syncstatus", new QFilter[] {new QFilter("id","=",versionId)});
			DynamicObjectCollection syncHisEntrys = ver.getDynamicObjectCollection("hisentity");
			if(syncHisEntrys==null || syncHisEntrys.isEmpty()) {
				throw new MRPBizException(new ErrorCode("UNSYNC_DATA_VERSION", ResManager.loadKDString("指定数据版本未进行过数据同步，无法使用快照取数","RunLogModel_0","mmc-mrp-mservice", new Object[0])));
			}
		}
	}
	
	/**
	 * 查询该运算的计算明细对象
	 */
	public Long getDetailId() {
		
		if(detailId==null) { 
			// Finds the mrp_calcdetail row whose caculatelog matches this run-log number and
			// expects one to exist. After saveCalcDetails has run, detailId is already set and no
			// query is made.
			DynamicObject detail = env.getORM().queryOne("mrp_calcdetail","id",new QFilter[] {new QFilter("caculatelog","=",this.getRunLogNumber())});
			detailId = detail.getLong("id");
		}
		return detailId;		
	} 
	
	/**
	 * 结果数据保存
	 */
	public int saveCalcDetails() {
		return saveCalcDetails(null, null);
	}
	
	/**
	 * A null detailEntityKey selects "mrp_calcdetail". A null modelId selects "detail". The return
	 * value is whatever dispatchEvent reports.
	 */
	public int saveCalcDetails(String detailEntityKey, String modelId) {
		PlanModel planModel = env.getService(PlanModel.class);
		DynamicObject calcDetails = genNewDynamicObject(detailEntityKey == null ? "mrp_calcdetail" : detailEntityKey);
		calcDetails.set("caculatelog", this.getNumber());
		
		String planType = planModel.getPlanType();
		// For a pom_planprogram plan, the plan number and id go into plantype and planvalue. For
		// any other plan type, only the id is stored, in mrpplan.
		if("pom_planprogram".equals(planType)) {
			calcDetails.set("plantype", planModel.getPlanNumber());
			calcDetails.set("planvalue", planModel.getPlanId());
		}else {
			calcDetails.set("mrpplan", planModel.getPlanId());
		}
		calcDetails.set("createtime", System.currentTimeMillis());
		calcDetails.set("runtype", this.getRunType());
		env.getORM().insert(calcDetails);
		//记录新明细ID，供保存过程数据事件使用
		this.detailId = calcDetails.getLong("id");
		IDispatchEvent iDispatchEvent = new DispatchMRPSaveProcessDataEvent(this.env, this.detailId, modelId == null ? "detail" : modelId);
		return iDispatchEvent.dispatchEvent();
	}

	private DynamicObject genNewDynamicObject(String entityId) {
		return env.getORM().newDynamicObject(entityId);
	}
	
	/**
	 * 获取方案范围
	 */
	public Long getRunLogPlanScope() {
		// Reads the raw planscope_id value rather than loading the referenced object.
		return runLog.getLong("planscope_id");
	}
}
