/*
 * Loads one resource plan scheme and exposes its settings to the MRP calculation. The constructor
 * registers the instance as a CalEnv service, so other code in the same environment can look it
 * up. init must then be called, after RunLogModel is available from the env. It reads the scheme
 * head by the run's plan id and rejects a scheme that is missing, not in status C or not enabled.
 * It then fills four sets of enabled resource-config ids through getResourceIdSet, one each for
 * the plan, list, requirement and supply entries, reusing the id filter that init builds. The
 * require and supply data models are not loaded here; callers attach them through the setters.
 */
package kd.mmc.mrp.integrate.entity;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.res.RESErrorMessageUtil;

/**
 *  资源计划方案
 *
 */
public class ResourcePlanScheme implements IResDataInfo {
	private Long schemeId; // 资源计划方案ID
	private String fchkgroupplantype; // 计划分组类型
	private Boolean fisreplace; // 是否覆盖计划
	private Boolean fisadjust; // 是否调整计划

	private Long fplanmodel; // 计划产量资源ID
	private Long flistmodel; // 承诺表资源ID
	private Long freqmodel; // 需求资源ID
	private Long fsupplymodel; // 供给资源ID

	private Integer fplanoutlook; // 计划展望期
	private String fchkgroupplan; // 计划产量资源允计
	private Integer fplanday; // 计划产量资源计划时界
	private String fchkgrouplist; // 承诺表资源允计
	private Integer flistday; // 承诺表计划时界
	private String fchkgroupreq; // 需求资源允计
	private Integer freqday; // 需求计划时界
	private String fchkgroupsupply; // 供给分组
	private Integer fsupplyday; // 供给计划时界

	private Set<Long> setplanconfig; // 计划产量启用的 资源注册配置ID集合
	private Set<Long> setlistconfig; // 承诺表启用的 资源注册配置ID集合
	private Set<Long> setreqconfig; // 需求资源启用的 资源注册配置ID集合
	private Set<Long> setsupplyconfig; // 供给启用的资源注册配置ID集合

	/**
	 * Filter on the scheme id, built by init and reused by every getResourceIdSet query, so it
	 * stays null until init runs.
	 */
	private QFilter[] schemeQFilters;
	/**
	 * Requirement and supply data models are only stored here; they are set and read by callers
	 * through the accessors.
	 */
	private kd.mmc.mrp.integrate.entity.ResourecPlanModel RequireData;
	private kd.mmc.mrp.integrate.entity.ResourecPlanModel SupplyData;
	private CalEnv env;

	public kd.mmc.mrp.integrate.entity.ResourecPlanModel getRequireData() {
		return RequireData;
	}

	public void setRequireData(kd.mmc.mrp.integrate.entity.ResourecPlanModel requireData) {
		RequireData = requireData;
	}

	public kd.mmc.mrp.integrate.entity.ResourecPlanModel getSupplyData() {
		return SupplyData;
	}

	public void setSupplyData(kd.mmc.mrp.integrate.entity.ResourecPlanModel supplyData) {
		SupplyData = supplyData;
	}

	private final kd.bos.orm.ORM orm = kd.bos.orm.ORM.create();
	/**
	 * Prefix for the algo keys that name both kinds of scheme query.
	 */
	private final static String ALGO_KEY = "RESEnv.";

