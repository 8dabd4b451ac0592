/*
 * Keeps one RSMapping per requirement row, keyed by row index, holding the supply rows matched to
 * that requirement. addMapping registers a requirement and subtracts its supplies' quantities from
 * the requirement's QTY. It files each new mapping into the unvisited or exception list, and also
 * into a grouping by date and then supply organization. cloneMapping queues split copies, and
 * finish then gathers unvisited, merged, split and exception mappings into the visited list in
 * that order and empties those lists. RSMapping also records child requirement rows by row index,
 * so reduce can push a quantity cut down through the tree of mappings.
 */
package kd.mmc.mrp.model.table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.wrapper.SimplePlanOrder;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.bitset.BitSetFactory;
import kd.mmc.mrp.utils.bitset.IntBitSet;

/**
 * 管理需求行与已分配供给的映射
 */
public class DataBalanceTable implements Serializable {
	
	private static final long serialVersionUID = 1L;
	/**
	 * 需求行行号与需求行及已匹配的供给
	 */
	private HashMap<Integer, RSMapping> allMappings = new HashMap<Integer, RSMapping>(7);

	/**
	 * 未被访问过的需求行与已分配供给的映射
	 */
	private List<RSMapping> unVisitedMappings = new ArrayList<RSMapping>(7);
	
	/**
	 * 已被访问过的需求行与已分配供给的映射
	 */
	private List<RSMapping> mappings = new ArrayList<RSMapping>(7);
	
	
	/**
	 * Copies made by cloneMapping; finish appends them to the visited list after the merged
	 * mappings.
	 */
	private List<RSMapping> splitMappings = new ArrayList<RSMapping>(7);
	/**
	 * Only read here, by getMergeMappings and finish; finish replaces it with an empty map.
	 */
	private Map<String, RSMapping> mergedMappings = new HashMap<String, RSMapping>(7);
	/**
	 * 以时间为key管理的需求供给映射，以时间顺序排列
	 */
	private TreeMap<Long, Map<String, List<RSMapping>>> groupMappings = new TreeMap<Long, Map<String, List<RSMapping>>>();

	/**
	 * 异常匹配点
	 */
	private List<RSMapping> exceptionMappings = new ArrayList<>(7);


	/**
	 * Returns one past the largest registered requirement row index, or 0 when none is registered:
	 * keys {0, 3, 7} give 8. Gaps in the keys are not reused.
	 */
	public synchronized int getNewRequireIndex() {
		if(this.allMappings.isEmpty()) {
			return 0;
		}else {
			List<Integer> allIndexs = new ArrayList<Integer>(this.allMappings.keySet());
			allIndexs.sort(Integer::compareTo);
			return allIndexs.get(allIndexs.size()-1) +1;
		}
	}
	
