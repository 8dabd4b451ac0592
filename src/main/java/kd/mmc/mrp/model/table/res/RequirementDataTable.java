/*
 * Holds the requirement rows of an MRP run as an indexed row table and decides which incoming
 * requirement rows are kept, tagged or held back. The overriding fill loads manually chosen bill
 * dates from the MRP cache into selectDatas and then runs the base fill. isValidDate and
 * afterFillRow are the row hooks this class supplies: the first screens a row against orgs, plan
 * scope and the calendar window, and the second normalises a kept row and labels its source.
 * Safety-stock rows are parked by isValidDate in safeInvs and appended only after the base fill
 * returns. Rows can be locked, and each column fetched through getCol is given the locked row set
 * as removed rows.
 */
package kd.mmc.mrp.model.table.res;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;

public class RequirementDataTable extends AbstractResModelDataTable implements Serializable {

	private final static Log logger = LogFactory.getLog(RequirementDataTable.class);

	private static final long serialVersionUID = 1L;

	/**
	 * builder for the require source
	 */
	private StringBuilder buffer = new StringBuilder();

	/**
	 * Read only in isValidDate, where it selects which deleted-bill set applies to this table; set
	 * through setLLC.
	 */
	private int llc = 0;

	/**
	 * safe inventory requirement kept per supply org, only the one closest to the
	 * plan date is kept
	 */
	private HashMap<String, SafeInvRequire> latestSafeInvRequires = new HashMap<>();

	/**
	 * safe inventory requirements, held back until the other requirements are filled
	 */
	private List<Object[]> safeInvs;

	/**
	 * Row indexes passed to every column returned by getCol as removed rows; grown by lockAll and
	 * lock, and emptied only by clear.
	 */
	private HashSet<Integer> lockRows = new HashSet<>();

	/**
	 * locked requirements' start position
	 */
	private int lockPos = 0;

	/**
	 * Maps billId + '\1' + billEntryId to a replacement requirement date in milliseconds; entries
	 * with a zero value are never stored, and isValidDate writes a match into the DATE column.
	 */
	private Map<String, Long> selectDatas = new HashMap<>();

	public RequirementDataTable(CalEnv runParam, Set<String> indexCols) {
		super(runParam, indexCols);
		// Registers the priority-level column as an index next to those passed in, so
		// fill(RowData) also keys rows by priority.
		this.filterKeyName = MultiThreadCacheKey.KEY_REQUIRE_FILTER;
		index.put(RequireField.__PRIORITY_LEVEL__.name(), new ColumnDatas());
	}

	public void setLLC(int llc) {
		this.llc = llc;
	}

	@Override
	public String getLogo(Object[] row) {
		// Builds a readable label from bill number and entry sequence (sequence 0 when missing),
		// falls back to bill id, then appends the material number looked up through
		// MtPlanInfoModel.
		Object value = row[colIdx.get(RequireField.BILLNUMBER.getName())];
		Object seq = row[colIdx.get(RequireField.BILLENTRYSEQ.getName())];
		Object material = row[colIdx.get(RequireField.MATERIAL.getName())];
		String name = value == null ? null
				: String.format(
						ResManager.loadKDString("单据编码(%1$s)-分录行号(%2$s)-", "RequirementDataTable_0",
								"mmc-mrp-mservice", new Object[0]),
						value.toString(), seq == null ? 0 : seq);
		if (name == null) {
			value = row[colIdx.get(RequireField.BILLID.getName())];
			name = value == null ? null
					: String.format(ResManager.loadKDString("单据ID(%s)-", "RequirementDataTable_1",
							"mmc-mrp-mservice", new Object[0]), value.toString());
		}
		if (material != null) {
			MtPlanInfoModel planInfoModel = runParam.getService(MtPlanInfoModel.class);
			String[] mData = planInfoModel.getMaterialDataById(String.valueOf(material));
			String number = mData[0];
			name += String.format(ResManager.loadKDString("物料编码(%s)-", "RequirementDataTable_2",
					"mmc-mrp-mservice", new Object[0]), number);
		}
		return name;
	}

	@Override
	public String getAlias4Name(String name) {
		// Names without a known alias are returned unchanged.
		String alias = DefaultField.RequireField.getAlias4Name(name);
		return alias == null ? name : alias;
	}

