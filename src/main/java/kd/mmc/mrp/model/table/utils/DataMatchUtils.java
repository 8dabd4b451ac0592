/*
 * Helpers for matching a requirement row against the environment's supply table. findSupplysUtil
 * narrows candidate supply row numbers through the material column index when a plain material
 * mapping exists, then keeps those DataBalanceUtil.isMatch accepts. requireToSupply and
 * rsMappingToSupply build a detached supply row from a requirement, and SupplySortComparator
 * orders supply row numbers. MatchPool runs tasks on daemon threads under the submitter's
 * RequestContext.
 */
package kd.mmc.mrp.model.table.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.wrapper.FieldMapping;

/**
 * 需求找供给的匹配工具
 */
public class DataMatchUtils {

	/**
	 * 分批并行匹配用的线程池（ColumnDatas 设置了分批大小时使用）
	 */
	public static final MatchPool fast_match_pool = new MatchPool(Runtime.getRuntime().availableProcessors());

	/**
	 * 与需求匹配的供给行号（按需求-供给字段关系、公式、计划范围、库存及扩展属性，见
	 * DataBalanceUtil.isMatch）。先按物料列的索引取候选行（不含已占用的行），没有物料关系时查全部未占用的行。
	 */
	public static List<Integer> findSupplysUtil(boolean isRequire, RequireRowData requireData, IMRPEnvProvider ctx) {
		SupplymentDataTable supplyTbl = ctx.supplyDatas();
		List<Integer> candidates = null;
		// Only the first MATERIAL mapping without a value formula selects the index. The column
		// read is its from side when isRequire is true and its to side otherwise, keyed by the
		// requirement's material value.
		for (FieldMapping mapping : ctx.r2s()) {
			if (RequireField.MATERIAL.getName().equalsIgnoreCase(mapping.getFrom()) && mapping.getValueFormula() == null) {
				candidates = supplyTbl.getCol(isRequire ? mapping.getFrom() : mapping.getTo())
						.get(requireData.getValue(mapping.getFrom()));
				break;
			}
		}
		// Reached when no such mapping exists or the index lookup yields null. The method then
		// scans every row and skips those whose occupied flag is Boolean.TRUE.
		if (candidates == null) {
			candidates = new ArrayList<>(supplyTbl.size());
			for (int i = 0; i < supplyTbl.size(); i++) {
				if (!Boolean.TRUE.equals(supplyTbl.getValue(SupplyField.__IS_OCCUPIED__.getName(), i))) {
					candidates.add(i);
				}
			}
		}
		// The cache lives only for this call and is passed to every isMatch call for this
		// requirement. The result keeps candidate order.
		Map<Integer, Boolean> cache = new HashMap<>();
		List<Integer> ret = new ArrayList<>(candidates.size());
		for (Integer idx : candidates) {
			if (DataBalanceUtil.isMatch(ctx, requireData, supplyTbl.fetchRow(idx), isRequire, cache)) {
				ret.add(idx);
			}
		}
		return ret;
	}

	/**
	 * 把需求关系（批量政策的富余单）看作一行供给：按需求-供给字段关系带值，日期取需求日期，
	 * 数量取关系的需求量。这行不放进供给表。
	 */
	public static RowData rsMappingToSupply(IMRPEnvProvider ctx, RSMapping mapping) {
		return requireToSupply(ctx, mapping.getRequire(), mapping.getrQty());
	}

	/**
	 * 由需求生成一行供给（不放进供给表）：按需求-供给字段关系带值，物料、扩展属性和日期取需求的，数量为 qty，
	 * 不是库存
	 */
	public static RowData requireToSupply(IMRPEnvProvider ctx, RequireRowData require, Object qty) {
		SupplymentDataTable supplyTbl = ctx.supplyDatas();
		// Every column starts null, and any column that neither the mappings nor the fixed updates
		// below set stays null.
		RowData supply = new RowData(supplyTbl.getSrcDatas(), supplyTbl.getColIdx(),
				new Object[supplyTbl.getColIdx().size()], null, ResType.SUPPLY);
		for (FieldMapping m : ctx.r2s()) {
			supply.update(m.getTo(), require.getValue(m.getFrom()));
		}
		// These updates run after the mapped values, so they overwrite any mapping aimed at
		// material, flex props, date or quantity. QTY and ORIGINQTY both receive qty.
		supply.update(SupplyField.MATERIAL.getName(), require.getValue(RequireField.MATERIAL.getName()));
		supply.update(SupplyField.MATERIALFLEXPROPS.getName(), require.getValue(RequireField.MATERIALFLEXPROPS.getName()));
		supply.update(SupplyField.DATE.getName(), require.getValue(RequireField.DATE.getName()));
		supply.update(SupplyField.QTY.getName(), qty);
		supply.update(SupplyField.ORIGINQTY.getName(), qty);
		supply.update(SupplyField.ISSTORAGEDATA.getName(), Boolean.FALSE);
		return supply;
	}

	/**
	 * 供给行号排序：优先级（__PRIORITY_LEVEL__）高的在前，空的最后；同级按供给日期早的在前。
	 * 排序稳定，同级同日的保持原顺序。
	 */
	public static class SupplySortComparator implements Comparator<Integer> {

		private final SupplymentDataTable supplyTbl;

		public SupplySortComparator(IMRPEnvProvider ctx) {
			this.supplyTbl = ctx.supplyDatas();
		}

		@Override
		public int compare(Integer o1, Integer o2) {
			// The arguments are swapped so larger priorities come first, and a missing or
			// non-numeric value counts as Long.MIN_VALUE and sorts last. For example, priorities
			// 5, null, 3 order as 5, 3, null.
			int cmp = Long.compare(value(SupplyField.__PRIORITY_LEVEL__.getName(), o2, Long.MIN_VALUE),
					value(SupplyField.__PRIORITY_LEVEL__.getName(), o1, Long.MIN_VALUE));
			if (cmp != 0) {
				return cmp;
			}
			// Dates compare ascending. A value that is not a Number counts as Long.MAX_VALUE, so
			// it sorts after numeric dates of the same priority.
			return Long.compare(value(SupplyField.DATE.getName(), o1, Long.MAX_VALUE),
					value(SupplyField.DATE.getName(), o2, Long.MAX_VALUE));
		}

		private long value(String col, Integer idx, long nullValue) {
			Object v = supplyTbl.getValue(col, idx);
			return v instanceof Number ? ((Number) v).longValue() : nullValue;
		}
	}

	/**
	 * 带请求上下文的线程池：任务在池线程里以提交时的上下文运行
	 */
	public static class MatchPool {

		private final ExecutorService executor;

		public MatchPool(int size) {
			// Threads are daemon so an idle pool does not keep the JVM running, and all share the
			// name mrp-fast-match.
			this.executor = Executors.newFixedThreadPool(size, r -> {
				Thread t = new Thread(r, "mrp-fast-match");
				t.setDaemon(true);
				return t;
			});
		}

		public <T> Future<T> submit(Callable<T> task, RequestContext rc) {
			// RequestContext.set runs on the pool thread before the task, so the task sees the
			// submitter's context. The Future carries the task's result or exception.
			return executor.submit(() -> {
				RequestContext.set(rc);
				return task.call();
			});
		}
	}
}
