/*
 * Keeps the MRP supply rows as column-indexed arrays. It screens rows on load, stamps defaults on
 * each filled row, and serves row views to the balancing run. During loading, isValidDate drops
 * rows or tags them with exception codes based on quantity, supply org and the work-day calendar,
 * and afterFillRow normalises quantity, tracking number, priority and the occupied flag. During
 * balancing, callers fetch rows that are not occupied, lock or unlock rows against a requirement,
 * and split a row's quantity into a copy. initReserveMapping must run before sortSupplyByReserve,
 * because it builds the shared bill-entry maps and reserve totals that sorting reads;
 * refreshReserveMapping and clearReserveDataCache reset that state.
 */
package kd.mmc.mrp.model.table.res;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.common.consts.PlanScopeRelationConst;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.ResDataModelCollection;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.struct.ReserveData;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.ReserveUtil;
import kd.mmc.mrp.utils.bitset.BitSetFactory;
import kd.mmc.mrp.utils.bitset.IntBitSet;

public class SupplymentDataTable extends AbstractResModelDataTable implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Low-level code used by isValidDate to pick which deleted-bill set applies; it must be set
     * with setLLC before rows are loaded.
     */
    private int llc = 0;
    
	//NOTE: To be serializable
	public SupplymentDataTable() {
	}

	public SupplymentDataTable(CalEnv runParam, Set<String> indexCols) {
		super(runParam, indexCols);
		this.filterKeyName = MultiThreadCacheKey.KEY_SUPPLY_FILTER;
	}
	
	public void setLLC(int llc) {
	    this.llc = llc;
	}
	
	@Override
	protected boolean setDefaultData(Object[] rowData) {
		// Storage rows (ISSTORAGEDATA converts to 1) have DATE overwritten with the run's plan
		// date in milliseconds before the parent defaults apply, so stock always counts as
		// available on the plan date.
		int idx = this.getColIdx().get(DefaultField.SupplyField.ISSTORAGEDATA.getName());
		if (1 == MRPUtil.convert(rowData[idx],0)) {
			RunLogModel runLogModel = this.runParam.getService(RunLogModel.class);
			
			rowData[this.getColIdx().get(DefaultField.SupplyField.DATE.getName())] = runLogModel.getPlanDate().getTime();
		}
		return super.setDefaultData(rowData);
	}

	@Override
	public String getLogo(Object[] row) {
		// The label is built from the bill number plus entry sequence (a missing sequence prints
		// as 0), falls back to a bill-id form when there is no bill number, and then appends the
		// material number when a material is present.
		Object val = row[this.getColIdx().get(DefaultField.SupplyField.BILLNUMBER.getName())];
		Object seq = row[this.getColIdx().get(DefaultField.SupplyField.BILLENTRYSEQ.getName())];
		Object val2 = row[this.getColIdx().get(DefaultField.SupplyField.MATERIAL.getName())];
		String name = val == null ? null : String.format(ResManager.loadKDString("单据编码(%1$s)-分录行号(%2$s)-", "SupplymentDataTable_0", "", new Object[0]), val.toString(), seq==null?0:seq);
		if (name == null) {
			val = row[this.getColIdx().get(DefaultField.SupplyField.BILLID.getName())];
			name = val == null ? null : String.format(ResManager.loadKDString("", "SupplymentDataTable_1", "", new Object[0]), val.toString());
		}
		if(val2!=null) {
			MtPlanInfoModel planInfoModel = this.runParam.getService(MtPlanInfoModel.class);
			String[] mData = planInfoModel.getMaterialDataById(String.valueOf(val2));
			// The first element of the material data array is used as the printed material number.
			String number = mData[0];	
			name+=String.format(ResManager.loadKDString("", "SupplymentDataTable_2", "", new Object[0]), number);
		}
		return name;
	}

	@Override
	public String getAlias4Name(String name) {
		// Names without a supply alias map to themselves, so callers always get a usable column
		// name.
		String alias = DefaultField.SupplyField.getAlias4Name(name);
		if (alias == null) {
			alias = name;
		}
		return alias;
	}

	@Override
	protected void afterFillRow(Object[] row, String modelId, String resDataName, String resDataId) {
		// Runs once per filled row and stamps bookkeeping columns that later code reads without
		// null checks, above all the __IS_OCCUPIED__ flag that fetchRow unboxes.
		PlanModel planModel = this.runParam.getService(PlanModel.class);
		row[this.getColIdx().get(DefaultField.CommonField.__MODEL_ID__.name())] = resDataId;
		row[this.getColIdx().get(DefaultField.CommonField.__MODEL_NUMBER__.name())] = resDataName;
		// The bill entity is written only for a non-blank model id, so a blank id leaves whatever
		// the row already held.
		if (StringUtils.isNotBlank(modelId)) {
			row[this.getColIdx().get(DefaultField.SupplyField.BILL_ENTITY.getName())] = modelId;
		}
		Integer pidx = planModel.getSupplyPrioritys(resDataId);
		row[this.getColIdx().get(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName())] = pidx;
		row[this.getColIdx().get(DefaultField.SupplyField.__IS_OCCUPIED__.getName())] = false;
		Integer idx = this.getColIdx().get(DefaultField.SupplyField.SUPPLYORGUNIT.getName());
		// String.valueOf turns a null org into the text "null", which is then looked up as an
		// ordinary org id.
		String supplyOrgId = String.valueOf(row[idx]);
		row[this.getColIdx().get(DefaultField.SupplyField.__ISCENTERTRANS__.getName())] = planModel.isOnWayTransfer(supplyOrgId);		//是否在途中央协同
		// Quantity is forced to BigDecimal here, so split, isValidDate and sortSupplyByReserve can
		// use compareTo and subtract on it directly.
		row[this.getColIdx().get(DefaultField.SupplyField.QTY.getName())] = MRPUtil.toBigDecimal(row[this.getColIdx().get(DefaultField.SupplyField.QTY.getName())]);	//数量类型固定转为BigDecimal
		if (row[this.getColIdx().get(DefaultField.SupplyField.TRACKNUMBER.getName())] == null) {	//跟踪号有可能为null，默认转成0
			row[this.getColIdx().get(DefaultField.SupplyField.TRACKNUMBER.getName())] = 0L;
		}
		row[this.getColIdx().get(DefaultField.SupplyField.INV_IS_TRACK_MATCH.getName())] = true; //默认跟踪号匹配 
	}

	@Override
	public List<RowData> fetchRow(Collection<Integer> rows) {
	    // By default rows already occupied by a requirement are left out.
	    return this.fetchRow(rows, false);
	}
	
	public List<RowData> fetchRow(Collection<Integer> rows, boolean isIgnoreOccupation) {
		// A null collection yields null rather than an empty list.
		if (rows == null) {
			return null;
		}
		List<RowData> datas = new ArrayList<>(rows.size());
		for (Iterator<Integer> iter = rows.iterator(); iter.hasNext();) {
			Integer next = iter.next();
			// RowData wraps the table's own source array, so an update made through the returned
			// row changes the table itself.
			RowData data = new RowData(this.srcDatas, this.getColIdx(), this.getSrcDatas().getDatas().get(next), next, ResType.SUPPLY);	//使用source中的原始数组
			Object[] values = data.getValues();
            // The cast assumes every row has __IS_OCCUPIED__ set, which afterFillRow ensures; rows
            // are returned in the collection's iteration order, minus the occupied ones when
            // isIgnoreOccupation is false.
            if (!isIgnoreOccupation && (Boolean) (values[this.getColIdx().get(DefaultField.SupplyField.__IS_OCCUPIED__.getName())])) {
                continue;
            }

			datas.add(data);
		}
		return datas;
	}

	public List<Integer> sortByPriority(String productOrgUnitID, List<Integer> rows, String strategyId) {
		// Ordering is delegated to the shared resource collection, which receives this table
		// together with the organisation and strategy.
		ResDataModelCollection res = this.runParam.getService(ResDataModelCollection.class);
		return res.sortByPriority(this, productOrgUnitID, rows, strategyId);
	}

	/**
	 * Indexes of rows currently locked: set by lock, cleared by unlock, and replaced with an empty
	 * set by clear.
	 */
	private IntBitSet removedRows = BitSetFactory.createIntBitSet();

	/**
	 * 此方法是否在多线程情况下会出现【竞争条件】
	 */
	public void lock(Collection<Integer> rows, Integer requireIdx) {
		// Each row is marked occupied and tagged with the owning requirement index, so
		// fetchRow(rows) skips it until unlock; the same rows are also passed to the material
		// column's lockRows.
		Iterator<Integer> iter = rows.iterator();
		Integer idx;
		while (iter.hasNext()) {
			idx = iter.next();
			Object[] row = this.getSrcDatas().getDatas().get(idx);
			row[this.getColIdx().get(DefaultField.SupplyField.__IS_OCCUPIED__.name())] = true;
			row[this.getColIdx().get(DefaultField.SupplyField.__REQUIRE_IDX__.name())] = requireIdx;
			this.removedRows.set(idx);
		}
		ColumnDatas col = this.index.get(DefaultField.SupplyField.MATERIAL.getName());
		col.lockRows(new HashSet<>(rows));
	}

	/**
	 * 此方法是否在多线程情况下会出现【竞争条件】
	 */
	public void unlock(Collection<Integer> rows) {
		// Reverses lock for the flag, the bit set and the material column, but leaves
		// __REQUIRE_IDX__ holding the last requirement index.
		Iterator<Integer> iter = rows.iterator();
		Integer idx;
		while (iter.hasNext()) {
			idx = iter.next();
			Object[] row = this.getSrcDatas().getDatas().get(idx);
			row[this.getColIdx().get(DefaultField.SupplyField.__IS_OCCUPIED__.name())] = false;
			this.removedRows.remove(idx);
		}
		ColumnDatas col = this.index.get(DefaultField.SupplyField.MATERIAL.getName());
		col.unLockRows(new HashSet<>(rows));
	}

	public void setValue(String colLabel, Object value, Integer idx) {
		// Writes straight into the source array, with no type conversion and no change to the
		// column index.
		Object[] row = this.getSrcDatas().getDatas().get(idx);
		row[this.getColIdx().get(colLabel)] = value;
	}

	@Override
	public ColumnDatas getCol(String colLabel) {
		return super.getCol(colLabel);
	}

	/**
	 * 供应资源数据拆解
	 */
	public RowData split(RowData src, BigDecimal newQty) {
	    // Uses the run parameters as the environment, so runParam must also implement
	    // IMRPEnvProvider or the cast fails.
	    return split(src, newQty, (IMRPEnvProvider) this.runParam);
	}

    public RowData split(RowData src, BigDecimal newQty, IMRPEnvProvider ctx) {
        // The copy gets a fresh UUID id and newQty, and src keeps the remainder; for example QTY
        // 100 split by 30 leaves src at 70 and returns a copy of 30. The copy is not added to the
        // table, so callers must fill it themselves, as sortSupplyByReserve does.
        RowData splitCopy = src.clone();
        splitCopy.update(DefaultField.CommonField.ID.name(), UUID.randomUUID().toString());
        splitCopy.update(DefaultField.SupplyField.QTY.getName(), newQty);
        splitCopy.update(DefaultField.SupplyField.__IS_SPLITED__.name(), Boolean.TRUE);
        // __SPLIT_SRC_ID__ keeps the id of the first row in a chain of splits, so repeated splits
        // all point to the same original row rather than to the previous copy.
        Object srcID = src.getValue(DefaultField.SupplyField.__SPLIT_SRC_ID__.name());
        if (srcID == null) {
            srcID = src.getValue(DefaultField.CommonField.ID.name());
        }
        splitCopy.update(DefaultField.SupplyField.__SPLIT_SRC_ID__.name(), srcID);
        BigDecimal qty = MRPUtil.toBigDecimal(src.getValue(DefaultField.SupplyField.QTY.getName())).subtract(newQty);
        BigDecimal yieldCal = BigDecimal.ONE;
        // Yield applies only when the row has a YIELD value and the environment has yield switched
        // on.
        if (src.getValue(DefaultField.SupplyField.YIELD.getName()) != null && ctx.isYield()) {
            yieldCal = MRPUtil.toBigDecimal(src.getValue(DefaultField.SupplyField.YIELD.getName()));
        }
        // Only a yield strictly between 0 and 1 recomputes ORIGINQTY through calcYield for both
        // parts; any other value makes ORIGINQTY equal to the new QTY of each part.
        if (yieldCal.compareTo(BigDecimal.ONE) < 0 && yieldCal.compareTo(BigDecimal.ZERO) > 0) {
            Object unitId = src.getValue(DefaultField.SupplyField.BASEUNIT.getName());
            BigDecimal originQty = MRPUtil.calcYield(yieldCal, unitId, qty, ctx, false);
            BigDecimal splitCopyOriginQty = MRPUtil.calcYield(yieldCal, unitId, newQty, ctx, false);
            src.update(DefaultField.SupplyField.QTY.getName(), qty);
            src.update(DefaultField.SupplyField.ORIGINQTY.getName(), originQty);
            splitCopy.update(DefaultField.SupplyField.ORIGINQTY.getName(), splitCopyOriginQty);
        } else {
            src.update(DefaultField.SupplyField.QTY.getName(), qty);
            src.update(DefaultField.SupplyField.ORIGINQTY.getName(), qty);
            splitCopy.update(DefaultField.SupplyField.ORIGINQTY.getName(), newQty);
        }
        return splitCopy;
    }
	
	public RowData[] splitStorage(RowData src, BigDecimal newQty) {
		// The clone is taken before src is changed, so the copy keeps src's earlier
		// __SPLIT_SRC_ID__ and __IS_SPLITED__ values.
		RowData[] splitCopys = { src.clone() };
		BigDecimal qty = MRPUtil.toBigDecimal(src.getValue(DefaultField.SupplyField.QTY.getName()));
		Object srcID = src.getValue(DefaultField.SupplyField.__SPLIT_SRC_ID__.name());
		// Unlike split, the root id falls back to BILLID rather than to the row id.
		if (srcID == null) {
			srcID = src.getValue(DefaultField.SupplyField.BILLID.getName());
		}
		// Here src keeps the requested quantity and the copy receives the rest: QTY 100 with
		// newQty 40 leaves src at 40 and returns a copy of 60.
		src.update(DefaultField.SupplyField.QTY.getName(), newQty);
		src.update(DefaultField.SupplyField.__SPLIT_SRC_ID__.name(), srcID);
		src.update(DefaultField.SupplyField.__IS_SPLITED__.name(), Boolean.TRUE);
		
		// BigDecimal.equals also compares scale, so 100 and 100.00 do not count as equal here.
		// When nothing remains, null is returned, but src has already been marked as split.
		if (qty.equals(newQty)) {
			return null;
		}
		
		int index = 0;
		splitCopys[index].update(DefaultField.CommonField.ID.name(), UUID.randomUUID().toString());
		splitCopys[index].update(DefaultField.SupplyField.QTY.getName(), qty.subtract(newQty));
		return splitCopys;
	}

	private static final Log logger = LogFactory.getLog(SupplymentDataTable.class);
	
	/**
	 * 供应数据需要验证供应组织能否参与计算
	 *     2、供应时间是否在计算范围内
	 */
	@Override
    protected boolean isValidDate(CalEnv runParam, Object[] rowData, String modelId, String resDataId) {
		PlanModel planModel = runParam.getService(PlanModel.class);
		CacheDatas cacheDatas = runParam.getService(CacheDatas.class);
		
		// 筛选单据计划处理
		if (cacheDatas.isSelectMaterialPlan()) {
	        Set<Long> bills = cacheDatas.getDeleteBillsByLlc(llc, modelId);
            Long billId = MRPUtil.convert(rowData[this.getColIdx().get(DefaultField.SupplyField.BILLID.getName())], 0L);
            if (bills != null && bills.contains(billId)) {
                return false;
            }
		}
		
		Integer idx = this.getColIdx().get(DefaultField.SupplyField.SUPPLYORGUNIT.getName());
		String supplyOrgId = String.valueOf(rowData[idx]);
		idx = this.getColIdx().get(DefaultField.SupplyField.QTY.getName());
		String materialId = String.valueOf(rowData[this.getColIdx().get(DefaultField.SupplyField.MATERIAL.getName())]);

		// 验证供应数量是否为0,0给予提示
		if (BigDecimal.ZERO.compareTo(MRPUtil.convert(rowData[idx], BigDecimal.ZERO)) >= 0) {
			idx = this.getColIdx().get(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName());
			rowData[idx] = "86";
			idx = this.getColIdx().get(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName());
			rowData[idx] = String.format(ResManager.loadKDString("无效的供应数量%s。", "SupplymentDataTable_3",
					"", new Object[0]), rowData[this.getColIdx().get(DefaultField.SupplyField.QTY.getName())]);
			return planModel.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
		}

		
		idx = this.getColIdx().get(DefaultField.SupplyField.ISSTORAGEDATA.getName());
		// Storage rows must belong to an org in the plan's org set and skip the calendar check
		// entirely, since their date is forced to the plan date.
		if (1 == MRPUtil.convert(rowData[idx], 0)) {
			RunLogModel runLogModel = runParam.getService(RunLogModel.class);
			// 库存数据根据运行参数自动赋值计算日期
			rowData[this.getColIdx().get(DefaultField.SupplyField.DATE.getName())] = runLogModel.getPlanDate().getTime();

			if (!planModel.getOrgs().contains(supplyOrgId)) {
				idx = this.getColIdx().get(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName());
				rowData[idx] = "85";
				idx = this.getColIdx().get(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName());
				rowData[idx] = ResManager.loadKDString("", "SupplymentDataTable_4",
						"", new Object[0]);
				logger.warn(String.format("ctxid: %s, mrprunner-remove-inv-supply-data, supplyOrg: %s, mid: %s, msg: %s",
						runParam.getMRPContextId(), supplyOrgId, materialId, rowData[idx]));
				return planModel.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
			}
			return true;
		} else if (!planModel.getRequirorgs().contains(supplyOrgId)) {
			idx = this.getColIdx().get(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName());
			rowData[idx] = "85";
			idx = this.getColIdx().get(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName());
			rowData[idx] = ResManager.loadKDString("", "SupplymentDataTable_4",
					"", new Object[0]);
			logger.warn(String.format("ctxid: %s, mrprunner-remove-not-inv-supply-data, supplyOrg: %s, mid: %s, msg: %s",
					runParam.getMRPContextId(), supplyOrgId, materialId, rowData[idx]));
			return planModel.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
		}
		MRPWorkCalendarManager manager = runParam.dateManager();
		idx = this.getColIdx().get(DefaultField.SupplyField.DATE.getName());
		// DATE must hold a Long. It is normalised to drop the time of day and written back, so
		// later date comparisons see whole days.
		Date supplyDate = MRPUtil.normalize(new Date((Long) rowData[idx]));
		rowData[idx] = supplyDate.getTime();//忽略时分秒
		Date startDate = manager.getBeginDateSupply(supplyOrgId, null);
		Date endDate = manager.getEndDateOutLook(supplyOrgId, null);
		//计算范围内
		OrgBasedCalendarModel sOcm = manager.get(supplyOrgId, null);
		// The range check compares work-day sequence numbers in the supply org's calendar,
		// inclusive at both ends, from the supply begin date to the outlook end date; a date
		// outside it gets exception 86.
		int startseq = sOcm.getWorkDaySeq(startDate);
		int endseq = sOcm.getWorkDaySeq(endDate);
		int dayseq = sOcm.getWorkDaySeq(supplyDate);
		boolean ret = startseq <= dayseq && endseq >= dayseq;
		if (!ret) {
			idx = this.getColIdx().get(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName());
			rowData[idx] = "86";
			idx = this.getColIdx().get(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName());
			rowData[idx] = ResManager.loadKDString("供应时间超出计算范围。", "SupplymentDataTable_5",
					"", new Object[0]);
			logger.warn(String.format("ctxid: %s, mrprunner-remove-not-inv-supply-data, supplyOrg: %s, mid: %s, msg: %s",
					runParam.getMRPContextId(), supplyOrgId, materialId, rowData[idx]));
			return planModel.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
		}
		return ret;
	}

	@Override
	public RowData fetchRow(int rowIdx) {
		// Unlike fetchRow(rows), this returns the row even when it is occupied.
		return new RowData(this.srcDatas, this.getColIdx(), this.getSrcDatas().getDatas().get(rowIdx), rowIdx, ResType.SUPPLY);	//使用source中的原始数组
	}

	@Override
	public void clear() {
		super.clear();
		// The lock bit set is rebuilt together with the parent's data, so no index survives a
		// clear.
		this.removedRows = BitSetFactory.createIntBitSet();
	}


	/**
	 * Requirement key "billId-entryId" (the entry id falls back to the bill id when 0) mapped to a
	 * dense 0-based row number in first-seen order; after initReserveMapping it keeps only
	 * requirements matched to a supply in this table.
	 */
	private Map<String, Integer> r2Row = new HashMap<>(16); // key 需求的合并字段信息 value 表需求的索引
	/**
	 * Supply key built the same way, mapped to a dense column number; pruned the same way as
	 * r2Row.
	 */
	private Map<String, Integer> s2Col = new HashMap<>(16); // key 供应的合并字段信息 value 表供应是索引
	/**
	 * Total strong and weak reserve per supply key, over every reserve record whose supply side is
	 * in this table.
	 */
	private Map<String, ReserveData> s2Reserve = new HashMap<>(16);
	/**
	 * Total reserve per requirement key, over every reserve record whose requirement side is in
	 * the requirement table.
	 */
	private Map<String, ReserveData> r2Reserve = new HashMap<>(16);
	private Map<String, ReserveData> reserveDatas; // key 需求行id-供应列id 的字符串拼接 value 该交叉点位上的预留数据
	/**
	 * Several rows, split copies among them, can share a key; their quantities are summed, so two
	 * rows of 30 and 20 under "5-9" give 50.
	 */
	private Map<String, BigDecimal> singleSpSumQty = new HashMap<>(16); // key 某个供应信息字符串（bill_id + entry_id）  value 该供应的数量汇总

	/**
	 * Requirement keys already scanned for extra reserved supply, so that scan in
	 * sortSupplyByReserve runs at most once per key.
	 */
	private Set<String> requireIsCheckReserve = new HashSet<>(2);

	public void initReserveMapping(RequirementDataTable requireTbl, List<Object[]> datas) {

		// An empty reserve list returns before any map is touched, so reserveDatas stays null and
		// the key maps keep whatever they held.
		if (datas.isEmpty()) {
			return;
		}

		int row = 0, col = 0, i = 0;
		// 需求按照合并字段分组
		for (i = 0; i < requireTbl.size(); i++) {
			Long bill_id = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.BILLID.getName(), i),0L);
			Long billentry_id = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.BILLENTRYID.getName(), i),0L);
			if (billentry_id == 0) {
				billentry_id = bill_id;
			}
			String key = bill_id.toString() + '-' + billentry_id;
			if (!r2Row.containsKey(key)) {
				r2Row.put(key, row++);
			}
		}

		for (i = 0; i < this.size(); i++) {
			Long bill_id = MRPUtil.convert(this.getValue(DefaultField.SupplyField.BILLID.getName(), i),0L);
			Long billentry_id = MRPUtil.convert(this.getValue(DefaultField.SupplyField.BILLENTRYID.getName(), i),0L);
			if (billentry_id == 0) {
				billentry_id = bill_id;
			}
			String key = bill_id.toString() + '-' + billentry_id;
			if (!s2Col.containsKey(key)) {
				s2Col.put(key, col++);
			}
			BigDecimal qty = MRPUtil.convert(this.getValue(DefaultField.SupplyField.QTY.getName(), i),BigDecimal.ZERO);
			qty = singleSpSumQty.getOrDefault(key, BigDecimal.ZERO).add(qty);
			singleSpSumQty.put(key, qty);
		}

		// The map is created only once at least one reserve record exists; sortSupplyByReserve
		// reads it only when the requirement has a row number, which requires at least one matched
		// pair.
		reserveDatas = new HashMap<>(row);

		// 产出预留数据
		Map<String, Integer> reserveColIndex = ReserveUtil.getReserveColIndex();
		Map<String, /* 预留单所代表单据-分录 */LinkedHashMap/* 源单所代表单据-分录 */<String/* 源单所代表单据-分录 */, BigDecimal>> reqResSupQtyNotCalc = new HashMap<>(
				16);

		Set<Integer> useRequireRow = new HashSet<>(16), useSupplyCol = new HashSet<>(16);
		for (Object[] value : datas) {
			RowData rowData = new RowData(this.srcDatas, reserveColIndex, value, -1, ResType.RESERVE);
			Long bill_id = 0L;
			if (rowData.getLong("bill_id") != null) {
				bill_id = rowData.getLong("bill_id");
			}
			Long billentry_id = 0L;
			if (rowData.getLong("billentry_id") != null) {
				billentry_id = rowData.getLong("billentry_id");
			}
			// Reserve records use a non-positive test for the entry fallback, so a negative entry
			// id also falls back to the bill id.
			if (billentry_id <= 0) {
				billentry_id = bill_id;
			}
			Long bal_id = 0L;
			if (rowData.getLong("") != null) {
				bal_id = rowData.getLong("");
			}
			Long bal_entryid = 0L;
			if (rowData.getLong("bal_entryid") != null) {
				bal_entryid = rowData.getLong("bal_entryid");
			}
			if (bal_entryid <= 0) {
				bal_entryid = bal_id;
			}
			BigDecimal base_qty = rowData.getBigDecimal("base_qty");
			boolean isweak = rowData.getBoolean("isweak");
			String key = bill_id.toString() + '-' + billentry_id;
			Integer r = r2Row.get(key);
			if (r != null) {
				ReserveData requireR = r2Reserve.computeIfAbsent(key, k -> new ReserveData());
				requireR.addReserveQty(base_qty, isweak);
			}
			key = bal_id.toString() + '-' + bal_entryid;
			Integer c = s2Col.get(key);
			if (c != null) {
				ReserveData supplyR = s2Reserve.computeIfAbsent(key, k -> new ReserveData());
				supplyR.addReserveQty(base_qty, isweak);
			}
			// A reserve whose requirement is here but whose supply is not is held per requirement
			// key, in arrival order, under a label for the reserving supply, to be taken out of
			// the requirement quantity below.
			if (r != null && c == null) {
				Map<String, BigDecimal> map = reqResSupQtyNotCalc
						.computeIfAbsent(bill_id.toString() + '-' + billentry_id, k -> new LinkedHashMap<>(4));
				String balKey = String.format("", rowData.get(""), bal_id, bal_entryid);
				BigDecimal notCalcQty = map.getOrDefault(balKey, BigDecimal.ZERO);
				notCalcQty = notCalcQty.add(base_qty);
				map.put(balKey, notCalcQty);
			}
			// Only pairs with both sides present get a cell in reserveDatas, keyed "row-col", and
			// mark their row and column as used.
			if (r != null && c != null) {
				useRequireRow.add(r);
				useSupplyCol.add(c);
				ReserveData reserveData = reserveDatas
						.computeIfAbsent(String.valueOf(r) + '-' + String.valueOf(c), k -> new ReserveData());
				reserveData.addReserveQty(base_qty, isweak);
			}
		}
		// Pruning keeps the original numbers without renumbering, so the "row-col" keys in
		// reserveDatas stay valid.
		if (useRequireRow.isEmpty()) {
			r2Row = new HashMap<>(0);
		} else {
			r2Row.entrySet().removeIf(entry -> !useRequireRow.contains(entry.getValue()));
		}
		if (useSupplyCol.isEmpty()) {
			s2Col = new HashMap<>(0);
		} else {
			s2Col.entrySet().removeIf(entry -> !useSupplyCol.contains(entry.getValue()));
		}
		// 未被供应匹配的预留部分不参与计算
		if (!reqResSupQtyNotCalc.isEmpty()) {
			for (i = 0; i < requireTbl.size(); i++) {
				Long bill_id = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.BILLID.getName(), i),0L);
				Long billentry_id = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.BILLENTRYID.getName(), i),0L);
				if (billentry_id == 0) {
					billentry_id = bill_id;
				}
				String key = bill_id.toString() + '-' + billentry_id;
				Map<String, BigDecimal> map = reqResSupQtyNotCalc.get(key);
				if (map != null) {
					Long material = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.MATERIAL.getName(), i),0L);
					String billEntity = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.BILL_ENTITY.getName(), i),"");
					String billNo = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.BILLNUMBER.getName(), i),"");
					Integer billEntrySeq = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName(), i), 0);
					String reserve_billno = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.RESERVE_BILLNO.getName(), i),"");
					Long reserve_billid = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.RESERVE_BILLID.getName(), i),0L);
					Long reserve_billentryid = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.RESERVE_BILLENTRYID.getName(), i),0L);
					Integer reserve_billentryseq = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.RESERVE_BILLENTRYSEQ.getName(), i), 0);
					boolean isGetReserveData = reserve_billno != null && reserve_billid != null && reserve_billid > 0L;
					IMRPEnvProvider ctx = (IMRPEnvProvider) this.runParam;
					RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
					String outPutType = requireDataModel.getOutputType();
					BigDecimal notCalcQty = BigDecimal.ZERO;
					BigDecimal qty = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.QTY.getName(), i),BigDecimal.ZERO);
					for (Map.Entry<String, BigDecimal> entry : map.entrySet()) {
						BigDecimal noQty = entry.getValue();
						if (notCalcQty.compareTo(qty) >= 0) {
							break;
						}
						if (noQty.compareTo(BigDecimal.ZERO) <= 0) {
							continue;
						}
						notCalcQty = notCalcQty.add(noQty);
						if (notCalcQty.compareTo(qty) >= 0) {
							noQty = qty.subtract(notCalcQty.subtract(noQty));
							notCalcQty = qty;
						}
						// The map entry is reduced in place, so a later requirement row with the
						// same key can only consume what is left.
						entry.setValue(entry.getValue().subtract(noQty));
						// A cache record is written only when the requirement carries a reserve
						// bill id above 0 and the consumed amount is positive; it is stored under
						// the material id in the environment's reserve cache.
						if (isGetReserveData && noQty.compareTo(BigDecimal.ZERO) > 0) {
							// 记录已计算未参与数量
							List<Map<String, Object>> list = (List<Map<String, Object>>) ctx.getReserveCacheData()
									.computeIfAbsent(material.toString(), k -> new ArrayList<>(16));

							// The supply label is split back into three parts; the second and
							// third are converted to longs for the record.
							String[] str = entry.getKey().split("");
							Map<String, Object> resMap = new HashMap<>(32);

							resMap.put("ori_bill_obj", billEntity);
							resMap.put("", billNo);
							resMap.put("", bill_id);
							resMap.put("ori_billentry_id", billentry_id);
							resMap.put("ori_billentry_seq", billEntrySeq);

							resMap.put("bill_obj", outPutType);
							resMap.put("r_sale_org", MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName(), i),0L));
							resMap.put("bill_no", reserve_billno);
							resMap.put("bill_id", reserve_billid);
							resMap.put("billentry_id", reserve_billentryid);
							resMap.put("billentry_seq", reserve_billentryseq);

							resMap.put("s_materiel", material);
							resMap.put("", str[0]);
							resMap.put("", MRPUtil.convert(str[1],0L));
							resMap.put("bal_entryid", MRPUtil.convert(str[2],0L));

							resMap.put("qty", noQty);
							resMap.put("base_qty", noQty);
							resMap.put("", noQty);
							resMap.put("isDependReqReserve", "1");

							list.add(resMap);
						}
					}
					// The requirement keeps its original quantity in __MERGE_REQQTY_, its QTY
					// drops by the consumed amount (100 becomes 0 in the example), and exception
					// 100 with a message is appended to any earlier ones.
					if (notCalcQty.compareTo(BigDecimal.ZERO) > 0) {
						// 需求被预留部分不参与计算
						requireTbl.updateValue(DefaultField.RequireField.__MERGE_REQQTY_.getName(), i, qty);
						requireTbl.updateValue(DefaultField.RequireField.QTY.getName(), i, qty.subtract(notCalcQty));
						String msg = MRPUtil.appendExceptionMsg(
								requireTbl.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), i),
								String.format(ResManager.loadKDString("", "SupplymentDataTable_6", "",
										new Object[0]), notCalcQty.stripTrailingZeros().toPlainString()));
						String num = MRPUtil.appendExceptionNumber(
								requireTbl.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), i), "100");
						requireTbl.updateValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), i, num);
						requireTbl.updateValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), i, msg);
					}
				}
			}
		}
	}

	public void refreshReserveMapping(RequirementDataTable requireTbl, List<Object[]> datas) {
		// All reserve state is cleared first, because initReserveMapping only adds entries and
		// returns early on an empty list.
		r2Row.clear();
		s2Col.clear();
		s2Reserve.clear();
		r2Reserve.clear();
		singleSpSumQty.clear();
		requireIsCheckReserve.clear();
		reserveDatas = null;

		this.initReserveMapping(requireTbl, datas);
	}

	/**
	 * When reservation is on, supplies reserved for this requirement come first in the result. The
	 * passed list is changed in place (rows added and removed) and partly reused as the tail of
	 * the result, and new split rows are filled into the table.
	 */
	public List<Integer> sortSupplyByReserve(IMRPEnvProvider env, List<Integer> supplys, RequireRowData requireData) {
		// 预留单供应优先使用
		PlanModel planModel = env.getService(PlanModel.class);
		boolean isReserve = planModel.isReserve();
		String ocpWeakReserve = planModel.getOcpWeakReserve();

		if (!isReserve) {
			return supplys;
		}
		Long reqBillId = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.BILLID.getName()),0L);
		Long reqBillEntryId = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.BILLENTRYID.getName()),0L);
		if (reqBillEntryId == 0) {
			reqBillEntryId = reqBillId;
		}

		// 获取需求索引
		Integer row = r2Row.get(reqBillId.toString() + '-' + reqBillEntryId);

		Set<Integer> supplySet = new HashSet<>(supplys);
		Set<Integer> noMatchReserveSupply = new HashSet<>(2);

		// The extra scan adds rows from the whole table that are reserved for this requirement but
		// missing from the list, skipping occupied or substituted rows, and fills in a dynamic
		// plan scope when one is missing.
		if (row != null && requireIsCheckReserve.add(reqBillId.toString() + '-' + reqBillEntryId)) {
			// 计划范围按照需求产出组织前置取数
			Long productStorageOrgUnitID = DataBalanceUtil.getPlanScopeRequireOrg(requireData);
			String material = String.valueOf(requireData.getValue(DefaultField.RequireField.MATERIAL.getName()));
			String cacheKey = PlanScopeRelationConst.getRedisPlanScopeRelationKey(productStorageOrgUnitID.toString(),
					material);
			SupplyStruct ss = planModel.getPriorityRelations().getOrDefault(productStorageOrgUnitID.toString(),
					new SupplyStruct());

			for (int i = 0; i < this.size(); i++) {
				if (!supplySet.contains(i)) {
					// 将存在预留部分预留量的未参与计算的供应队列也参与
					RowData supply = this.fetchRow(i);
					Object isLocked = supply.getValue(DefaultField.SupplyField.__IS_OCCUPIED__.name());
					Object isReplace = supply.getValue(DefaultField.SupplyField.__IS_REPLACE__.getName());
					// 跳过已被锁定和已替换为替代料的供应
					if (isLocked != null && (Boolean) isLocked || isReplace != null && (Boolean) isReplace) {
						continue;
					}
					Long bill_id = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.BILLID.getName()),0L);
					Long billentry_id = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.BILLENTRYID.getName()),0L);
					if (billentry_id == 0) {
						billentry_id = bill_id;
					}
					String key = bill_id.toString() + '-' + billentry_id;
					Integer col = s2Col.get(key);
					if (col != null && reserveDatas.get(String.valueOf(row) + '-' + String.valueOf(col)) != null) {
						// 补充计划范围数据
						if (supply.getValue(DefaultField.SupplyField.DYNAMIC_PLANSCOPE.getName()) == null) {
							Long planScope = DataBalanceUtil.getSupplyPlanScope(env, ss, productStorageOrgUnitID,
									material, false, cacheKey, supply);
							supply.update(DefaultField.SupplyField.DYNAMIC_PLANSCOPE.getName(), planScope);
						}
						supplys.add(i);
						noMatchReserveSupply.add(i);
					}
				}
			}
		}

		List<Integer> sp = new ArrayList<>();
		ListIterator<Integer> its = supplys.listIterator();
		Map<String /* 供应单号-分录 */, BigDecimal> reserveSupplyDeductQty = new HashMap<>(16);
		while (its.hasNext()) {
			Integer next = its.next();
			RowData supply = this.fetchRow(next);
			Long bill_id = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.BILLID.getName()),0L);
			Long billentry_id = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.BILLENTRYID.getName()),0L);
			if (billentry_id == 0) {
				billentry_id = bill_id;
			}
			String key = bill_id.toString() + '-' + billentry_id;
			Integer col = s2Col.get(key);
			BigDecimal supQty = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.QTY.getName()),BigDecimal.ZERO);
			BigDecimal selfReserveQty = BigDecimal.ZERO, selfWeekReserveQty = BigDecimal.ZERO;
			if (row != null && col != null) {
				ReserveData selfReserveData = reserveDatas.get(String.valueOf(row) + '-' + String.valueOf(col));

				if (selfReserveData != null) {
					BigDecimal allReserveQty = selfReserveData.getAllQty();
					// When this requirement's reserve covers the whole row, the row moves to the
					// front list, is flagged as reserve supply and leaves the ordinary list.
					if (allReserveQty.compareTo(supQty) >= 0) {
						sp.add(next);
						supply.update(DefaultField.SupplyField._IS_RESERVE_SUPPLY_.getName(), true);
						its.remove();
						continue;
					} else if (allReserveQty.compareTo(BigDecimal.ZERO) > 0) {
						RowData splitCopy = this.split(supply, allReserveQty, env);
						Integer idx2 = this.fill(splitCopy);
						sp.add(idx2);
						splitCopy.update(DefaultField.SupplyField._IS_RESERVE_SUPPLY_.getName(), true);

						selfReserveQty = selfReserveData.getReserveQty();
						selfWeekReserveQty = selfReserveData.getWeakReserveQty();
						supQty = supQty.subtract(allReserveQty);
						// A row pulled in only for its reservation keeps its unreserved remainder
						// out of this requirement's list.
						if (noMatchReserveSupply.contains(next)) {
							// 未匹配上自身需求预留部分拆分后，被预留剩余部分应不参与计算
							its.remove();
							continue;
						}
					}
				}
			}

			// Reserves held by other requirements on the same supply key shrink what this
			// requirement may use. Only strong reserve counts when ocpWeakReserve is "1";
			// otherwise strong plus weak counts, minus this requirement's own share in both cases.
			ReserveData reserveData = s2Reserve.get(key);
			if (reserveData != null) {
				// 可用预留的数量
				BigDecimal reserveQty;
				if (StringUtils.equalsIgnoreCase(ocpWeakReserve, "1")) { // 系统不使用弱预留未预留的数据
					reserveQty = reserveData.getReserveQty().subtract(selfReserveQty);
				} else {
					reserveQty = reserveData.getAllQty().subtract(selfReserveQty).subtract(selfWeekReserveQty);
				}
				// Deductions accumulate per key within this call. For example, with 50 reserved
				// elsewhere and rows of 30 and 40, the 30-row is dropped, then 20 is split off the
				// 40-row and only its remaining 20 stays in the list.
				BigDecimal deductQty = reserveSupplyDeductQty.getOrDefault(key, BigDecimal.ZERO);
				reserveQty = reserveQty.subtract(deductQty);
				if (reserveQty.compareTo(supQty) >= 0) {
					reserveSupplyDeductQty.put(key, deductQty.add(supQty));
					its.remove();
					continue;
				} else if (reserveQty.compareTo(BigDecimal.ZERO) > 0) {
					// 部分满足预留时预留供应数量全部填写到预留供应列内
					reserveSupplyDeductQty.put(key, deductQty.add(reserveQty));
					RowData splitCopy = this.split(supply, reserveQty, env);
					// The split-off reserved part is filled into the table but added to neither
					// list, so this requirement never gets it.
					this.fill(splitCopy);
				}
			}
		}
		// The result is this requirement's reserved rows first, followed by the rows still left in
		// the input list, in their original order.
		sp.addAll(supplys);
		return sp;
	}

	public Map<String, ReserveData> getS2Reserve() {
		// These getters return the live maps themselves, so a caller's changes affect later
		// sorting.
		return s2Reserve;
	}

	public Map<String, ReserveData> getR2Reserve() {
		return r2Reserve;
	}

	public Map<String, Integer> getR2Row() {
		return r2Row;
	}

	public Map<String, Integer> getS2Col() {
		return s2Col;
	}

	public Map<String, ReserveData> getReserveDatas() {
		// Null until initReserveMapping has seen at least one reserve record, and again after a
		// refresh or clear.
		return reserveDatas;
	}

	public Map<String, BigDecimal> getSingleSpSumQty() {
		return singleSpSumQty;
	}

	public void clearReserveDataCache() {
		// Fresh maps replace the old ones instead of clearing them, so maps handed out earlier
		// through the getters keep their old content.
		r2Row = new HashMap<>(16);
		s2Col = new HashMap<>(16);
		s2Reserve = new HashMap<>(16);
		r2Reserve = new HashMap<>(16);
		singleSpSumQty = new HashMap<>(16);
		requireIsCheckReserve = new HashSet<>(2);
		reserveDatas = null;
	}
}