	@Override
	protected void afterFillRow(Object[] row, String modelId, String resDataName, String resDataId) {
		// Allocation columns start at zero for every kept row, so later quantity arithmetic never
		// meets null.
		row[colIdx.get(RequireField.__REAL_QUATA__.getName())] = BigDecimal.ZERO;
		row[colIdx.get(RequireField.__SUPPLY_QTY__.getName())] = BigDecimal.ZERO;
		row[colIdx.get(RequireField.__INV_PO_QTY__.getName())] = BigDecimal.ZERO;
		if (row[colIdx.get(CommonField.__MODEL_ID__.name())] == null) {
			row[colIdx.get(CommonField.__MODEL_ID__.name())] = resDataId;
		}
		if (row[colIdx.get(CommonField.__MODEL_NUMBER__.name())] == null) {
			row[colIdx.get(CommonField.__MODEL_NUMBER__.name())] = resDataName;
		}
		// A missing priority defaults to 0, which keeps the priority index built in fill(RowData)
		// free of null keys.
		if (row[colIdx.get(RequireField.__PRIORITY_LEVEL__.getName())] == null) {
			row[colIdx.get(RequireField.__PRIORITY_LEVEL__.getName())] = 0;
		}
		if (StringUtils.isNotBlank(modelId)) {
			row[colIdx.get(RequireField.BILL_ENTITY.getName())] = modelId;
		}
		// Copies the DATE value as it stands at this point; isValidDate may already have replaced
		// it with a selected date.
		row[colIdx.get(RequireField.__ORIGIN_DEMAND_DATE__.getName())] = row[colIdx.get(RequireField.DATE.getName())];
		Integer idx = colIdx.get(RequireField.PRODUCTIONORGUNIT.getName());
		String orgid = String.valueOf(row[idx]);
		PlanModel planModel = runParam.getService(PlanModel.class);

		// Converted to BigDecimal so later calculations see one numeric type whatever the source
		// delivered.
		row[colIdx.get(RequireField.QTY.getName())] = MRPUtil
				.toBigDecimal(row[colIdx.get(RequireField.QTY.getName())]);

		// Configured code and track number default to 0L so these columns never hold null.
		if (row[colIdx.get(RequireField.CONFIGUREDCODE.getName())] == null) {
			row[colIdx.get(RequireField.CONFIGUREDCODE.getName())] = 0L;
		}

		if (row[colIdx.get(RequireField.TRACKNUMBER.getName())] == null) {
			row[colIdx.get(RequireField.TRACKNUMBER.getName())] = 0L;
		}

		row[colIdx.get(RequireField.INV_IS_TRACK_MATCH.getName())] = true;

		// Runs last, after DATE holds a millisecond Long, because the label code casts DATE to
		// Long.
		buildReuireSourceNumber(row);
	}

	@Override
	protected Object[][] splitRow(Object[] row) {
		return super.splitRow(row);
	}