	/**
	 * Registers itself before init runs, so the env hands out this instance even while its fields
	 * are still unset.
	 */
	public ResourcePlanScheme(CalEnv env) {
		this.env = env;
		env.addService(ResourcePlanScheme.class, this);
	}
	public void init() {
		RunLogModel runLogModel = env.getService(RunLogModel.class);
		long schemeId = runLogModel.getPlanId();
		setSchemeId(schemeId);
		String selectFields = "id,status, enable,isreplace,isadjust,planmodel,chkgroupplan,planday,listmodel,chkgrouplist"
				+ ",listday,planoutlook,chkgroupplantype,reqmodel,chkgroupreq,reqday,supplymodel,chkgroupsupply,supplyday";
		this.schemeQFilters = new QFilter[] { new QFilter("id", "=", schemeId) };

		// Limited to one row because the filter is on the scheme id.
		try(DataSet dataSet = orm.queryDataSet(ALGO_KEY+"getSchemeHead", "mrp_res_scheme", selectFields, schemeQFilters, null, 1);){

			if (dataSet.isEmpty()) {
				throw new MRPBizException(RESErrorMessageUtil.getSchemeNoExists());
			}

			Row row = dataSet.next();

			String stauts = row.getString("status");
			String enable = row.getString("enable");
			// Both checks must pass: for example, status C with enable 0 still fails as not
			// audited.
			if (!"C".equals(stauts) || !"1".equals(enable)) {
				throw new MRPBizException(RESErrorMessageUtil.getSchemeNoAudit());
			}

			// 获取资源计划方案分录信息
			// 计划产量资源
			this.setFplanmodel(row.getLong("planmodel"));
			// Of the selected head fields, only the four model ids, the plan type and the outlook
			// are copied; isreplace, isadjust, the allow-groups and the time fences keep their
			// previous values.
			this.setFlistmodel(row.getLong("listmodel"));
			this.setFreqmodel(row.getLong("reqmodel"));
			this.setFsupplymodel(row.getLong("supplymodel"));
			this.setFchkgroupplantype(row.getString("chkgroupplantype"));
			this.setFplanoutlook(row.getInteger("planoutlook"));

			// Each entry query lists the in-run flag first and the resource id second, and
			// getResourceIdSet reads the columns by that position.
			selectFields = "planentity.planinrun, planentity.planresource,planentity.planfieldtran";
			this.setplanconfig = getResourceIdSet(selectFields);

			selectFields = "listentity.listinrun, listentity.listresource,listentity.listfieldtran";
			this.setlistconfig = getResourceIdSet(selectFields);

			selectFields = "reqentity.reqinrun, reqentity.reqresource,reqentity.reqfieldtran";
			this.setreqconfig = getResourceIdSet(selectFields);

			selectFields = "supplyentity.supplyinrun, supplyentity.supplyresource,supplyentity.supplyfieldtran";
			this.setsupplyconfig = getResourceIdSet(selectFields);
		}
		catch(MRPBizException e) {
			// Scheme errors pass through unchanged; any other failure, including a query error, is
			// reported as a missing scheme.
			throw e;
		}
		catch(Exception e) {
			throw new MRPBizException(e, RESErrorMessageUtil.getSchemeNoExists());
		}
	}


	/**
	 * Runs the given entry columns against the scheme and keeps the resource id of each row whose
	 * first column is true. It returns an immutable empty set when there are no rows, and
	 * otherwise a new HashSet, which is empty if no row is flagged.
	 */
	private Set<Long> getResourceIdSet(String selectFields) {

		try(DataSet dataSet = orm.queryDataSet(ALGO_KEY+"getSourceIds", "mrp_res_scheme", selectFields, schemeQFilters, null);){

			if (dataSet.isEmpty()) {
				return Collections.emptySet();
			}
			
			Set<Long> sourceIds = new HashSet<>();
			for (Row row : dataSet) {
				// Only column 0 (the in-run flag) and column 1 (the resource id) are read; the
				// third selected column is not used here.
				if (row.getBoolean(0)) {
					sourceIds.add(row.getLong(1));
				}
			}

			return sourceIds;
		}

	}

	// 获取启动的计划产量资源配置ID
	public Set<Long> getEnabledPlan() {
		return setplanconfig;
	}

	// 获取启动的承诺表计划资源配置ID
	public Set<Long> getEnabledList() {
		return setlistconfig;
	}

	// 获取启动的供给资源配置ID
	public Set<Long> getEnabledSupplys() {
		return setsupplyconfig;
	}

	// 获取启动的需求资源配置ID
	public Set<Long> getEnabledRequires() {
		return setreqconfig;
	}