	/**
	 * 添加需求供给匹配
	 * 
	 * @param require
	 * @param supplys
	 * @param mt 需求与供给的匹配类型
	 */
	public synchronized void addMapping(RequireRowData require, List<RowData> supplys, MatchType mt) {
		// A row index already in the table takes the first branch, which only adds supplies. The
		// exception routing, the grouping and the stored original quantity happen only on first
		// registration.
		RSMapping mapping = this.allMappings.get(require.getRowIdx());
		// srcVal is the requirement's current QTY, with a missing value read as zero.
		BigDecimal srcVal = MRPUtil.convert(require.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);
		if(mapping != null) {
			BigDecimal netDemandQty = srcVal;
			if(mapping.supplys != null) {//平衡表可存储空supply
				if(supplys != null) {
					// Zero-quantity supplies are removed through the iterator from the caller's
					// own list, so they are never attached. Every other supply's QTY is subtracted
					// from the net demand.
					Iterator<RowData> iter = supplys.iterator();
					while (iter.hasNext()) {
						RowData supply = iter.next();
						BigDecimal sQty = MRPUtil.convert(supply.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO);
						if(sQty.compareTo(BigDecimal.ZERO) == 0) {
							iter.remove();
							continue;
						}
						netDemandQty = netDemandQty.subtract(sQty);
					}
					mapping.supplys.addAll(supplys);
				}
			}else {
				// When the mapping had no supply list it adopts the caller's list as is;
				// netDemandQty then stays srcVal, so QTY is rewritten with its old value.
				if(supplys != null) mapping.supplys = supplys;
			}
			
			//扣掉供给分配，计算剩余可增加的原始需求量
			require.update(RequireField.QTY.getName(), netDemandQty);
		}else {
			BigDecimal netDemandQty = srcVal;//尚未被分配的原始需求量
			if(supplys != null) {
				// Example: QTY 100 with supplies of 30, 0 and 50 removes the zero row and leaves
				// QTY 20, while __SUPPLY_QTY__ below still records 100.
				Iterator<RowData> iter = supplys.iterator();
				while (iter.hasNext()) {
					RowData supply = iter.next();
					BigDecimal sQty = MRPUtil.convert(supply.getValue(SupplyField.QTY.getName()), BigDecimal.ZERO);
					if(sQty.compareTo(BigDecimal.ZERO) == 0) {
						iter.remove();
						continue;
					}
					netDemandQty = netDemandQty.subtract(sQty);
				}
				
				//扣掉供给分配，计算剩余可增加的原始需求量
				require.update(RequireField.QTY.getName(), netDemandQty);
			}
			// With a null supply list the requirement's QTY is left as it was, and the mapping
			// stores null supplys.
			mapping = new RSMapping();
			mapping.require = require;
			mapping.supplys = supplys;
			mapping.isCopied = false;
			// String.valueOf turns a null exception number into the text "null" before
			// MRPUtil.removeException picks the list. An exception mapping stays out of the
			// unvisited list but is still indexed and grouped.
			String exp = String.valueOf(require.getValue(RequireField.EXCEPTIONNUMBER.getName()));
			if(MRPUtil.removeException(exp)) {
				this.exceptionMappings.add(mapping);
			} else {
				this.unVisitedMappings.add(mapping);
			}
			this.allMappings.put(require.getRowIdx(), mapping);
			//维护分组：按日期、供应组织
			Long date = (Long) require.getValue(RequireField.DATE.getName());
			Map<String, List<RSMapping>> group;
			if(!this.groupMappings.containsKey(date)) {
				this.groupMappings.put(date, group = new TreeMap<String, List<RSMapping>>());
			}else {
				group = this.groupMappings.get(date);
			}
			String supplyOrgId = String.valueOf(require.getValue(RequireField.SUPPLYORGUNIT.getName()));
			List<RSMapping> mappings;
			if(!group.containsKey(supplyOrgId)) {
				group.put(supplyOrgId, mappings = new ArrayList<RSMapping>());
			}else {
				mappings = group.get(supplyOrgId);
			}
			mappings.add(mapping);
			//这里存储原始的需求数量
			require.update(RequireField.__SUPPLY_QTY__.getName(), srcVal);
		}
		// The match type is overwritten on every call, including repeat calls for an existing row.
		mapping.mt = mt;
	}
	
	/**
	 * Returns the live grouping, not a copy.
	 */
	public TreeMap<Long, Map<String, List<RSMapping>>> getGroupMappings(){
		return this.groupMappings;
	}

	/**
	 * Iterates the subList view of [startIdx, endIdx), end exclusive; bounds outside 0..size throw
	 * IndexOutOfBoundsException.
	 */
	public Iterator<RSMapping> getUnVisitedMappings(int startIdx, int endIdx){
		return this.unVisitedMappings.subList(startIdx, endIdx).iterator();
	}
	
	public List<RSMapping> getUnVisitedMappings(){
		return this.unVisitedMappings;
	}
	
	public int getUnVisitedSize() {
		return this.unVisitedMappings.size();
	}
	
	public List<RSMapping> getMappings(){
		return this.mappings;
	}

	/**
	 * Same half-open range rules as the unvisited variant, applied to the visited list.
	 */
	public Iterator<RSMapping> getMappings(int startIdx, int endIdx){
		return this.mappings.subList(startIdx, endIdx).iterator();
	}
	