	@Override
	public StringBuilder fill(List<String> cols, List<Object[]> rows, String modelId, String resDataId,
			String resDataName, String modelName) {
		RunLogModel runLogModel = runParam.getService(RunLogModel.class);
		PlanModel planModel = runParam.getService(PlanModel.class);
		String jsonStr =
				MRPCacheManager.getInst().getSubData(runParam, "selectbills",
				    MRPRuntimeConsts.getSelectBillDataKey(runParam.getMRPContextId(), resDataId));
		// No cached JSON means no manually chosen dates, and selectDatas stays empty.
		if (null != jsonStr) {
			List<Object[]> list = com.alibaba.fastjson.JSON.parseArray(jsonStr, Object[].class);
			list.forEach(obj -> {
				String key = String.valueOf(obj[0]) + '\1' + String.valueOf(obj[1]);
				if (!obj[3].equals(0)) {
					// The JSON parser yields Integer for numbers that fit in an int, so those are
					// widened to long before storing.
					if (obj[3] instanceof Integer) {
						selectDatas.put(key, (long) (int) obj[3]);
					} else {
						selectDatas.put(key, (Long) obj[3]);
					}
				}
			});
		}
		// During this call isValidDate may have filled safeInvs; a null list afterwards means no
		// safety-stock row was seen.
		StringBuilder ret = super.fill(cols, rows, modelId, resDataId, resDataName, modelName);
		// 未进入安全库存
		if (safeInvs == null) {
			return ret;
		}

		if ("1".equals(runParam.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format("mrprunner-safeInvs-require-fill, size: %s", safeInvs.size()));
		}

		// 循环用于填充latestSafeInvRequires
		for (Object[] rowData : safeInvs) {
			if ("1".equals(runParam.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
				logger.warn(String.format("mrprunner-safeInvs-data: %s",
						new RequireRowData(srcDatas, 0, colIdx, rowData)));
			}

			Integer idx = colIdx.get(RequireField.SUPPLYORGUNIT.getName());
			Object val = rowData[idx];
			String supplyStorageOrgUnitID = String.valueOf(val);
			idx = colIdx.get(RequireField.DATE.getName());
			// The cast to Long holds because isValidDate already wrote DATE back as normalised
			// milliseconds.
			Date requireDate = MRPUtil.normalize(new Date(((Long) rowData[idx])));
			idx = colIdx.get(RequireField.INVALIDDATE.getName());
			// A missing invalid date is treated as the plan date, so the row counts as in effect
			// from its require date up to the plan date.
			Date invalidDate = rowData[idx] == null ? runLogModel.getPlanDate()
					: MRPUtil.normalize(new Date(((Long) rowData[idx])));
			// Picks, per supply org, the parked row whose date range is nearest to the plan date
			// and tags the others with exception 83.
			checkStorageRequire(requireDate, invalidDate, supplyStorageOrgUnitID, rowData);
		}

		// 记录异常时追加全部安全库存需求，否则每个供应组织只追加保留的一条
		if (planModel.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG) {
			for (Object[] rowData : safeInvs) {
				// Appended with fill(RowData), so these rows land after all ordinary rows, and
				// afterFillRow runs only once the row is in the table.
				fill(new RowData(srcDatas, colIdx, rowData, -1, ResType.REQUIRE));
				afterFillRow(rowData, modelId, resDataName, resDataId);
			}
		} else {
			for (SafeInvRequire sr : latestSafeInvRequires.values()) {
				fill(new RowData(srcDatas, colIdx, sr.rowData, -1, ResType.REQUIRE));
				afterFillRow(sr.rowData, modelId, resDataName, resDataId);
			}
		}

		// clear
		latestSafeInvRequires.clear();
		safeInvs.clear();
		safeInvs = null;

		return ret;

	}

	@Override
	protected boolean isValidDate(CalEnv runParam, Object[] rowData, String modelId, String resDataId) {
		PlanModel planModel = runParam.getService(PlanModel.class);
		RunLogModel runLogModel = runParam.getService(RunLogModel.class);
		CacheDatas cacheDatas = runParam.getService(CacheDatas.class);
		RequireDataModel requireDataModel = runParam.getService(RequireDataModel.class);

		// Bills deleted for this table's llc and model are dropped outright, with no exception
		// tag.
		if (cacheDatas.isSelectMaterialPlan()) {
			Set<Long> bills = cacheDatas.getDeleteBillsByLlc(llc, modelId);
			Long billId =
					MRPUtil.convert(rowData[colIdx.get(RequireField.BILLID.getName())], Long.valueOf(0));
			if (bills != null && bills.contains(billId)) {
				return false;
			}
		}

		Long planscope = runLogModel.getRunLogPlanScope();

		if ("1".equals(runParam.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format("mrprunner-safeInvs-require-init, rowdata: %s",
					new RequireRowData(srcDatas, 0, colIdx, rowData)));
		}

		// The date is truncated by MRPUtil.normalize and written back as milliseconds; a null date
		// converts to 0, the epoch.
		Integer idx = colIdx.get(RequireField.DATE.getName());
		Date requireDate =
				MRPUtil.normalize(new Date(MRPUtil.convert(rowData[idx], Long.valueOf(0)).longValue()));
		rowData[idx] = requireDate.getTime();

		// The top requirement date defaults to this row's own normalised date.
		if (rowData[colIdx.get(RequireField.TOP_REQUIRE_DATE.getName())] == null) {
			rowData[colIdx.get(RequireField.TOP_REQUIRE_DATE.getName())] = requireDate.getTime();
		}

		// Safety-stock rows are kept as ordinary rows in the REQUIRE_ADJUST mode; in any other
		// mode they are parked and false keeps them out of the current fill.
		if (MRPUtil.convert(rowData[colIdx.get(RequireField.ISSTOCK.getName())],
				Boolean.valueOf(false))) {
			if ("REQUIRE_ADJUST".equals(runParam.getCfgValue(EnvCfgItem.SAFE_INV_REQUIRE_APPLY_MODE))) {
				return true;
			}
			// 如果是安全库存，则进入另一个流程（安全库存作为需求），进行时间校验。
			if (safeInvs == null) {
				safeInvs = new ArrayList<>();
			}
			safeInvs.add(rowData);
			return false;
		}
		idx = colIdx.get(RequireField.PRODUCTIONORGUNIT.getName());
		String productStorageOrgUnitID = String.valueOf(rowData[idx]);
		idx = colIdx.get(RequireField.SUPPLYORGUNIT.getName());
		Object val = rowData[idx];
		String supplyStorageOrgUnitID = String.valueOf(val);
		// A blank or zero supply org falls back to the production org, which then has to be one of
		// the plan's requirement orgs.
		if (DynamicObjDataUtil.isNullStringOr0Long(supplyStorageOrgUnitID)) {
			if (!planModel.getRequirorgs().contains(productStorageOrgUnitID)) {
				rowData[colIdx.get(RequireField.EXCEPTIONNUMBER.getName())] = "83";

				rowData[colIdx.get(RequireField.EXCEPTIONMESSAGE.getName())] =
						ResManager.loadKDString("需求单据的需求组织超出计算范围。",
								"RequirementDataTable_3", "mmc-mrp-mservice", new Object[0]);
				// Out-of-range rows are kept with the exception tag under RECORDEXCEPTIONTAG and
				// rejected under any other strategy; each later rejection follows this rule.
				return planModel
						.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
			}
			supplyStorageOrgUnitID = productStorageOrgUnitID;
		} else if (!planModel.getRequirorgs().contains(supplyStorageOrgUnitID)) {
			rowData[colIdx.get(RequireField.EXCEPTIONNUMBER.getName())] = "83";
			rowData[colIdx.get(RequireField.EXCEPTIONMESSAGE.getName())] =
					ResManager.loadKDString("需求单据的供应组织超出计算范围。",
							"RequirementDataTable_4", "mmc-mrp-mservice", new Object[0]);
			return planModel
					.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
		}

		MRPWorkCalendarManager manager = runParam.dateManager();
		// Range checks compare work-day sequence numbers from the org calendar rather than raw
		// dates.
		OrgBasedCalendarModel sOcm = manager.get(supplyStorageOrgUnitID, productStorageOrgUnitID);
		int dayseq = sOcm.getWorkDaySeq(requireDate);
		Date startDate = manager.getBeginDateRequire(supplyStorageOrgUnitID, productStorageOrgUnitID);
		Date endDate = manager.getEndDateOutLook(supplyStorageOrgUnitID, productStorageOrgUnitID);
		int startseq = sOcm.getWorkDaySeq(startDate);
		int endseq = sOcm.getWorkDaySeq(endDate);

		// Example: start sequence 10 and end sequence 200 accept a row at sequence 10 or 200 and
		// reject one at sequence 5 with code 84.
		boolean ret = (startseq <= dayseq) && (endseq >= dayseq);
		if (!ret) {
			rowData[colIdx.get(RequireField.EXCEPTIONNUMBER.getName())] = "84";
			// 强调需求时间超出了计算期间，可能不准确。
			rowData[colIdx.get(RequireField.EXCEPTIONMESSAGE.getName())] =
					ResManager.loadKDString("需求单据的需求时间超出计划日历计算范围。",
							"RequirementDataTable_5", "mmc-mrp-mservice", new Object[0]);
			return planModel.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
		}
		Integer planOutLook = planModel.getPlanOutLook();

		// A second bound: with plan-date period 3 and outlook 90 a row at sequence 94 is rejected
		// even when it lies within the calendar window.
		if (dayseq > manager.getPlanDatePeriod(supplyStorageOrgUnitID, productStorageOrgUnitID)
				+ planOutLook.intValue()) {
			rowData[colIdx.get(RequireField.EXCEPTIONNUMBER.getName())] = "84";
			// 强调需求时间超出了计算期间，可能不准确。
			rowData[colIdx.get(RequireField.EXCEPTIONMESSAGE.getName())] =
					ResManager.loadKDString("需求单据的需求时间超出展望期计算范围。",
							"RequirementDataTable_6", "mmc-mrp-mservice", new Object[0]);
			return planModel.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
		}

		// The selected-date replacement comes after the calendar checks, so those checks used the
		// date from the bill.
		if (!selectDatas.isEmpty()) {
			Integer billId = colIdx.get(RequireField.BILLID.getName());
			Integer billEntryId = colIdx.get(RequireField.BILLENTRYID.getName());
			String id = MRPUtil.convert(rowData[billId], "0");
			String entryId = MRPUtil.convert(rowData[billEntryId], "0");
			idx = colIdx.get(RequireField.DATE.getName());
			if (selectDatas.containsKey(id + '\1' + entryId)) {
				rowData[idx] = selectDatas.get(id + '\1' + entryId);
			}
		}

		// Here supplyStorageOrgUnitID may hold the production org after the fallback above.
		SupplyStruct ss = planModel.getPriorityRelations().get(supplyStorageOrgUnitID);
		// A positive run plan scope must equal the scope of the org's priority relation; an org
		// without a relation passes.
		if ((planscope > 0) && (ss != null) && (!planscope.equals(ss.getPlanScope()))) {
			rowData[colIdx.get(RequireField.EXCEPTIONNUMBER.getName())] = "83";
			rowData[colIdx.get(RequireField.EXCEPTIONMESSAGE.getName())] =
					ResManager.loadKDString("需求单据的需求组织超出计算范围。",
							"RequirementDataTable_3", "mmc-mrp-mservice", new Object[0]);
			return planModel.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
		}

		Long materialId = MRPUtil.convert(rowData[colIdx.get(RequireField.MATERIAL.getName())], 0L);
		Long dataOrg =
				MRPUtil.convert(rowData[colIdx.get(RequireField.PRODUCTIONORGUNIT.getName())], 0L);
		Long supplyOrg =
				MRPUtil.convert(rowData[colIdx.get(RequireField.SUPPLYORGUNIT.getName())], 0L);
		// The scope lookup uses the supply org when it is positive and differs from the production
		// org, otherwise the production org.
		if (supplyOrg > 0 && !supplyOrg.equals(dataOrg)) {
			dataOrg = supplyOrg;
		}
		String exp =
				MRPUtil.convert(rowData[colIdx.get(RequireField.EXCEPTIONNUMBER.getName())], "");
		// Rows already carrying an exception code skip this lookup, and a null cache entry means
		// the org-material pair lies outside the selected plan scope.
		if (cacheDatas.isSelectMaterialPlan4PlanScope() && !MRPUtil.hasException(exp)) {
			Set<String> cacheValue =
				cacheDatas.getSelectMaterialPlanScope(runParam, dataOrg.toString(), materialId.toString());
			if (cacheValue == null) {
				rowData[colIdx.get(RequireField.EXCEPTIONNUMBER.getName())] = "83";
				rowData[colIdx.get(RequireField.EXCEPTIONMESSAGE.getName())] =
						ResManager.loadKDString("需求单据的需求组织超出计算范围。",
								"RequirementDataTable_3", "mmc-mrp-mservice", new Object[0]);
				return planModel
						.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
			}
		}

		// In single calculation the row is marked not expandable.
		if (requireDataModel.isIs_single_calc()) {
			idx = colIdx.get(RequireField.__IS_EXPANDABLE__.getName());
			rowData[idx] = false;
		}
		return true;
	}

	/**
	 * Builds the require source label as type-specific parts, then the formatted date and the
	 * current row count, joined by underscores; a label already present is never rebuilt.
	 */
	private void buildReuireSourceNumber(Object[] rowData) {
		if (rowData[colIdx.get(RequireField.__REQUIRE_SOURCE__.getName())] != null) {
			return;
		}
		String rt = String.valueOf(rowData[colIdx.get(RequireField.REQUIRETYPE.getName())]);
		Long ts = (Long) rowData[colIdx.get(RequireField.DATE.getName())];
		Date date = new Date(ts);
		String dateStr = MRPUtil.createSimpleDateFormat().format(date);
		// The buffer is a shared field, so it is emptied before each label.
		buffer.setLength(0);

		// Example: an ORDER row with bill SO1 and entry sequence 2 gives SO1_2_, then the date, an
		// underscore and size().
		if ("ORDER".equals(rt)) {
			if (rowData[colIdx.get(RequireField.BILLNUMBER.getName())] != null) {
				buffer.append(rowData[colIdx.get(RequireField.BILLNUMBER.getName())]);
			} else {
				buffer.append(ResManager.loadKDString("未设置", "RequirementDataTable_7",
						"mmc-mrp-mservice", new Object[0]));
			}
			appendValue(rowData, RequireField.BILLENTRYSEQ, buffer);
		}
		if ("SOP".equals(rt)) {
			buffer.append("SOP");
			appendValue(rowData, RequireField.MATERIALNUMBER, buffer);
		}
		if ("ID".equals(rt)) {
			buffer.append("ID");
			appendValue(rowData, RequireField.MATERIALNUMBER, buffer);
		}
		if ("SS".equals(rt)) {
			buffer.append("SS");
			appendValue(rowData, RequireField.MATERIALNUMBER, buffer);
		}
		if ("OH".equals(rt)) {
			buffer.append("OH");
			appendValue(rowData, RequireField.MATERIALNUMBER, buffer);
		}
		if ("WIP".equals(rt)) {
			buffer.append("WIP");
			appendValue(rowData, RequireField.BILLNUMBER, buffer);
			appendValue(rowData, RequireField.PRODUCTORGNUMBER, buffer);
		}
		// Require types other than the six listed leave the buffer empty and the row gets no
		// label.
		if (buffer.length() == 0) {
			return;
		}
		buffer.append("_");
		buffer.append(dateStr);
		buffer.append("_");
		// size() is the row count at the time the label is built, which makes labels of rows
		// sharing a date differ.
		buffer.append(size());
		rowData[colIdx.get(RequireField.__REQUIRE_SOURCE__.getName())] = buffer.toString();
	}

	/**
	 * A missing value is written as the localised not-set text rather than null.
	 */
	private void appendValue(Object[] require, RequireField field, StringBuilder buffer) {
		buffer.append("_");
		if (require[colIdx.get(field.getName())] != null) {
			buffer.append(require[colIdx.get(field.getName())]);
		} else {
			buffer.append(ResManager.loadKDString("未设置", "RequirementDataTable_7",
					"mmc-mrp-mservice", new Object[0]));
		}
	}

	@Override
	public Integer size() {
		return super.size();
	}

	@Override
	public RequireRowData fetchRow(int rowIdx) {
		return new RequireRowData(srcDatas, rowIdx, getColIdx(),
				getSrcDatas().getDatas().get(rowIdx));
	}

	@Override
	public List<RequireRowData> fetchRow(Collection<Integer> rows) {
		List<RequireRowData> datas = new ArrayList<>(rows.size());
		for (Iterator<Integer> it = rows.iterator(); it.hasNext();) {
			Integer next = it.next();
			datas.add(new RequireRowData(srcDatas, next, getColIdx(),
					getSrcDatas().getDatas().get(next.intValue())));
		}
		return datas;
	}

	@Override
	public void clear() {
		super.clear();
		latestSafeInvRequires.clear();
		lockRows.clear();
		lockPos = 0;
	}

	@Override
	public Object getValue(String colLabel, int rowIdx) {
		return super.getValue(colLabel, rowIdx);
	}

	/**
	 * Synchronized so the row index recorded in the indexes equals the position the row takes when
	 * appended.
	 */
	@Override
	public synchronized int fill(RowData data) {
		Object[] row = data.getValues();
		int rowIdx = getSrcDatas().getDatas().size();

		// Each indexed column value is cast to Comparable, so values in indexed columns have to
		// implement it.
		for (Map.Entry<String, Integer> entry : getColIdx().entrySet()) {
			if (index.containsKey(entry.getKey())) {
				index.get(entry.getKey())
						.put((Comparable) row[colIdx.get(entry.getKey()).intValue()], Integer.valueOf(rowIdx));
			}
		}
		getSrcDatas().getDatas().add(row);
		return getSrcDatas().getDatas().size() - 1;
	}

	@Override
	public ColumnDatas getCol(String colLabel) {
		ColumnDatas col = super.getCol(colLabel);
		// The locked row set is attached to every column handed out, on each call.
		col.setRemovedRows(lockRows);
		return col;
	}

	/**
	 * Locks the rows added since the previous call; for example, with lockPos 0 and 5 rows, rows 0
	 * to 4 are locked and lockPos becomes 5, and after 3 more rows the next call locks rows 5 to
	 * 7.
	 */
	public void lockAll() {
		for (int i = lockPos; i < getSrcDatas().getDatas().size(); i++) {
			lockRows.add(i);
		}
		lockPos = getSrcDatas().getDatas().size();
	}

	public void lock(Integer rowIdx) {
		lockRows.add(rowIdx);
	}

	public boolean isLock(Integer rowIdx) {
		if (lockRows.contains(rowIdx)) {
			return true;
		}
		return false;
	}

	public boolean noLock() {
		return lockRows.isEmpty();
	}

	/**
	 * Distance is 0 when the plan date lies between the require date and the invalid date,
	 * otherwise the absolute whole days between the plan date and the require date.
	 */
	private void checkStorageRequire(Date requireDate, Date invalidDate,
			String supplyStorageOrgUnitID, Object[] rowData) {
		RunLogModel runLogModel = runParam.getService(RunLogModel.class);
		SafeInvRequire sr = latestSafeInvRequires.get(supplyStorageOrgUnitID);
		if (sr == null) {
			sr = new SafeInvRequire();
			sr.rowData = rowData;
			if ((requireDate.compareTo(runLogModel.getPlanDate()) <= 0)
					&& (invalidDate.compareTo(runLogModel.getPlanDate()) >= 0)) {
				sr.distance = 0;
			} else {
				sr.distance =
						Math.abs((int) ((runLogModel.getPlanDate().getTime() - requireDate.getTime())
								/ MRPRuntimeConsts.ONE_DAY_MILLISECONDS));
			}

			latestSafeInvRequires.put(supplyStorageOrgUnitID, sr);
		} else {
			int distance = -1;
			if ((requireDate.compareTo(runLogModel.getPlanDate()) <= 0)
					&& (invalidDate.compareTo(runLogModel.getPlanDate()) >= 0)) {
				distance = 0;
			} else {
				distance = Math.abs((int) ((runLogModel.getPlanDate().getTime() - requireDate.getTime())
						/ MRPRuntimeConsts.ONE_DAY_MILLISECONDS));
			}
			// Only a strictly smaller distance replaces the kept row, so on a tie the first row
			// stays; for example, with plan date on day 10, a row required on day 12 has distance
			// 2 and loses to a row from day 5 to day 15 with distance 0.
			if (sr.distance > distance) {
				// The displaced row is tagged with code 83 before being replaced.
				sr.rowData[colIdx.get(RequireField.EXCEPTIONNUMBER.getName())] = "83";
				sr.rowData[colIdx.get(RequireField.EXCEPTIONMESSAGE.getName())] =
						ResManager.loadKDString("安全库存时间范围无效，需求被排除。",
								"RequirementDataTable_8", "mmc-mrp-mservice", new Object[0]);

				sr.rowData = rowData;
				sr.distance = distance;
			} else {
				rowData[colIdx.get(RequireField.EXCEPTIONNUMBER.getName())] = "83";
				rowData[colIdx.get(RequireField.EXCEPTIONMESSAGE.getName())] =
						ResManager.loadKDString("安全库存时间范围无效，需求被排除。",
								"RequirementDataTable_8", "mmc-mrp-mservice", new Object[0]);
			}
		}
	}

}
