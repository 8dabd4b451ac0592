/*
 * Merges MRP require mappings across dynamic cycles and balances them against spare purchase-quota
 * supply. Mappings are grouped in a map keyed by cycle date in milliseconds. mergeCycleRsMapping
 * folds a later cycle's mapping into a matching one through requireMatch, which adds its quantity
 * and attaches it as a child, while beforeMergedQty keeps the pre-merge quantity.
 * richMappingSupply then uses up matching rich entries, removing spent ones from the caller's
 * list, stamping PO, supplier and tracking data onto served mappings and queuing split-off clones
 * in ctx.calcBalanceDetails() unvisited mappings for later matching. The setSupplier methods do
 * the same stamping from explicit values.
 */
package kd.mmc.mrp.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.table.utils.DataMatchUtils;
import kd.mmc.mrp.vo.DynamicCycleVo;

public class QuotaAllocationUtil {
	
	
	
	/***
	 * 1、本周期的RsMapping如果没有别的RsMapping,就将NxRsmapping添加至本周期的List中
	 * 2、如果本周期有别的RsMapping,将NxRsMapping与之进行尝试合并
	 * 3、尝试合并前，未记录“供应合并前数量”的RsMapping先以其需求数量记录
	 * @param ctx
	 * @param requireDate 合并到的周期日期
	 * @param rsMappingMap 本周期RsMappings
	 * @param nxRSMapping 下一周期RsMapping
	 * @param cache
	 */
	public static void  mergeCycleRsMapping(IMRPEnvProvider ctx,Date requireDate,Map<Long, List<RSMapping>> rsMappingMap,RSMapping nxRSMapping,Map<Integer,Boolean>cache) {
		// Key into rsMappingMap: the cycle date in epoch milliseconds, so every mapping merged
		// into the same cycle date lands in one list.
		long cycleTime = requireDate.getTime() ;
		// The next-cycle require is re-dated before matching, using the date
		// MRPUtil.getDateByCalendar derives from the cycle date for this mapping.
		nxRSMapping.getRequire().update(RequireField.DATE.getName(),MRPUtil.getDateByCalendar(requireDate, nxRSMapping, ctx).getTime());
		List<RSMapping> rsMappingList = rsMappingMap.computeIfAbsent(cycleTime,k-> new ArrayList<RSMapping>(16));//如果获取不到，就根据k来计算
		if(!rsMappingList.isEmpty()) {
			boolean isMatch = false ;
			// Mappings are scanned in list order, so only those up to and including the first
			// match get beforeMergedQty seeded; later ones stay null until a later merge reaches
			// them.
			for(RSMapping rsMapping: rsMappingList) {
				if(rsMapping.getBeforeMergedQty() == null) {
					//同步第一个需求量到合并前QTY
					rsMapping.setBeforeMergedQty(rsMapping.getrQty());
				}
				// requireMatch both tests and, on success, performs the merge, so at most one
				// existing mapping absorbs nxRSMapping.
				if(requireMatch(ctx,rsMapping, nxRSMapping,cache)) {
					isMatch = true ;
					break;
				}
			}
			// With no match, nxRSMapping becomes a separate entry in the same cycle list.
			if(!isMatch) {
				rsMappingList.add(nxRSMapping);
			}
		}else {
			rsMappingList.add(nxRSMapping);
		}
	}
	
	
	/**
	 * A match needs equal converted material attributes and DataBalanceUtil.isMatch holding in
	 * both argument orders. On a match, nxRSMapping's quantity is added to rsMapping (30 plus 20
	 * gives 50). nxRSMapping then stops generating plan orders and dependent requires and is
	 * attached as a child of rsMapping with the argument 2. beforeMergedQty is not touched, so it
	 * still holds the earlier 30.
	 */
	public static boolean requireMatch(IMRPEnvProvider ctx,RSMapping rsMapping,RSMapping nxRSMapping,Map<Integer,Boolean>cache) {
		
		// Each side's attribute is read by alias and passed through MRPUtil.convert with
		// MaterialAttribute.OTHER's value as the second argument before the two are compared.
		boolean materialMatch = MRPUtil.convert(rsMapping.getRequire().getValue(RequireField.MATERIALATTR.getAlias()),MaterialAttribute.OTHER.getValue())
				.equals(MRPUtil.convert(nxRSMapping.getRequire().getValue(RequireField.MATERIALATTR.getAlias()),MaterialAttribute.OTHER.getValue()));
		boolean matched = false;
		
		if(!materialMatch) {
			return matched ;
		}
		//1、计算物料维度
		//维度1
		matched = DataBalanceUtil.isMatch(ctx, rsMapping.getRequire(), nxRSMapping.getRequire(),true,cache);
		if(matched) {
			//维度2
			matched = DataBalanceUtil.isMatch(ctx, nxRSMapping.getRequire(), rsMapping.getRequire(),true,cache);
		}
		
		if(matched) {
			//2、本周期的需求量累加下一周期
			rsMapping.setrQty(rsMapping.getrQty().add(nxRSMapping.getrQty()));
			
			//3、超额还原信息维护
			nxRSMapping.setGenPlanOrder(false);
			nxRSMapping.setCreateDepentRequire(false);
			
			//4、超额还原，添加到rsMapping，作为子关系
			MRPUtil.addChildMapping(rsMapping, nxRSMapping, 2);
		}
		
		return matched ;
	}
	
	
	