	/**
	 * Moves every pending mapping into the visited list, then gives each pending collection a new
	 * empty instance. Lists handed out earlier by the getters keep their old contents. A second
	 * call with nothing added in between appends nothing.
	 */
	public void finish() {
		this.mappings.addAll(this.unVisitedMappings);
		this.mappings.addAll(this.mergedMappings.values());
		this.mappings.addAll(this.splitMappings);
		this.mappings.addAll(this.exceptionMappings);
		this.unVisitedMappings = new ArrayList<RSMapping>(7);
		this.mergedMappings = new HashMap<String, RSMapping>(7);
		this.splitMappings = new ArrayList<RSMapping>(7);
		this.exceptionMappings = new ArrayList<>(7);;
	}

	public RSMapping getMappingByRequireRowIdx(int rowIdx) {
		return this.allMappings.get(rowIdx);
	}
	
	/**
	 * Builds a new list of merged values followed by split copies, so changing it does not change
	 * the table.
	 */
	public List<RSMapping> getMergeMappings() {
		List<RSMapping> mappings = new ArrayList<DataBalanceTable.RSMapping>();
		mappings.addAll(mergedMappings.values());
		mappings.addAll(splitMappings);
		return mappings;
	}
	
	public List<RSMapping> getExceptionMappings() {
		return exceptionMappings;
	}

	/**
	 * finish reads whichever exception list is set when it runs.
	 */
	public void setExceptionMappings(List<RSMapping> exceptionMappings) {
		this.exceptionMappings = exceptionMappings;
	}

	/**
	 * Flags the original as copied and the clone as not, and queues only the clone in
	 * splitMappings. Neither is added to allMappings or to the groups.
	 */
	public synchronized RSMapping cloneMapping(RSMapping mapping) {
		RSMapping newMapping = mapping.clone();
		newMapping.isCopied = false;
		mapping.isCopied = true;
		splitMappings.add(newMapping);
		return newMapping;
	}
	
	/**
	 * Resets only the row-index map, the grouping and the visited list; the unvisited, merged,
	 * split and exception collections keep their contents.
	 */
	public void clear() {
		this.allMappings = new HashMap<Integer, RSMapping>(7);
		this.groupMappings = new TreeMap<Long, Map<String, List<RSMapping>>>();
		this.mappings = new ArrayList<RSMapping>(7); 
	}
	
	/**
	 * 需求供给匹配映射
	 *
	 */
	public static class RSMapping implements Cloneable, Serializable{
		private static final long serialVersionUID = 1043465666790761083L;

		/**
		 * 需求行数据
		 */
		private RequireRowData require;

		/**
		 * 供给行数据
		 */
		private List<RowData> supplys;
		
		/**
		 * 需求供给匹配类型
		 */
		private MatchType mt;

		private RowData bom;
		
		/**
		 * Row indexes of child requirement rows inside the requirement's own data grid; each index
		 * is set at most once.
		 */
		private IntBitSet children = BitSetFactory.createIntBitSet();
		
		/**
		 * Count of distinct set bits, kept in step by addChild, setChildren and resetChildren.
		 */
		private int childrenSize = 0;
		
		/**
		 * 净需求量
		 */
		private BigDecimal rQty;
		private boolean isCopied;//该映射是否由于拆分复制而来
		private List<SimplePlanOrder> poList;
		/**
		 * Optional override; getReducePoQty falls back to rQty while this is null.
		 */
		private BigDecimal reducePoQty;
		private List<RequireRowData> cops;
		private boolean isGenPlanOrder = true;//生成计划建议行
		private boolean isClearRequire = false;//需求行是否被移除
		private boolean isCreateDepentRequire = true;//生成子需求行
		/**
		 * Cleared to null on every clone.
		 */
		private BigDecimal virtualQty = null;
		private List<RSMapping> childMappings;
		private boolean isCalDetail = true;//是否计算基本件匹配明细
		private BigDecimal beforeMergedQty;
		
		public BigDecimal getBeforeMergedQty() {
			return beforeMergedQty;
		}