	/**
	 * Unboxes the stored Long, so it needs a value set by init or the setter.
	 */
	@Override
	public long getRequireResId() {
		return freqmodel;
	}

	@Override
	public long getSupplyResId() {
		return fsupplymodel;
	}

	/**
	 * Both return a fixed 0 rather than a stored id.
	 */
	@Override
	public long getBomResId() {
		return 0L;
	}

	@Override
	public long getR2STransId() {
		return 0;
	}

	public Long getSchemeId() {
		return schemeId;
	}

	public void setSchemeId(Long schemeId) {
		this.schemeId = schemeId;
	}

	public String getFchkgroupplantype() {
		return fchkgroupplantype;
	}

	public void setFchkgroupplantype(String fchkgroupplantype) {
		this.fchkgroupplantype = fchkgroupplantype;
	}

	public Boolean getFisreplace() {
		return fisreplace;
	}

	public void setFisreplace(Boolean fisreplace) {
		this.fisreplace = fisreplace;
	}

	public Boolean getFisadjust() {
		return fisadjust;
	}

	public void setFisadjust(Boolean fisadjust) {
		this.fisadjust = fisadjust;
	}

	public Long getFplanmodel() {
		return fplanmodel;
	}

	public void setFplanmodel(Long fplanmodel) {
		this.fplanmodel = fplanmodel;
	}

	public Long getFlistmodel() {
		return flistmodel;
	}

	public void setFlistmodel(Long flistmodel) {
		this.flistmodel = flistmodel;
	}

	public Long getFreqmodel() {
		return freqmodel;
	}

	public void setFreqmodel(Long freqmodel) {
		this.freqmodel = freqmodel;
	}

	public Long getFsupplymodel() {
		return fsupplymodel;
	}

	public void setFsupplymodel(Long fsupplymodel) {
		this.fsupplymodel = fsupplymodel;
	}

	public Integer getFplanoutlook() {
		return fplanoutlook;
	}

	public void setFplanoutlook(Integer fplanoutlook) {
		this.fplanoutlook = fplanoutlook;
	}

	public String getFchkgroupplan() {
		return fchkgroupplan;
	}

	public void setFchkgroupplan(String fchkgroupplan) {
		this.fchkgroupplan = fchkgroupplan;
	}

	public Integer getFplanday() {
		return fplanday;
	}

	public void setFplanday(Integer fplanday) {
		this.fplanday = fplanday;
	}

	public String getFchkgrouplist() {
		return fchkgrouplist;
	}

	public void setFchkgrouplist(String fchkgrouplist) {
		this.fchkgrouplist = fchkgrouplist;
	}

	public Integer getFlistday() {
		return flistday;
	}

	public void setFlistday(Integer flistday) {
		this.flistday = flistday;
	}

	public String getFchkgroupreq() {
		return fchkgroupreq;
	}

	public void setFchkgroupreq(String fchkgroupreq) {
		this.fchkgroupreq = fchkgroupreq;
	}

	public Integer getFreqday() {
		return freqday;
	}

	public void setFreqday(Integer freqday) {
		this.freqday = freqday;
	}

	public String getFchkgroupsupply() {
		return fchkgroupsupply;
	}

	public void setFchkgroupsupply(String fchkgroupsupply) {
		this.fchkgroupsupply = fchkgroupsupply;
	}

	public Integer getFsupplyday() {
		return fsupplyday;
	}

	public void setFsupplyday(Integer fsupplyday) {
		this.fsupplyday = fsupplyday;
	}
	
	
	/**
	 * These unbox the stored Long, unlike getFplanmodel and getFlistmodel, which return it as is.
	 */
	public long getplanResId() {
		return fplanmodel;
	}

	public long getlistResId() {
		return flistmodel;
	}
	
	public long getPlanorReqTransId() {
		return fsupplymodel;
	}
	
	public long getListorSupTransId() {
		return fsupplymodel;
	}

}