	/**
	 * Opens a new dynamic cycle for nxMapping without trying any merge: it appends a
	 * DynamicCycleVo built with argument 1 and adds the mapping to the list for requireDate's
	 * millisecond key, creating that list if it is absent.
	 */
	public static void addNewDynamicVo(Date requireDate,Map<Long, List<RSMapping>> rsMappingMap,List<DynamicCycleVo> dynamicCycleVos,RSMapping nxMapping ) {
		DynamicCycleVo dynamicCycleVo = new DynamicCycleVo(nxMapping, 1);
   		dynamicCycleVos.add(dynamicCycleVo);
   		List<RSMapping> rsMappingList = rsMappingMap.computeIfAbsent(requireDate.getTime(), k-> new ArrayList<RSMapping>(16));
   		rsMappingList.add(nxMapping);
	}
	/***
	 * 用配额富余供应满足需求，满足部分拆分为新的需求明细加入未访问列表
	 * @param ctx
	 * @param rsMapping
	 * @param purQuotaRich
	 * @param cache
	 * @return 未满足的需求数量
	 */
	public static BigDecimal richMappingSupply(IMRPEnvProvider ctx,RSMapping rsMapping,List<RSMapping> purQuotaRich, Map<Integer, Boolean> cache) {
		
		RequireRowData require = rsMapping.getRequire();
		// rQty is a running remainder. Each matched rich entry smaller than it is subtracted and
		// the scan goes on, and the first entry that covers it ends the method with zero. For
		// example, need 100 with matched rich entries 40 and 80: the 40 is split off and removed,
		// then 80 covers the remaining 60 and keeps 20.
		BigDecimal rQty = rsMapping.getrQty();
		
		// An iterator is used so that spent rich entries can be removed from the caller's
		// purQuotaRich list during the scan.
		Iterator<RSMapping> richIts = purQuotaRich.listIterator() ;
		
		while (richIts.hasNext()) {
			
			RSMapping xsMapping = richIts.next(); // 这里供给 可以将一个需要匹配到多个
			boolean materialMatch = MRPUtil.convert(xsMapping.getRequire().getValue(RequireField.MATERIALATTR.getName()),MaterialAttribute.OTHER.getValue())
					.equals(MRPUtil.convert(rsMapping.getRequire().getValue(RequireField.MATERIALATTR.getName()),MaterialAttribute.OTHER.getValue()));
			
			// Entries with a different material attribute are skipped and stay in the list.
			if(!materialMatch) {
				continue;
			}
			// The rich mapping is turned into a supply row so that DataBalanceUtil.isMatch can
			// compare it with the require.
			RowData rowData = DataMatchUtils.rsMappingToSupply(ctx,xsMapping);
			boolean isMatch = DataBalanceUtil.isMatch(ctx, require, rowData, cache);
			if (isMatch) {
				BigDecimal richQty = xsMapping.getrQty();
				// Full cover: with rQty 30 and rich 50, the rich entry keeps 20, rsMapping gets 30
				// and zero is returned. With rich exactly 30 the entry drops to 0 and is removed.
				if (richQty.compareTo(rQty) >= 0) {
					richQty = richQty.subtract(rQty);
					// Set to the running remainder, which is below the mapping's original quantity
					// when earlier entries already covered part of it.
					rsMapping.setrQty(rQty);
					xsMapping.setrQty(richQty);
					// For a merged mapping with a positive pre-merge quantity, rsMapping's own
					// quantity is reset to that value. Every child is stamped with the supply data
					// but stays in the child list.
					if(isHaveChild(rsMapping,false)) {
						if(checkMergeQtyUpZero(rsMapping)) {
							rsMapping.setrQty(rsMapping.getBeforeMergedQty());
						}
						for(RSMapping child : rsMapping.getChildMappings()) {
							setOnlyDetailRSMapping(child, xsMapping);
						}
					}
					setOnlyDetailRSMapping(rsMapping, xsMapping);
					if (richQty.compareTo(BigDecimal.ZERO) <= 0) {
						richIts.remove();
					}
					return BigDecimal.ZERO;
				} else {
					// Partial cover: this rich entry is used up and always removed below, and the
					// shortfall carries on to the next entry.
					rQty = rQty.subtract(richQty);
					// With children and a positive beforeMergedQty, rich quantity first serves
					// rsMapping's own pre-merge part. With beforeMergedQty 40 and rich 50, a 40
					// clone is split off, 10 is left on the rich entry for the children and
					// beforeMergedQty becomes 0. With rich 25, a 25 clone is split off and
					// beforeMergedQty drops to 15.
					if(isHaveChild(rsMapping,true)) {
						//child 供应
						if(checkMergeQtyUpZero(rsMapping) && richQty.compareTo(rsMapping.getBeforeMergedQty()) >= 0) {
							//全供应child
							//供应数量 >= 合并前数量
							RSMapping newnxMapping = rsMapping.clone();
							newnxMapping.setrQty(rsMapping.getBeforeMergedQty());
							setOnlyDetailRSMapping(newnxMapping, xsMapping, true);
							ctx.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);
							
							//更新xs
							xsMapping.setrQty(richQty.subtract(rsMapping.getBeforeMergedQty()));
							
							//清空rsMapping
							rsMapping.setBeforeMergedQty(BigDecimal.ZERO);
							rsMapping.setCalDetail(false);
							
							// Spreads the rich entry's updated remainder over the children.
							richSupplyChildMappings(ctx, rsMapping, xsMapping);
						}else {
							//供应数量 < 合并前数量
							//更新rsMapping
							rsMapping.setBeforeMergedQty(rsMapping.getBeforeMergedQty().subtract(richQty));
							
							RSMapping newnxMapping = rsMapping.clone();
							newnxMapping.setrQty(richQty);
							setOnlyDetailRSMapping(newnxMapping, xsMapping, true);
							
							ctx.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);
						}
					}else if(isHaveChild(rsMapping,false)) {
						// Children but no positive pre-merge quantity: the whole rich quantity
						// goes to the children.
						richSupplyChildMappings(ctx, rsMapping, xsMapping);
					}else {
						// Unmerged mapping: beforeMergedQty records what is still unmet, and the
						// served part becomes an unvisited clone. Need 100 and rich 40 give
						// beforeMergedQty 60 and a 40 clone.
						rsMapping.setBeforeMergedQty(rQty);
						RSMapping newnxMapping = rsMapping.clone();
						newnxMapping.setrQty(richQty);
						setOnlyDetailRSMapping(newnxMapping, xsMapping, true);
						ctx.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);
					}
					richIts.remove();
				}
			
			}
		}
		// Reached only when no entry covers the rest; if nothing matched, this equals the
		// mapping's quantity on entry.
		return rQty;
	}
	
	/***
	 * 1、将一个供应满足多个子需求，满足一个就从子需求中移出
	 * @param ctx
	 * @param rsMapping
	 * @param richMapping
	 */
	private static void richSupplyChildMappings(IMRPEnvProvider ctx,RSMapping rsMapping,RSMapping richMapping) {
		// Children are served in iteration order, and each fully served child is removed. The
		// first child that cannot be fully served keeps the shortfall, and a clone holding the
		// leftover rich quantity is queued as unvisited, which ends the loop. Rich 50 over
		// children 20 and 40 removes the first and turns the second into 10 plus a 30 clone.
		// richMapping's own quantity is not reduced here.
		BigDecimal richQty =  richMapping.getrQty(); //本次供应
		Iterator<RSMapping> childMappingIterator = rsMapping.getChildMappings().iterator();
		while(richQty.compareTo(BigDecimal.ZERO) > 0 && childMappingIterator.hasNext()) {
			RSMapping child = childMappingIterator.next();
			if(richQty.compareTo(child.getrQty()) >= 0) {
				richQty = richQty.subtract(child.getrQty());
				childMappingIterator.remove();
				setOnlyDetailRSMapping(child, richMapping);
			}else if(richQty.compareTo(child.getrQty()) >= 0) {
				
			}else {
				//新建一个mapping计算明细，其他的，加入unVistedrsMapping，后续再进行匹配拆分
				child.setrQty(child.getrQty().subtract(richQty));
				RSMapping newChildMapping = child.clone();
				newChildMapping.setrQty(richQty);
				setOnlyDetailRSMapping(newChildMapping, richMapping, true);
				ctx.calcBalanceDetails().getUnVisitedMappings().add(newChildMapping);
				break;
			}
		}
	}
	
	//带出供应信息，并清空需求相关的供应关系
	public static void setOnlyDetailRSMapping(RSMapping rsMapping,RSMapping richMapping) {
		setOnlyDetailRSMapping(rsMapping, richMapping, false);
	}
	
	/**
	 * Copies the rich mapping's PO bill number, PO id, flex properties, quota supplier and rich
	 * date onto rsMapping's require, and writes the rich side's track number into the supply track
	 * number field.
	 */
	public static void setOnlyDetailRSMapping(RSMapping rsMapping,RSMapping richMapping,boolean isClearSupply) {
		String poNum = richMapping.getRequire().getString(RequireField.__BATCHPOLICY_BILLNUMBER__.getName());
		Long poId = richMapping.getRequire().getLong(RequireField.__PO_ID__.getName());
		rsMapping.setGenPlanOrder(false);
		rsMapping.getRequire().update(RequireField.__BATCHPOLICY_BILLNUMBER__.getName(),poNum);
		rsMapping.getRequire().update(RequireField.__PO_ID__.getName(),poId);
		rsMapping.getRequire().update(RequireField.MATERIALFLEXPROPS.getName(),richMapping.getRequire().getValue(RequireField.MATERIALFLEXPROPS.getName()));
		rsMapping.getRequire().update(RequireField.__QUOTA_SUPPLIER__.getName(),richMapping.getRequire().getValue(RequireField.__QUOTA_SUPPLIER__.getName()));
		rsMapping.getRequire().update(RequireField.BATCHPOLICYRICHDATE.getName(),richMapping.getRequire().getValue(RequireField.BATCHPOLICYRICHDATE.getName()));
		rsMapping.getRequire().update(DefaultField.RequireField.SUPPLY_TRACKNUMBER.getName(),richMapping.getRequire().getValue(DefaultField.RequireField.TRACKNUMBER.getName()));
		rsMapping.setCreateDepentRequire(false);
		// isClearSupply is passed as true for freshly split clones, so they end up with an empty
		// supply list. The PO list is emptied in both cases when it is present.
		if(isClearSupply) {
			rsMapping.setSupplys(new ArrayList<>());
		}
		if(rsMapping.getPoList() != null) {
			rsMapping.getPoList().clear();
		}
	}
	
	//判定需要是否有合并供应关系
	public static boolean isHaveChild(RSMapping rsMapping,boolean checkMergeQtyUpZero) {
		// A null child list counts as no children; with the flag set, beforeMergedQty must also be
		// positive.
		boolean havChild = rsMapping.getChildMappings() != null && !rsMapping.getChildMappings().isEmpty();
		if(checkMergeQtyUpZero) {
			havChild = havChild && checkMergeQtyUpZero(rsMapping);
		}
		return havChild;
	}
	
	//合并前需求量是否大于0
	public static boolean checkMergeQtyUpZero(RSMapping rsMapping) {
		return rsMapping.getBeforeMergedQty() != null &&  rsMapping.getBeforeMergedQty().compareTo(BigDecimal.ZERO) > 0;
	}
	/*供应与需求匹配更新*/
	
	public static void setSupplierRSMapping(RSMapping rsMapping,Long supplier,Long poId,String poNum ) {
		// Overwrites any supplier, bill number and PO id already on the require.
		rsMapping.getRequire().update(RequireField.__QUOTA_SUPPLIER__.getName(), supplier);
		rsMapping.getRequire().update(RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
		rsMapping.getRequire().update(RequireField.__PO_ID__.getName(), poId);
	}
	
	/**
	 * Explicit-value counterpart of setOnlyDetailRSMapping: it applies the same flag and list
	 * resets but writes only supplier, PO id and bill number.
	 */
	public static void setSupplierAndOnlyDetailRSMapping(RSMapping rsMapping,Long supplier,Long poId,String poNum,boolean isClearSupply) {
		rsMapping.setGenPlanOrder(false);
		rsMapping.setCreateDepentRequire(false);
		if(isClearSupply) {
			rsMapping.setSupplys(new ArrayList<>(0));
		}
		if(rsMapping.getPoList() != null) {
			rsMapping.getPoList().clear();
		}
		setSupplierRSMapping(rsMapping, supplier, poId, poNum);
	}
	
	/**
	 * Same child distribution as richSupplyChildMappings, taking qty as the amount available and
	 * using explicit supplier values. qty 15 over children of 10 and 8 removes the first child and
	 * leaves 3 on the second, with a 5 clone queued. The caller's qty and rsMapping's own quantity
	 * are not changed.
	 */
	public static void setSupplierChildMappings(IMRPEnvProvider ctx,RSMapping rsMapping,BigDecimal qty,Long supplier,Long poId,String poNum) {
		
		BigDecimal richQty = qty;
		Iterator<RSMapping> childMappingIterator = rsMapping.getChildMappings().iterator();
		while(richQty.compareTo(BigDecimal.ZERO) > 0 && childMappingIterator.hasNext()) {
			RSMapping child = childMappingIterator.next();
			if(richQty.compareTo(child.getrQty()) >= 0) {
				richQty = richQty.subtract(child.getrQty());
				childMappingIterator.remove();
				setSupplierAndOnlyDetailRSMapping(child, supplier, poId, poNum, false);
			}else if(richQty.compareTo(child.getrQty()) >= 0) {
				
			}else {
				//新建一个mapping计算明细，其他的，加入unVistedrsMapping，后续再进行匹配拆分
				child.setrQty(child.getrQty().subtract(richQty));
				RSMapping newChildMapping = child.clone();
				newChildMapping.setrQty(richQty);
				setSupplierAndOnlyDetailRSMapping(newChildMapping, supplier, poId, poNum, true);
				ctx.calcBalanceDetails().getUnVisitedMappings().add(newChildMapping);
				break;
			}
		}
	}
	
	
	/**
	 * Builds and queues an unvisited clone carrying totalRemainQty as both rQty and
	 * beforeMergedQty, with no supplies or children, the clear-require flag and the given
	 * supplier. It generates plan orders and dependent requires only when isGenPlanOrder is true.
	 * The queued instance itself is returned, so the caller's later changes also reach the queue.
	 */
	public static RSMapping createRichEmptyRequire(IMRPEnvProvider ctx,RSMapping rsMapping,BigDecimal totalRemainQty,
			Long supplier,boolean isGenPlanOrder) {
		
		RSMapping clone = rsMapping.clone();
		clone.setGenPlanOrder(isGenPlanOrder);
		clone.setCreateDepentRequire(isGenPlanOrder);
		clone.setClearRequire(true);
		clone.setrQty(totalRemainQty);
		clone.setBeforeMergedQty(totalRemainQty);
		clone.setSupplys(new ArrayList<>(0));
		clone.setChildMappings(null);
		clone.getRequire().update(RequireField.__QUOTA_SUPPLIER__.getName(),supplier);
		ctx.calcBalanceDetails().getUnVisitedMappings().add(clone);
		return clone;
	}
	
	

}