		public void setBeforeMergedQty(BigDecimal beforeMergedQty) {
			this.beforeMergedQty = beforeMergedQty;
		}

		public boolean isCalDetail() {
			return isCalDetail;
		}

		public void setCalDetail(boolean calDetail) {
			isCalDetail = calDetail;
		}

		@Deprecated
		public List<RSMapping> getChildMappings() {
			return childMappings;
		}

		public void setChildMappings(List<RSMapping> childMappings) {
			this.childMappings = childMappings;
		}

		public boolean isGenPlanOrder() {
			return isGenPlanOrder;
		}

		public void setGenPlanOrder(boolean genPlanOrder) {
			isGenPlanOrder = genPlanOrder;
		}

		public boolean isCreateDepentRequire() {
			return isCreateDepentRequire;
		}

		public void setCreateDepentRequire(boolean createDepentRequire) {
			isCreateDepentRequire = createDepentRequire;
		}

		public boolean isClearRequire() {
			return isClearRequire;
		}

		public void setClearRequire(boolean clearRequire) {
			isClearRequire = clearRequire;
		}

		public List<RequireRowData> getCops() {
			return cops;
		}

		public void setCops(List<RequireRowData> cops) {
			this.cops = cops;
		}

		public RequireRowData getRequire() {
			return require;
		}

		public void setRequire(RequireRowData require) {
			this.require = require;
		}

		public List<RowData> getSupplys() {
			return supplys;
		}

		public void setSupplys(List<RowData> supplys) {
			this.supplys = supplys;
		}

		public MatchType getMt() {
			return mt;
		}

		public void setMt(MatchType mt) {
			this.mt = mt;
		}

		public RowData getBom() {
			return bom;
		}

		public void setBom(RowData bom) {
			this.bom = bom;
		}
        
		/**
		 * Builds a RequireRowData for each set bit only when next is called. Each one uses the
		 * parent requirement's data grid and columns, with the grid row at that index.
		 */
		public Iterator<RequireRowData> getChildrenIterator() {
			GridData.Grid all = this.require.datas.getDatas();
			Iterator<Integer> iter = this.children.iterator();
	        return new Iterator<RequireRowData>(){
				@Override
				public boolean hasNext() {
					return iter.hasNext();
				}
				@Override
				public RequireRowData next() {
					Integer idx = iter.next();
					return new RequireRowData(RSMapping.this.require.datas, idx.intValue(), RSMapping.this.require.columns, all.get(idx));
				}
	        	
	        };
		}

		public int getChildrenSize() {
			return childrenSize;
		}

		/**
		 * Duplicate row indexes are ignored, so childrenSize counts each child once.
		 */
		public void addChild(RequireRowData child) {
			int pos = child.rowIdx;
			if(!this.children.get(pos)) {
				this.children.set(pos);
				this.childrenSize++;
			}
		}
		
		/**
		 * A null list clears all children; a non-null list is added to the existing set rather
		 * than replacing it.
		 */
		public void setChildren(List<RequireRowData> children) {
			if(children == null) {
				this.childrenSize = 0;
				this.children = BitSetFactory.createIntBitSet();
			}else {
				Iterator<RequireRowData> iter = children.iterator();
				while (iter.hasNext()) {
					RequireRowData next = iter.next();
					addChild(next);
				}
			}
		}
		
		/**
		 * Unlike setChildren, this always clears first; a null list then throws
		 * NullPointerException with the children already cleared.
		 */
		public void resetChildren(List<Integer> children) {
			this.childrenSize = 0;
			this.children = BitSetFactory.createIntBitSet();
			Iterator<Integer> iter = children.iterator();
			while (iter.hasNext()) {
				int pos = iter.next().intValue();
				if(!this.children.get(pos)) {
					this.children.set(pos);
					this.childrenSize++;
				}
			}
		}

		public BigDecimal getrQty() {
			return rQty;
		}


		public BigDecimal getVirtualQty() {
			return virtualQty;
		}

		public void setrQty(BigDecimal rQty) {
			this.rQty = rQty;
		}

		public void setVirtualQty(BigDecimal virtualQty) {
			this.virtualQty = virtualQty;
		}

		public boolean isCopied() {
			return isCopied;
		}

		public void setCopied(boolean copied) {
			isCopied = copied;
		}

		@Deprecated
		public List<SimplePlanOrder> getPoList() {
			return poList;
		}

		public void addPo(SimplePlanOrder po){
			if(this.poList == null){
				this.poList = new LinkedList<>();
			}
			this.poList.add(po);
		}

		public boolean isExceptionData() {
			return isExceptionData;
		}

		public void setExceptionData(boolean exceptionData) {
			isExceptionData = exceptionData;
		}

		private boolean isExceptionData = false; //是否是异常数据标识 默认false
		private Integer matchHashCode;

		/**
		 * 减少需求量
		 * 
		 * @param runParam
		 * @param subtrahend
		 */
		public void reduce(IMRPEnvProvider runParam, BigDecimal subtrahend) {
			// rQty must be set before this is called, or the subtraction throws
			// NullPointerException.
			this.rQty = this.rQty.subtract(subtrahend);
			if(this.children != null) {
				Iterator<Integer> iter = this.children.iterator();
				while (iter.hasNext()) {
					Integer idx = iter.next();
					RequireRowData child = new RequireRowData(require.datas, idx.intValue(), require.columns, 
							require.datas.getDatas().get(idx));
					BigDecimal val = MRPUtil.convert(child.getValue(RequireField.QTY.getName()), BigDecimal.ZERO);
					// Each child is cut by its __REAL_QUATA__ share of the subtrahend. With
					// subtrahend 10 and quota 2, child QTY 50 becomes 30, and the child's own
					// mapping, if one is registered, is reduced by 20. The lookup goes through
					// runParam's balance table, not through this instance.
					BigDecimal quota = MRPUtil.convert(child.getValue(RequireField.__REAL_QUATA__.name()), BigDecimal.ZERO);
					val = val.subtract(MRPUtil.multiply(quota, subtrahend));
					child.update(RequireField.QTY.getName(), val);
					//递归减去子行的需求量
					RSMapping maping = runParam
							.calcBalanceDetails().getMappingByRequireRowIdx(child.getRowIdx());
					if(maping != null) {
						// Recurses into the child's own mapping with the amount deducted from the
						// child. Deep trees recurse deeply.
						maping.reduce(runParam, MRPUtil.multiply(quota, subtrahend));
					}
				}
			}
		}
		
		/**
		 * super.clone copies fields shallowly. require, the children bits, poList and
		 * childMappings are then copied, while supplys, bom, cops and the quantities stay shared
		 * with the original. The copy also has virtualQty cleared and isCalDetail set back to
		 * true.
		 */
		@Override
		public RSMapping clone() {
			RSMapping info = null;
			try {
				info = (RSMapping)super.clone();
				info.require = info.require.clone();
				info.setVirtualQty(null);
				info.setCalDetail(true);
				info.children =  info.children == null ? null : (IntBitSet)info.children.clone();
				info.poList = info.poList == null ? null : new LinkedList<SimplePlanOrder>(info.poList);
				info.childMappings = info.childMappings == null?null:new LinkedList<>(childMappings);
			} catch (CloneNotSupportedException e) {
				throw new RuntimeException("clone RSMapping failed", e);
			}
			return info;
		}

		public void setReducePoQty(BigDecimal reducePoQty) {
			this.reducePoQty = reducePoQty;
		}
		
		public BigDecimal getReducePoQty() {
			return reducePoQty == null ? rQty : reducePoQty;
		}
		
		/**
		 * Returns the same list as getSupplys.
		 */
		public List<RowData> getReduceSupplys() {
			return supplys;
		}

		public void setMatchHashCode(Integer matchHashCode) {
			this.matchHashCode = matchHashCode;
		}

		public Integer getMatchHashCode() {
			return matchHashCode;
		}
	}
	
	/**
	 * 需求供给匹配类型
	 *
	 */
	public static enum MatchType{
		LESS, EQUAL, MORE
	}
}
