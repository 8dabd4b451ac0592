/*
 * Balances MRP demand rows against supply rows held in the supply table of the environment
 * provider. singleSamePeriodOccupy uses up supplies that fall in the demand's own work-day period
 * and records the open quantity left over. singleModifyOccupy takes that open quantity and
 * searches an advance/delay window around the demand. For each supply in the window it asks
 * getAdjustSuggestTable whether the supply must be rescheduled, then writes the result onto supply
 * rows through lessOrEqualsDataBalance or surplusDataBalance. The isMatch family checks mapped
 * fields, plan scope, central-warehouse links, stock replenishment and material flex properties,
 * with an optional result cache. All methods are static and keep their state only in the rows,
 * tables, provider and cache store they are given or look up.
 */
package kd.mmc.mrp.model.table.utils;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.mrp.common.consts.PlanScopeRelationConst;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.fomula.Expr;
import kd.mmc.mrp.framework.fomula.ExprContext;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.PlanScopeModel;
import kd.mmc.mrp.integrate.entity.ResDataModelCollection;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.BillAdjustStrategy;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.struct.InvSupplyStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.AdjustParameter;
import kd.mmc.mrp.model.table.AdjustSuggestTable;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.FlexFieldDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * Holds no fields. The provider's supply and require tables are changed in place: rows are
 * updated, split rows are appended and occupied rows are locked. singleModifyOccupy continues from
 * the open quantity and balanced flag that singleSamePeriodOccupy writes when that ran first;
 * otherwise it starts from the raw QTY.
 */
public class DataBalanceUtil {
    
    /**
     * 单项同期平衡
     */
    public static List<Integer> singleSamePeriodOccupy(RequireRowData requireData, IMRPEnvProvider ctx){
        // Supply-table indexes taken by this demand in this pass. The same indexes are appended to
        // the demand's own occupy list at the end, and this list is returned so the caller sees
        // only what this pass consumed.
        List<Integer> occupys = new ArrayList<>();
        BigDecimal rQty = MRPUtil.toBigDecimal(requireData.getValue(RequireField.QTY.getName()));
        // A zero demand needs nothing. Its open quantity is set to zero and the method returns
        // early, leaving the balanced flag and the occupy list untouched.
        if(rQty.compareTo(BigDecimal.ZERO) == 0){
            //数量为0直接跳过
            requireData.setNewQrequireQty(BigDecimal.ZERO);
            return occupys;
        }
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        // DATE is read as epoch milliseconds boxed in a Long; every DATE read in this class casts
        // it the same way.
        Date requireDate = new Date((Long)requireData.getValue(RequireField.DATE.getName()));
        // The plan date goes through MRPUtil.normalize before the comparison. When past dates are
        // not allowed, a demand dated before it is moved to the plan date, and the row itself is
        // updated, so later steps and singleModifyOccupy see the moved date.
        Timestamp today = new Timestamp(MRPUtil.normalize(ctx.getPlanDate()).getTime()); // 获取当前计划日期
        if (!ctx.isAllowPast() && (requireDate.getTime() < today.getTime())) {
            requireDate = new Date(today.getTime());
            requireData.update(RequireField.DATE.getName(), today.getTime());
        }
        
        String requireProductOrgUnitID = String.valueOf(requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
        String requireSupplyOrgId = String.valueOf(requireData.getValue(RequireField.SUPPLYORGUNIT.getName()));
        MRPWorkCalendarManager wcm = ctx.dateManager();
        // The demand calendar is keyed by the demand's supply org and production org. The date
        // first passes through getDate(…, true) and is then turned into a work-day sequence
        // number, so demand and supply are compared as period indexes rather than as timestamps.
        OrgBasedCalendarModel rOcm = wcm.get(requireSupplyOrgId, requireProductOrgUnitID);
        requireDate = rOcm.getDate(requireDate, true).getTime();
        int requirePeriod = rOcm.getWorkDaySeq(requireDate);
        // Candidates come back as row indexes into the supply table. When there are none, the
        // whole quantity stays open as the new require quantity.
        List<Integer> supplys = DataMatchUtils.findSupplysUtil(false, requireData, ctx);
        if(supplys.isEmpty()){
            requireData.setNewQrequireQty(rQty);
            return occupys;
        }
        // The row's own plan strategy wins, and the default plan strategy is only a fallback. A
        // null strategy is passed on as null, not as the string "null".
        Object strategy = requireData.getValue(RequireField.PLAN_STRATEGY.getName());
        if(strategy == null)
            strategy = requireData.getValue(RequireField.DEFAULT_PLAN_STRATEGY.getName());
        // The config value is unboxed into a boolean by the if below.
        Boolean isFastEnable = ctx.getCfgValue(EnvCfgItem.ENABLE_FAST_SUPLLY_SEARCH_MODE);
        // In fast search mode the order from findSupplysUtil is kept. Otherwise supplies are
        // ordered by priority for the demand's supply org and strategy, then sorted with
        // SupplySortComparator. List.sort is stable, so priority order survives among supplies the
        // comparator treats as equal, and this order decides which supplies are used first.
        if (!isFastEnable) {
            supplys = supplyTbl.sortByPriority(requireSupplyOrgId, supplys, strategy == null ? null : String.valueOf(strategy));
            supplys.sort(new DataMatchUtils.SupplySortComparator(ctx));
        }
        
        // 批量处理满足条件的供应数据
        List<RowData> supplyDatas = supplyTbl.fetchRow(supplys);
        // Set only when the open quantity reaches zero or below; it drives the balanced flag and
        // the final open quantity.
        boolean isBalanced = false;
        HashSet<String> reqOrgs = ctx.getRequirorgs();
        for (int i = 0; i < supplyDatas.size(); i++) {
            RowData supply = supplyDatas.get(i);
            // Supplies that carry an exception number, or that another demand has already
            // occupied, are skipped.
            if(supply.getValue(SupplyField.__EXCEPTIONNUMBER__.getName()) != null)
                continue;
            //过滤掉已经被占用的供应数据
            if(MRPUtil.convert(supply.getValue(SupplyField.__IS_OCCUPIED__.getName()), false))
                continue;
            Date supplyDate = new Date((Long)supply.getValue(SupplyField.DATE.getName()));
            // 根据组织时区判读
            String requireProductOrgUnitID1 = String.valueOf(requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
            String supplyProductOrgUnitID = String.valueOf(supply.getValue(SupplyField.SUPPLYORGUNIT.getName()));
            if(!reqOrgs.contains(supplyProductOrgUnitID) && !reqOrgs.contains(requireProductOrgUnitID1))
                supplyProductOrgUnitID =  String.valueOf(requireData.getValue(RequireField.SUPPLYORGUNIT.getName()));
            
            int supplyPeriod = -1;
            // Stock counts as available in the demand's own period. With a waste-storage deal
            // time, the time is rounded up to whole days n and the stock becomes usable only at
            // today's sequence number plus n; its DATE is rewritten to the normalized current time
            // plus n days. Example: deal time 1.2 gives n = 2, and with today at sequence 100 the
            // stock reaches 102. A demand in period 101 then skips it, while one in period 105
            // uses it as same-period stock. Both steps use the system clock, not the plan date.
            if(MRPUtil.convert(supply.getValue(SupplyField.ISSTORAGEDATA.getName()), 0) != 0){
                //库存
                supplyPeriod = requirePeriod;
                BigDecimal dt = MRPUtil.toBigDecimal(supply.getValue(SupplyField.__WASTE_STORAGE_DEAL_TIME__.getName()));
                if(null != dt){
                    int n = dt.setScale(0, RoundingMode.CEILING).intValue();
                    supplyPeriod = rOcm.getWorkDaySeq(new Date()) + n;
                    supply.update(SupplyField.DATE.getName(), MRPUtil.normalize(new Date()).getTime() + n * MRPRuntimeConsts.ONE_DAY_MILLISECONDS);
                    if(requirePeriod < supplyPeriod)
                        continue;
                    else
                        supplyPeriod = requirePeriod;
                }
                
            }else{
                // Non-stock supplies take their period from the calendar keyed by the chosen
                // supply org and the demand's production org.
                OrgBasedCalendarModel sOcm = wcm.get(supplyProductOrgUnitID, requireProductOrgUnitID1);
                supplyPeriod = sOcm.getWorkDaySeq(supplyDate);
            }
            // Only supplies in exactly the demand period take part here; earlier and later ones
            // are left for singleModifyOccupy.
            if(supplyPeriod != requirePeriod || rQty.compareTo(BigDecimal.ZERO) == 0)
                continue;
            BigDecimal sQty = MRPUtil.toBigDecimal(supply.getValue(SupplyField.QTY.getName()));
            // The whole supply quantity is subtracted. rQty therefore turns negative when the
            // supply covers more than is needed, and its size is then the surplus.
            rQty = rQty.subtract(sQty);
            String name = (String)supply.getValue(SupplyField.BILL_ENTITY.getName());
            // A bill entity with no entry in the strategy map is treated as PART.
            BillSplitStrategy ajustType = ctx.strategys().getOrDefault(name, BillSplitStrategy.PART);
            int cmp = rQty.compareTo(BigDecimal.ZERO);
            // A supply no larger than the open quantity is occupied whole.
            if(cmp >= 0){
                occupys.add(supplys.get(i));
            } else {
                // On surplus, sQty + rQty is the part actually used. Example: demand 30 against
                // supply 50 leaves rQty = -20, so 30 is used.
                if(BillSplitStrategy.PART == ajustType){
                    // Under PART, stock is cut with splitStorage and the pieces are filled into
                    // the table, while the original index is the one occupied.
                    if(MRPUtil.convert(supply.getValue(SupplyField.ISSTORAGEDATA.getName()), false)){
                        RowData[] datas = supplyTbl.splitStorage(supply, sQty.add(rQty));
                        supplyTbl.fill(datas);
                        occupys.add(supplys.get(i));
                    }else{
                        // Other PART supplies are split, and the index that fill returns for the
                        // new row is occupied instead of the original.
                        int split = supplyTbl.fill(supplyTbl.split(supply, sQty.add(rQty), ctx));
                        occupys.add(split);
                    }
                }else if(BillSplitStrategy.WHOLE == ajustType || BillSplitStrategy.NONE == ajustType){
                    occupys.add(supplys.get(i));
                }
            }
            // A zero or negative remainder means the demand is covered, and no further supplies
            // are examined.
            if(cmp <= 0){
                isBalanced = true;
                break;
            }
        }
        // This pass's occupies are added after any earlier ones on the row. A covered demand gets
        // an open quantity of zero even when the last supply over-covered it; otherwise the
        // positive remainder is kept for singleModifyOccupy.
        requireData.getOccupys().addAll(occupys);
        requireData.setBalanced(isBalanced);
        if(isBalanced)
            requireData.setNewQrequireQty(BigDecimal.ZERO);
        else
            requireData.setNewQrequireQty(rQty);
        return occupys;
    }
    
    /**
     * 单项执行短缺处理
     * 
     * @param requireData 需求集合数据行
     * @param ctx 环境配置
     * @param occupyData 占用的供应数据
     */
    @SuppressWarnings("unchecked")
    public static DataBalanceTable.MatchType singleModifyOccupy(RequireRowData requireData, IMRPEnvProvider ctx, List<RowData> occupyData) {
        // Handles the quantity left after same-period balancing. Returns null when nothing is open
        // or the demand is already balanced. Returns LESS when the demand lies past the planning
        // horizon, has no candidates, or is still short after all candidates, and EQUAL once the
        // candidates reach or exceed the open quantity. In every non-null case the rows in the
        // demand's occupy list are appended to occupyData. Unlike singleSamePeriodOccupy, it does
        // not update the balanced flag or the open quantity.
        int planOutLook = ctx.getPlanOutLook();
        MRPWorkCalendarManager wcm = ctx.dateManager();
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        // Advance and delay bound the search window. The two tolerances are used inside
        // getAdjustSuggestTable to decide whether a supply in the window must be rescheduled.
        AdjustParameter adjustParameter = getAdjustParameter(ctx, requireData);
        int advanceAdjust = adjustParameter.getAdvanceAdjust();
        int delayAdjust = adjustParameter.getDelayAdjust();
        int tolerOfDelay = adjustParameter.getTolerOfDelay();
        int tolerOfForward = adjustParameter.getTolerOfForward();
        // Prefers the remainder written by singleSamePeriodOccupy. Without one, the raw QTY is
        // parsed from its string form.
        BigDecimal rQty = requireData.getNewQrequireQty();
        if(rQty == null)
            rQty = new BigDecimal(String.valueOf(requireData.getValue(RequireField.QTY.getName())));
        // 当需求数量为0或者需求当前已被平衡时，跳过本次处理
        if(rQty.compareTo(BigDecimal.ZERO) == 0 || requireData.isBalanced())
            return null;
        Date requireDate = new Date((Long)requireData.getValue(RequireField.DATE.getName()));
        String supplyOrgId = String.valueOf(requireData.getValue(RequireField.SUPPLYORGUNIT.getName()));
        // 需求表体 - 生产组织
        String requireProductOrgUnitID = String.valueOf(requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
        // 需求日历
        OrgBasedCalendarModel requireCal = wcm.get(supplyOrgId, requireProductOrgUnitID);
        // The horizon is the plan date's period plus the plan outlook. Example: with the plan date
        // in period 50 and an outlook of 30, a demand in period 81 is not matched and reports LESS
        // with whatever it already occupies.
        int periodAdjust = wcm.getPlanDatePeriod(supplyOrgId, requireProductOrgUnitID) + planOutLook;
        int requirePeriod = requireCal.getWorkDaySeq(requireDate);
        if(requirePeriod > periodAdjust) {
            List<RowData> supplys = supplyTbl.fetchRow(requireData.getOccupys(), true);
            occupyData.addAll(supplys);
            return DataBalanceTable.MatchType.LESS;
        }
        // Candidates are searched again here, and the same priority ordering as in
        // singleSamePeriodOccupy applies.
        List<Integer> supplys = DataMatchUtils.findSupplysUtil(false, requireData, ctx);
        if(supplys.isEmpty()) {
            List<RowData> supplys1 = supplyTbl.fetchRow(requireData.getOccupys(), true);
            occupyData.addAll(supplys1);
            // 如果没有可用的供应数据，按短缺返回
            return DataBalanceTable.MatchType.LESS;
        }
        Object strategy = requireData.getValue(RequireField.PLAN_STRATEGY.getName());
        if(strategy == null)
            strategy = requireData.getValue(RequireField.DEFAULT_PLAN_STRATEGY.getName());
        Boolean isFastEnable = ctx.getCfgValue(EnvCfgItem.ENABLE_FAST_SUPLLY_SEARCH_MODE);
        if (!isFastEnable) {
            // 供应数据优先级排序
            supplys = supplyTbl.sortByPriority(supplyOrgId, supplys, strategy == null ? null : String.valueOf(strategy));
            supplys.sort(new DataMatchUtils.SupplySortComparator(ctx));
        }
        // 批量处理满足条件的供应数据
        final List<RowData> supplyDatas = supplyTbl.fetchRow(supplys);
        // Supplies are summed rather than subtracted; the running total is compared with the open
        // quantity after each accepted supply.
        BigDecimal sumSQty = BigDecimal.ZERO;
        // Becomes true only at the supply that brings the running total up to the open quantity;
        // it alone selects EQUAL over LESS.
        boolean isSurplus = false;
        HashSet<String> reqOrgs = ctx.getRequirorgs();
        for (int i = 0; i < supplyDatas.size(); i++) {
            RowData supply = supplyDatas.get(i);
            //过滤虚拟的安全库存供应
            if("tmp_safe_inv".equals(supply.getValue(SupplyField.BILL_ENTITY.getName())))
                continue;
            // 有异常的供应，忽略不处理
            if(supply.getValue(SupplyField.__EXCEPTIONNUMBER__.getName()) != null)
                continue;
            //过滤掉已经被占用的供应数据
            if(MRPUtil.convert(supply.getValue(SupplyField.__IS_OCCUPIED__.getName()), false))
                continue;
            Date supplyDate = new Date((Long)supply.getValue(SupplyField.DATE.getName()));
            // 根据组织时区判读
            String supplyProductOrgUnitID = String.valueOf(supply.getValue(SupplyField.SUPPLYORGUNIT.getName()));
            // Same calendar fallback as in singleSamePeriodOccupy when neither org is a
            // requirement org.
            if(!reqOrgs.contains(supplyProductOrgUnitID) && !reqOrgs.contains(requireProductOrgUnitID))
                supplyProductOrgUnitID = supplyOrgId;
            // The supply window is anchored on the demand period. Supplies later than demand
            // period + advance, or earlier than demand period - delay, are skipped.
            int advancePeriodAdjust = wcm.get(supplyProductOrgUnitID, requireProductOrgUnitID).getWorkDaySeq(requireDate) + advanceAdjust;
            int delayPeriodAdjust = wcm.get(supplyProductOrgUnitID, requireProductOrgUnitID).getWorkDaySeq(requireDate) - delayAdjust;
            // 供应交期日历
            int supplyPeriod = wcm.get(supplyProductOrgUnitID, requireProductOrgUnitID).getWorkDaySeq(supplyDate);
            if(supplyPeriod > advancePeriodAdjust || supplyPeriod < delayPeriodAdjust)
                continue;
            // 根据调整建议，更新供需匹配结果
            // 获取调整建议
            AdjustSuggestTable suggestTable = getAdjustSuggestTable(ctx, requireData, supply, requirePeriod, supplyPeriod, tolerOfDelay, tolerOfForward, requireCal);
            if(suggestTable == null)
                continue;
            // 供应数量
            BigDecimal sQty = MRPUtil.toBigDecimal(supply.getValue(SupplyField.QTY.getName()));
            sumSQty = sumSQty.add(sQty);
            // balance <= 0 once the running total reaches the open quantity; the loop ends at that
            // supply in both cases below.
            int balance = rQty.compareTo(sumSQty);
            if (balance <= 0) {
                // 供需已平衡
                isSurplus = true;
                // Exact cover: the supply is occupied whole and stamped with the suggestion.
                if (balance == 0) {
                    // 供需平衡
                    lessOrEqualsDataBalance(ctx, supply, suggestTable);
                    requireData.getOccupys().add(supplys.get(i));
                    break;
                }
                // The excess of the running total over the open quantity. Example: open 100,
                // earlier supplies 60, this one 70 gives a total of 130 and unUsedQty 30, so 40 of
                // this supply is needed.
                BigDecimal unUsedQty = sumSQty.subtract(rQty);
                int idx = surplusDataBalance(ctx, supply, suggestTable, supplyTbl, unUsedQty);
                // A non-negative index is the split-off row that carries the needed part, and the
                // demand occupies it instead of the original. -1 falls back to the original row.
                if(idx >= 0) 
                    requireData.getOccupys().add(idx);
                else 
                    requireData.getOccupys().add(supplys.get(i));
                break;
            }
            // This supply is fully used but the demand is still short, so it is occupied and the
            // search continues.
            lessOrEqualsDataBalance(ctx, supply, suggestTable);
            requireData.getOccupys().add(supplys.get(i));
        }
        final DataBalanceTable.MatchType matchType;
        // Collected after the loop, so occupyData holds both earlier occupies and those added
        // here.
        List<RowData> supplys1 = supplyTbl.fetchRow(requireData.getOccupys(), true);
        occupyData.addAll(supplys1);
        if(!isSurplus)
            matchType = DataBalanceTable.MatchType.LESS;
        else
            matchType = DataBalanceTable.MatchType.EQUAL;
        // Locks the occupied rows to this demand's row index, after the rows have been collected.
        supplyTbl.lock(requireData.getOccupys(), requireData.getRowIdx());
        return matchType;
    }
    
    /**
     * 供需平衡，供应小于等于需求
     * 
     * @param ctx 环境配置
     * @param supplyRow 供应数据
     * @param suggestTable 调整建议
     */
    public static void lessOrEqualsDataBalance(IMRPEnvProvider ctx, RowData supplyRow,
            AdjustSuggestTable suggestTable) {
        // Stamps a supply that is used in full with the suggestion. The adjust quantity is the
        // supply's ORIGINQTY, not its current QTY.
        String billEntity = (String)supplyRow.getValue(SupplyField.BILL_ENTITY.getName());
        // 获取调整策略，默认部分调整
        BillSplitStrategy ajustType = ctx.strategys().getOrDefault(billEntity, BillSplitStrategy.PART);
        BigDecimal sQty = MRPUtil.toBigDecimal(supplyRow.getValue(SupplyField.ORIGINQTY.getName()));
        // 整单调整不拆分
        if (BillSplitStrategy.WHOLE == ajustType) {
            Object tmp = supplyRow.get(SupplyField.__IS_SPLITED__.name());
            if (tmp == null) {
                // 只拆分一次
                supplyRow.update(SupplyField.__ADJUST_QTY__.name(), sQty);
                supplyRow.update(SupplyField.__IS_ADJUST__.name(), suggestTable.isAdjust()? 1 : 0);
                supplyRow.update(SupplyField.__ADJUST_FLAG__.name(), suggestTable.getAdjustFlag());
                supplyRow.update(SupplyField.__ADJUST_PLAN_DATE__.name(), suggestTable.getAdjustPlanDate() == null ?
                        null: suggestTable.getAdjustPlanDate().getTime());
                supplyRow.update(SupplyField.__IS_SPLITED__.name(), true);
            }
            // 标记供应是否整单调整过，是：存在异常的原因不忽略，否：忽略
            supplyRow.update(SupplyField.__HAS_WHOLE_ADJUST__.name(), true);
        }else{
            // PART, NONE and any other strategy overwrite the adjustment on each call.
            supplyRow.update(SupplyField.__ADJUST_QTY__.name(), sQty);
            supplyRow.update(SupplyField.__IS_ADJUST__.name(), suggestTable.isAdjust()? 1 : 0);
            supplyRow.update(SupplyField.__ADJUST_FLAG__.name(), suggestTable.getAdjustFlag());
            supplyRow.update(SupplyField.__ADJUST_PLAN_DATE__.name(), suggestTable.getAdjustPlanDate() == null ?
                    null: suggestTable.getAdjustPlanDate().getTime());
        }
    }
    
    /**
     * 供需平衡，供应大于需求
     * 
     * @param ctx 环境配置
     * @param supplyRow 供应数据
     * @param suggestTable 调整建议
     * @param supplyTbl 供应集合
     * @param unUsedQty 未使用的供应数量
     * @return 拆分出的供应行号，未拆分时为-1
     */
    public static int surplusDataBalance(IMRPEnvProvider ctx, RowData supplyRow, AdjustSuggestTable suggestTable,
            SupplymentDataTable supplyTbl, BigDecimal unUsedQty) {
        // Returns the index of a split-off row that holds the part the demand needs. A strategy
        // other than PART, WHOLE and NONE splits nothing and returns -1, so singleModifyOccupy
        // then occupies the original row.
        String billEntity = (String)supplyRow.getValue(SupplyField.BILL_ENTITY.getName());
        // 获取调整策略，默认部分调整
        BillSplitStrategy ajustType = ctx.strategys().getOrDefault(billEntity, BillSplitStrategy.PART);
        BigDecimal sQty = MRPUtil.toBigDecimal(supplyRow.getValue(SupplyField.QTY.getName()));
        BigDecimal originQty = MRPUtil.toBigDecimal(supplyRow.getValue(SupplyField.ORIGINQTY.getName()));
        int idx = -1;
        if(BillSplitStrategy.PART == ajustType){
            // The split row gets sQty - unUsedQty: a supply of 70 with 30 unused splits off 40.
            // Under PART the split row is stamped with the suggestion, using its own ORIGINQTY as
            // the adjust quantity.
            RowData splitCopy = supplyTbl.split(supplyRow, sQty.subtract(unUsedQty), ctx);
            BigDecimal splitCopyOriginQty = MRPUtil.toBigDecimal(splitCopy.getValue(SupplyField.ORIGINQTY.getName()));
            splitCopy.update(SupplyField.__ADJUST_QTY__.name(), splitCopyOriginQty);
            splitCopy.update(SupplyField.__IS_ADJUST__.name(), suggestTable.isAdjust()? 1 : 0);
            splitCopy.update(SupplyField.__ADJUST_FLAG__.name(), suggestTable.getAdjustFlag());
            splitCopy.update(SupplyField.__ADJUST_PLAN_DATE__.name(), suggestTable.getAdjustPlanDate() == null ?
                    null: suggestTable.getAdjustPlanDate().getTime());
            idx = supplyTbl.fill(splitCopy);
        }else if(BillSplitStrategy.WHOLE == ajustType){
            // 整单调整原则只拆分一次
            RowData splitCopy = supplyTbl.split(supplyRow, sQty.subtract(unUsedQty), ctx);
            Object tmp = supplyRow.get(SupplyField.__IS_SPLITED__.name());
            if (tmp != null) {
                // 已经调整过
                splitCopy.update(SupplyField.__ADJUST_FLAG__.name(), null);
                splitCopy.update(SupplyField.__ADJUST_PLAN_DATE__.name(), null);
                splitCopy.update(SupplyField.__ADJUST_QTY__.name(), BigDecimal.ZERO);
            }else{
                splitCopy.update(SupplyField.__ADJUST_QTY__.name(), originQty);
                splitCopy.update(SupplyField.__IS_ADJUST__.name(), suggestTable.isAdjust()? 1 : 0);
                splitCopy.update(SupplyField.__ADJUST_FLAG__.name(), suggestTable.getAdjustFlag());
                splitCopy.update(SupplyField.__ADJUST_PLAN_DATE__.name(), suggestTable.getAdjustPlanDate() == null ?
                        null: suggestTable.getAdjustPlanDate().getTime());
                supplyRow.update(SupplyField.__IS_SPLITED__.name(), true);
                // 标记供应是否整单调整过，是：存在异常的原因不忽略，否：忽略
                supplyRow.update(SupplyField.__HAS_WHOLE_ADJUST__.name(), true);
            }
            idx = supplyTbl.fill(splitCopy);
        }else if(BillSplitStrategy.NONE == ajustType){
            // Coming from singleModifyOccupy, a NONE supply arrives only with a non-adjusting
            // suggestion, because getAdjustSuggestTable returns null otherwise. The split row
            // still records that flag, and the original is marked split and whole-adjusted once.
            RowData splitCopy = supplyTbl.split(supplyRow, sQty.subtract(unUsedQty), ctx);
            BigDecimal splitCopyOriginQty = MRPUtil.toBigDecimal(splitCopy.getValue(SupplyField.ORIGINQTY.getName()));
            splitCopy.update(SupplyField.__IS_ADJUST__.name(), suggestTable.isAdjust()? 1 : 0);
            splitCopy.update(SupplyField.__ADJUST_FLAG__.name(), suggestTable.getAdjustFlag());
            splitCopy.update(SupplyField.__ADJUST_PLAN_DATE__.name(), suggestTable.getAdjustPlanDate() == null ?
                    null: suggestTable.getAdjustPlanDate().getTime());
            splitCopy.update(SupplyField.__ADJUST_QTY__.name(), splitCopyOriginQty);
            Object tmp = supplyRow.get(SupplyField.__IS_SPLITED__.name());
            if(tmp == null) {
                // 供应只会影响一次
                supplyRow.update(SupplyField.__IS_SPLITED__.name(), true);
                // 标记供应是否整单调整过，是：存在异常的原因不忽略，否：忽略
                supplyRow.update(SupplyField.__HAS_WHOLE_ADJUST__.name(), true);
            }
            idx = supplyTbl.fill(splitCopy);
        }
        return idx;
    }
    
    public static AdjustParameter getAdjustParameter(IMRPEnvProvider ctx, RequireRowData requireData){
        // Resolves the four window values in this order. When the adjust effect setting is "B"
        // (any case) and at least one plan-level value is set, the plan values are used, with
        // missing ones as 0. Otherwise the demand row's values are used if any of the four is set,
        // and each missing one becomes 0 rather than the plan value. Only when the row sets none
        // are the plan values used. Example: effect not "B", row sets only advance 2, plan sets
        // delay 5: the result is advance 2, delay 0.
        Object planAdvanceAdjust = ctx.advanceAdjustPeriod();
        Object plandelayAdjust = ctx.delayAdjustPeriod();
        Object planTolerOfDelay = ctx.getTolerOfDelay();
        Object planTolerOfForward = ctx.getTolerOfForward();
        boolean isPlanGramSet = false;
        if(ctx.getAdjustEffectSet() != null && "B".equalsIgnoreCase(ctx.getAdjustEffectSet())) {
            isPlanGramSet = true;
        }
        Integer advanceAdjust = getIntValue(planAdvanceAdjust, null);
        Integer delayAdjust = getIntValue(plandelayAdjust, null);
        Integer tolerOfDelay = getIntValue(planTolerOfDelay, null);
        Integer tolerOfForward = getIntValue(planTolerOfForward, null);
        Object mAdvanceAdjust = requireData.getValue(RequireField.ADVANCE_ADJUST_PERIOD.getName());
        Object mdelayAdjust = requireData.getValue(RequireField.DELAY_ADJUST_PERIOD.getName());
        Object mTolerOfDelay = requireData.getValue(RequireField.TOLER_OF_DELAY.getName());
        Object mTolerOfForward = requireData.getValue(RequireField.TOLER_OF_FORWARD.getName());
        if(isPlanGramSet && (advanceAdjust != null || delayAdjust != null || tolerOfDelay != null || tolerOfForward != null)) {
            // 如果改参数有值，统一使用训计划参
        } else {
            advanceAdjust = getIntValue(mAdvanceAdjust, null);
            delayAdjust = getIntValue(mdelayAdjust, null);
            tolerOfDelay = getIntValue(mTolerOfDelay, null);
            tolerOfForward = getIntValue(mTolerOfForward, null);
            if(advanceAdjust == null && delayAdjust == null && tolerOfDelay == null && tolerOfForward == null) {
                advanceAdjust = getIntValue(planAdvanceAdjust, 0);
                delayAdjust = getIntValue(plandelayAdjust, 0);
                tolerOfDelay = getIntValue(planTolerOfDelay, 0);
                tolerOfForward = getIntValue(planTolerOfForward, 0);
            }
        }
        
        // After either branch a missing value becomes 0, so every field of the result is a plain
        // int.
        advanceAdjust = getIntValue(advanceAdjust, 0);
        delayAdjust = getIntValue(delayAdjust, 0);
        tolerOfDelay = getIntValue(tolerOfDelay, 0);
        tolerOfForward = getIntValue(tolerOfForward, 0);
        AdjustParameter adjustParameter = new AdjustParameter();
        adjustParameter.setAdvanceAdjust(advanceAdjust);
        adjustParameter.setDelayAdjust(delayAdjust);
        adjustParameter.setTolerOfDelay(tolerOfDelay);
        adjustParameter.setTolerOfForward(tolerOfForward);
        return adjustParameter;
    }
    
    /**
     * 获取调整建议
     * 
     * @param ctx 环境配置
     * @param requireData 需求数据
     * @param supply 供应数据
     * @param requirePeriod 需求期间
     * @param supplyPeriod 供应期间
     * @param tolerOfDelay 延后容差期间数
     * @param tolerOfForward 提前容差期间数
     * @param rOcm 日历
     * @return 调整建议
     */
    public static AdjustSuggestTable getAdjustSuggestTable(final IMRPEnvProvider ctx, final RequireRowData requireData, final RowData supply,
            final int requirePeriod, final int supplyPeriod, final Integer tolerOfDelay, final Integer tolerOfForward, final OrgBasedCalendarModel rOcm) {
        // The plan date is used as is here, without the normalize call that singleSamePeriodOccupy
        // applies.
        Timestamp today = new Timestamp(ctx.getPlanDate().getTime());
        Date requireDate = new Date((Long)requireData.getValue(RequireField.DATE.getName()));
        Date supplyDate = new Date((Long)supply.getValue(SupplyField.DATE.getName()));
        boolean isAdjust = false; // 是否需要调整
        int adjustFlag = BillAdjustStrategy.NONE.getValue(); // 调整标记
        Timestamp adjustPlanDate = null; // 调整后的计划日期
        // A demand without a material attribute counts as OTHER, so it takes the calendar date
        // rule below.
        int mAttr = MRPUtil.convert(requireData.getValue(RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue());
        // Stock supplies skip this block and keep isAdjust false, flag NONE and no target date.
        if(!MRPUtil.convert(supply.getValue(SupplyField.ISSTORAGEDATA.getName()), false)){
            // 非库存数据
            if(requirePeriod == supplyPeriod) {
                isAdjust = false;
            }else if (requirePeriod > supplyPeriod) {
                // A supply earlier than the demand is a delay case. Within tolerOfDelay periods it
                // stays as DELAY_OCCUPY and is not rescheduled; beyond that it is flagged DELAY.
                // Example: demand period 110, supply 105, tolerance 3: the gap of 5 exceeds 3, so
                // DELAY.
                if (requirePeriod - supplyPeriod <= tolerOfDelay) {
                    isAdjust = false;
                    adjustFlag = BillAdjustStrategy.DELAY_OCCUPY.getValue();
                } else {
                    isAdjust = true;
                    adjustFlag = BillAdjustStrategy.DELAY.getValue();
                    // 外购件调整到需求日期，其他调整到期间开始日期
                    if(mAttr == MaterialAttribute.PURCHASEDPART.getValue()) {
                        adjustPlanDate = new Timestamp(requireDate.getTime());
                    }else {
                        adjustPlanDate = new Timestamp(rOcm.getDate(requireDate, true).getTimeInMillis());
                    }
                }
            } else {
                // 允许提前小于提前容差，不调整，说明是合理提前
                if (supplyPeriod - requirePeriod <= tolerOfForward) {
                    // Mirror case: a supply later than the demand by no more than tolerOfForward
                    // periods is ADVANCE_OCCUPY; beyond that it is ADVANCE, with the same
                    // target-date rule.
                    isAdjust = false;
                    adjustFlag = BillAdjustStrategy.ADVANCE_OCCUPY.getValue();
                } else {
                    isAdjust = true;
                    adjustFlag = BillAdjustStrategy.ADVANCE.getValue();
                	if(mAttr == MaterialAttribute.PURCHASEDPART.getValue()) {
        				adjustPlanDate = new Timestamp(requireDate.getTime());
        			}else {
        				
        				adjustPlanDate = new Timestamp(rOcm.getDate(requireDate, true).getTimeInMillis());
        			}
                }
            }
            // 计划日期不允许回溯
            if(!ctx.isAllowPast()){
                // When past dates are not allowed, an ADVANCE whose supply is already dated before
                // the plan date becomes a DELAY to the plan date. An ADVANCE whose target falls on
                // or before the plan date is clamped to the plan date. If the supply itself sits
                // exactly on the plan date, the suggestion drops to NONE because nothing would
                // move.
                if(adjustFlag == BillAdjustStrategy.ADVANCE.getValue()){
                    // 建议提前时，供应对应日期小于计划日期，修改调整策略为延后。
                    if(supplyDate.compareTo(today) < 0){
                        adjustFlag = BillAdjustStrategy.DELAY.getValue();
                        adjustPlanDate = today;
                    }else if(null != adjustPlanDate && adjustPlanDate.compareTo(today) <= 0){
                        adjustPlanDate = today;
                        // 状态未变的需要移除调整标记，占用标记在前面逻辑中已经处理，到这里时防止和前面结果不一致
                        if(supplyDate.compareTo(today) == 0){
                            isAdjust = false;
                            adjustFlag = BillAdjustStrategy.NONE.getValue();
                        }
                    }
                }
                else if(adjustFlag == BillAdjustStrategy.DELAY.getValue() && null != adjustPlanDate && adjustPlanDate.compareTo(today) < 0){
                    adjustPlanDate = today;
                }
            }
        }
        AdjustSuggestTable suggestTable = new AdjustSuggestTable();
        suggestTable.setAdjust(isAdjust);
        suggestTable.setAdjustFlag(adjustFlag);
        suggestTable.setAdjustPlanDate(adjustPlanDate);
        // 判断供应是否允许调整
        String source = (String)supply.getValue(SupplyField.BILL_ENTITY.getName());
        // Bill entities without a strategy default to PART here, as elsewhere. A NONE bill that
        // would need rescheduling yields null, which callers treat as unusable.
        final BillSplitStrategy ajustType = ctx.strategys().getOrDefault(source, BillSplitStrategy.PART);
        if(BillSplitStrategy.NONE == ajustType && suggestTable.isAdjust())
            return null;
        return suggestTable;
    }
    /**
     * Accepts null, which returns the default, or an Integer; the value is cast directly, with no
     * numeric conversion.
     */
    private static Integer getIntValue(Object value, Integer defaultValue) {
        if(value == null)
            return defaultValue;
        if(value instanceof Integer) {
            return (Integer)value;
        }else{
            return (Integer)value;
        }
    }
    
    /**
     * 清除相关需求数据
     * 
     * @param dependent 相关需求数据
     */
    public static void clearRequireData(RequireRowData dependent) {
        // Sets the planning, merge, exception, plan scope, batch policy, lead time, storage
        // routing, supply network and stock level attributes of a dependent demand to null. Fields
        // not listed here keep their values, among them QTY, DATE, MATERIAL, SUPPLYORGUNIT and
        // PRODUCTIONORGUNIT.
        dependent.update(RequireField.__END_DATE__.getName(), null);
        // 计划平衡当前的启动日期
        dependent.update(RequireField.__START_DATE__.getName(), null);
        // 需求合成规则
        dependent.update(RequireField.DEMANDMERGERULE.getName(), null);
        // Material plan, planner, require operator and plan tag are cleared as well.
        dependent.update(RequireField.__MATERIALPLAN__.getName(), null);
        dependent.update(RequireField.__PLAN_USER__.getName(), null);
        dependent.update(RequireField.REQUIREOPERAOTR.getName(), null);
        dependent.update(RequireField.__PLAN_TAG__.getName(), null);
        // 默认计划策略
        dependent.update(RequireField.DEFAULT_PLAN_STRATEGY.getName(), null);
        // 延后允许期间数
        dependent.update(RequireField.DELAY_ADJUST_PERIOD.getName(), null);
        // 提前允许期间数
        dependent.update(RequireField.ADVANCE_ADJUST_PERIOD.getName(), null);
        // 提前容差期间数
        dependent.update(RequireField.TOLER_OF_FORWARD.getName(), null);
        // 延后容差期间数
        dependent.update(RequireField.TOLER_OF_DELAY.getName(), null);
        // 是否完成合并子件需求
        dependent.update(RequireField.__IS_MERGE_.getName(), null);
        // 所有合并需求的单据号
        dependent.update(RequireField.__MERGE_REQBILL_NUM_.getName(), null);
        // 所有合并需求的单据ID
        dependent.update(RequireField.__MERGE_REQBILL_ID_.getName(), null);
        // 所有合并需求的单据分录ID
        dependent.update(RequireField.__MERGE_REQBILL_ENTRYID_.getName(), null);
        // 所有合并需求的单据分录行号
        dependent.update(RequireField.__MERGE_REQBILL_ENTRYSEQ_.getName(), null);
        // 合并需求数量 
        dependent.update(RequireField.__MERGE_REQQTY_.getName(), null);
        // 当前需求替换结构节点
        dependent.update(RequireField.__REPLACE_STRUCT__.getName(), null);
        // 需求异常信息
        dependent.update(RequireField.EXCEPTIONMESSAGE.getName(), null);
        // 需求异常单号
        dependent.update(RequireField.EXCEPTIONNUMBER.getName(), null);
        // 需求源头日期
        dependent.update(RequireField.__SRC_DATE__.getName(), null);
        // 计划策略
        dependent.update(RequireField.PLAN_STRATEGY.getName(), null);
        // 是否需要溯源匹配
        dependent.update(RequireField.IS_TRACK_MATCH.getName(), null);
        // 需求配额供应商
        dependent.update(RequireField.__QUOTA_SUPPLIER__.getName(), null);
        // 配置维度值
        dependent.update(RequireField.CONFIGPROPERTIES.getName(), null);
        // 需求_需求组织链
        dependent.update(RequireField.__REQUIRE_ORG_CHAIN__.getName(), null);
        // 计划方式
        dependent.update(RequireField.PLANMODE.getName(), null);
        // 一阶父组织ID
        dependent.update(RequireField.__ORIGIN_REQUIRE_ORG__.getName(), null);
        // 一阶父编码
        dependent.update(RequireField.__INVLEVEL_BILLNUMBER__.getName(), null);
        // 需求生成_低层码采购申请
        dependent.update(RequireField.__INVLEVEL_REQUIRE__.getName(), null);
        // Stock-level purchase quantity and order id, then every batch policy setting, are
        // cleared.
        dependent.update(RequireField.__INV_PO_QTY__.getName(), null);
        dependent.update(RequireField.__PO_ID__.getName(), null);
        dependent.update(RequireField.BATCHPOLICY.getName(), null);
        dependent.update(RequireField.BATCHINCREMENT.getName(), null);
        dependent.update(RequireField.BATCHINCQTY.getName(), null);
        dependent.update(RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), null);
        dependent.update(RequireField.BATCHPOLICYRICHDATE.getName(), null);
        dependent.update(RequireField.BATCHPOLICYRICHQTY.getName(), null);
        dependent.update(RequireField.MINBATCHQTY.getName(), null);
        dependent.update(RequireField.MAXBATCHQTY.getName(), null);
        dependent.update(RequireField.PARTITIONQTY.getName(), null);
        dependent.update(RequireField.SEPARATORSYMBOL.getName(), null);
        dependent.update(RequireField.INTERVALPERIOD.getName(), null);
        dependent.update(RequireField.FIXEDPERIOD.getName(), null);
        dependent.update(RequireField.DYNAMICCYCLE.getName(), null);
        dependent.update(RequireField.SPECIFIEDPERIOD.getName(), null);
        dependent.update(RequireField.__IS_INTERNAL_GROSS_DEMAND__.getName(), null);
        dependent.update(RequireField.RESERVEDTYPE.getName(), null);
        dependent.update(RequireField.YIELD.getName(), null);
        dependent.update(RequireField.SUPPLY_TRACKNUMBER.getName(), null);
        // Lead-time type and the inspect, fixed, dynamic, pre- and post-processing day counts are
        // cleared.
        dependent.update(RequireField.LEADTYPE.getName(), null);
        dependent.update(RequireField.INSPECTLEADDAYS.getName(), null);
        dependent.update(RequireField.FIXEDLEADDAYS.getName(), null);
        dependent.update(RequireField.DYNAMICLEADDAYS.getName(), null);
        dependent.update(RequireField.PREPROCESSDAYS.getName(), null);
        dependent.update(RequireField.POSTPROCESSDAYS.getName(), null);
        dependent.update(RequireField.DYNAMICBATCH.getName(), null);
        dependent.update(RequireField.DEMANDPLANSCOPE.getName(), null);
        dependent.update(RequireField.PLANSCOPE.getName(), null);
        // Warehouse, manufacturing info and in-storage/supplier routing are cleared.
        dependent.update(RequireField.WAREHOUSE.getName(), null);
        dependent.update(RequireField.MATERIALPLAN_CREATEORG.getName(), null);
        dependent.update(RequireField.MATERIALMFTINFO.getName(), null);
        dependent.update(RequireField.MFTVERSION.getName(), null);
        dependent.update(RequireField.WORKCENTER.getName(), null);
        dependent.update(RequireField.IN_STORAGE_ORG.getName(), null);
        dependent.update(RequireField.IN_STORAGE_WAREHOUSE.getName(), null);
        dependent.update(RequireField.IN_STORAGE_SHIPPING.getName(), null);
        dependent.update(RequireField.SUPPLIER_ORG.getName(), null);
        dependent.update(RequireField.SUPPLIER_WAREHOUSE.getName(), null);
        dependent.update(RequireField.SUPPLIER_SHIPPING.getName(), null);
        dependent.update(RequireField.SUPPLY_NETWORK.getName(), null);
        dependent.update(RequireField.DEMAND_SUPPLY_STRATEGY.getName(), null);
        dependent.update(RequireField.SUPPLY_STRATEGY.getName(), null);
        // Reorder point, max/min levels and the water-level, virtual-demand and stock-allot flags
        // are cleared.
        dependent.update(RequireField.REORDERPOINT.getName(), null);
        dependent.update(RequireField.MAX.getName(), null);
        dependent.update(RequireField.MIN.getName(), null);
        dependent.update(RequireField.IS_INV_WATER_LEVEL.getName(), null);
        dependent.update(RequireField.DEMAND_PLANMODE.getName(), null);
        dependent.update(RequireField.DEMAND_MAX.getName(), null);
        dependent.update(RequireField.DEMAND_MIN.getName(), null);
        dependent.update(RequireField.IS_VIRTUAL_REQUIRE.getName(), null);
        dependent.update(RequireField.ISSTOCKALLOT.getName(), null);
    }
    
    /**
     * 相关需求集合行 子项字段填充
     * 
     * @param bomEntryRow 子项数据
     * @param dependent 相关需求数据
     * @param ctx 环境配置
     */
    public static RequireRowData fillDependentRequire(final RowData bomEntryRow, RequireRowData dependent,
            final IMRPEnvProvider ctx) {
        // Appends the dependent demand to the require table through fill, which returns its row
        // index. That index is wrapped in a RequireRowData over the table's source data. Only the
        // BOM entry row is attached; the method fills no fields from it.
        RequireRowData row = new RequireRowData(ctx.requireDatas().getSrcDatas(), ctx.requireDatas().fill(dependent), dependent);
        row.setBomRow(bomEntryRow);
        return row;
    }
    
    public static boolean isMatch(IMRPEnvProvider ctx, RequireRowData requireData, RowData supplyData, Map<Integer, Boolean> cache) {
        // Checks only the demand-to-supply direction. isRequire false also turns on the plan
        // scope, stock and flex checks in the full overload.
        return isMatch(ctx, requireData, supplyData, false, cache);
    }
    
    /**
     * 供需匹配方式（单项计划、单据驱动、计划平衡、MTO），业务单据满足
     * 
     * @param requireData 需求数据
     * @param supplyData 供应数据
     * @param isRequire 中间供需匹配，是否需要反向检查，true表示需要反向检查，即供需对调一下检查
     * @return boolean
     */
    public static boolean isMatch(IMRPEnvProvider ctx, RequireRowData requireData, RowData supplyData, boolean isRequire, Map<Integer, Boolean> cache) {
        // The field mappings come from the provider's r2s list.
        List<FieldMapping> fieldMappings = ctx.r2s(); 
        return isMatch(ctx, requireData, supplyData, fieldMappings, isRequire, cache);
    }
    
    /**
     * 验证扩展属性是否匹配
     */
    public static boolean validateFlexPropsMatch(IMRPEnvProvider ctx, RequireRowData requireData, RowData supplyData) {
        // Flex identifiers are longs that index the flex value maps; a missing identifier is read
        // as 0 and looked up like any other. The fields compared are loaded per material from the
        // context's cache store, so only properties configured for that material count.
        MRPRedisStore store = MRPCacheManager.getDStore(ctx.getMRPContextId());
        FlexFieldDataTable flexFieldDataTable = ctx.getFlexDataTable();
        // 物料的扩展属性字段
        Set<String> materialFlexFields = 
            flexFieldDataTable.reloadMterialExtendPropSettings(store, requireData.getString(RequireField.MATERIAL.getName()));
        // 需求、供应的扩展属性标识
        long requireFlexedProp = requireData.getLong(RequireField.MATERIALFLEXPROPS.getName()) == null ?
            0L : requireData.getLong(RequireField.MATERIALFLEXPROPS.getName()).longValue();
        long supplyFlexedProp = supplyData.getLong(SupplyField.MATERIALFLEXPROPS.getName()) == null ?
            0L : supplyData.getLong(SupplyField.MATERIALFLEXPROPS.getName()).longValue();
        Map requireMap = flexFieldDataTable.doMapGet(MRPUtil.convert(requireFlexedProp, 0L));
        Map supplyMap = flexFieldDataTable.doMapGet(MRPUtil.convert(supplyFlexedProp, 0L));
        return getFlexProps(materialFlexFields, requireMap, supplyMap);
    }
    
    /**
     * Same comparison as validateFlexPropsMatch, but it takes both flex identifiers directly
     * instead of reading them from rows.
     */
    public static boolean isMatchFlex(IMRPEnvProvider ctx, RequireRowData requireData, Long requireFlexedProp, Long supplyFlexedProp) {
        MRPRedisStore store = MRPCacheManager.getDStore(ctx.getMRPContextId());
        FlexFieldDataTable flexFieldDataTable = ctx.getFlexDataTable();
        Set<String> materialFlexFields = 
                flexFieldDataTable.reloadMterialExtendPropSettings(store, requireData.getString(RequireField.MATERIAL.getName()));
        Map requireMap = flexFieldDataTable.doMapGet(MRPUtil.convert(requireFlexedProp, 0L));
        Map supplyMap = flexFieldDataTable.doMapGet(MRPUtil.convert(supplyFlexedProp, 0L));
        return getFlexProps(materialFlexFields, requireMap, supplyMap);
    }
    
    /**
     * 比较需求、供应在各扩展属性字段上的值是否一致
     * @param fields 扩展属性字段
     * @param requireMap 需求扩展属性值
     * @param supplyMap 供应扩展属性值
     * @return 全部一致时为true
     */
    private static boolean getFlexProps(Set<String> fields, Map requireMap, Map supplyMap) {
        // No configured fields means any pair matches. Otherwise every configured field must
        // match, and two absent values count as equal.
        if(fields.isEmpty())
            return true;
        for (String materialExtProp : fields) {
            Object requireValue = requireMap.get(materialExtProp);
            Object supplyValue = supplyMap.get(materialExtProp);
            if(!equals(requireValue, supplyValue))
                return false;
        }
        return true;
    }
    
    /**
     * Null-safe equality in which two nulls are equal. Unlike isEqual, it does not treat blank or
     * 0 as null.
     */
    private static boolean equals(Object one, Object other){
        if(one == null && other == null)
            return true;
        else if(one == null || other == null)
            return false;
        else
            return one.equals(other);
    }
    
    public static boolean isMatch(IMRPEnvProvider ctx, RequireRowData requireData, RowData supplyData, List<FieldMapping> fieldMappings) {
        // A new map on each call, so cached results are never reused across calls to this
        // overload.
        return isMatch(ctx, requireData, supplyData, fieldMappings, false, new HashMap<>());
    }
    
    public static boolean isMatch(IMRPEnvProvider ctx, RequireRowData requireData, RowData supplyData, List<FieldMapping> fieldMappings, boolean isRequire, Map<Integer, Boolean> cache) {
        // 是否使用缓存
        boolean useCache = ctx.getCfgValue(EnvCfgItem.BATCH_ALGO_USE_CACHE);
        Integer key = 0;
        if(useCache) {
            String str = appendCacheKey(requireData, supplyData, fieldMappings, isRequire);
            key = str.hashCode();
            if(cache.containsKey(key))
                return cache.get(key);
        }
        
        boolean isMatch = true;
        PlanModel planModel = ctx.getService(PlanModel.class);
        // The central-warehouse relaxation applies only when the plan model uses a central
        // warehouse and both orgs share one, as decided by isCenterWarehouseCycleMatch.
        boolean isCenterWarehouseCycle=planModel.isCenterWarehouse() && isCenterWarehouseCycleMatch(ctx,requireData, supplyData);
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        // The org used for plan-scope lookups, chosen by getPlanScopeRequireOrg. If it has no
        // priority relation, a new empty SupplyStruct is used.
        Long productStorageOrgUnitID = getPlanScopeRequireOrg(requireData);
        
        String material = String.valueOf(requireData.getValue(RequireField.MATERIAL.getName()));
        String cacheKey = PlanScopeRelationConst.getRedisPlanScopeRelationKey(productStorageOrgUnitID.toString(), material);//物料计划范围预留
        SupplyStruct ss= planModel.getPriorityRelations().getOrDefault(productStorageOrgUnitID.toString(),new SupplyStruct());
        
        // A mapping passes when the values are loosely equal, or, under a shared central
        // warehouse, when it maps the supply org or production org. The first failing mapping ends
        // the loop with false.
        for(FieldMapping relation : fieldMappings) {
            Object reqVal = requireData.getValue(relation.getFrom());
            Object supVal = supplyData.getValue(isRequire ? relation.getFrom() : relation.getTo());
            //库存的补货组织为了关联中心仓，不做匹配
            /*
             * 中心仓的逻辑是中心仓库存可用于其关联的供应组织,即中心仓关联的供应组织的工厂所有可用，此时中心仓的相关供需匹配条件均不起作用；
             * 需求与供应的组织，均允许替换为中心仓所在组织
               比如，中心仓S下关联了供应组织A，而需求的供应组织为A，那么S目标下的匹配条件均不起作用
             */
            if(isEqual(reqVal, supVal) || (isCenterWarehouseCycle && (StringUtils.equalsIgnoreCase(relation.getFrom(),RequireField.SUPPLYORGUNIT.getName()) //供应组织
                || StringUtils.equalsIgnoreCase(relation.getFrom(),RequireField.PRODUCTIONORGUNIT.getName()) ))) //生产组织
                continue;
            // The plan scope mapping compares the demand value with the supply's scope as resolved
            // by PlanScopeModel from its plan scope and warehouse, not with the raw supply field;
            // an unresolved scope fails. In the reverse direction (isRequire) it is handled like
            // any other mapping.
            if(!isRequire && StringUtils.equalsIgnoreCase(relation.getFrom(), RequireField.PLANSCOPE.getName())) {//计划范围
                // 获取供应计划范围值
                Long planScope = getSupplyPlanScope(ctx, ss, productStorageOrgUnitID, material, 
                    isCenterWarehouseCycle, cacheKey, supplyData);
                if(planScope == null || !isEqual(reqVal, planScope)) {
                    isMatch = false;
                    break;
                }
                continue;
            }
            
            // For other values that differ, the mapping's formula decides. Without a formula the
            // pair fails. A formula that evaluates true also fails, and one that evaluates false
            // lets the mapping pass.
            Expr formula = relation.getValueFormula();
            if(formula == null){
                isMatch = false;
                break;
            }
            
            ExprContext exprCtx = new ExprContext();
            // The formula sees both rows as maps, under the names requireData and supplyData.
            exprCtx.addPreDefinedParam("requireData", requireData.toMap());
            exprCtx.addPreDefinedParam("supplyData", supplyData.toMap());
            Object result = formula.execute(exprCtx);
            if(MRPUtil.isTrue(result)) {
                isMatch = false;
                break;
            }

        }
        
        // 需求-供应匹配关系
        if(isMatch && !isRequire){
            // The demand's SUPPLYORGUNIT value is the org key for the stock replenishment check.
            String requireProductOrgUnitID = String.valueOf(requireData.getValue(RequireField.SUPPLYORGUNIT.getName()));
            // 基于库存的现货匹配
            // 如果是向库存匹配，需要判断补货组织是否相同
            isMatch = isEnableStorageSupply(ctx, supplyData, requireProductOrgUnitID, isCenterWarehouseCycle);
            // Flex properties are compared only when the stock check passed and the material flex
            // feature is enabled.
            boolean isFlexPropMatch = ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS);
            if(isMatch && isFlexPropMatch) {
                isMatch = validateFlexPropsMatch(ctx, requireData, supplyData);
            }
        }
        if(useCache)
            cache.put(key, isMatch);
        return isMatch;
    }
    
    /**
     * Non-stock supplies always pass. Stock supplies are loaded as "im_inv_realbalance" records by
     * BILLID, and a missing record passes. Otherwise ResDataModelCollection.isStorageSupplyMatch
     * decides, using the given org's priority relation, which is null when the map has no entry
     * for that org.
     */
    public static boolean isEnableStorageSupply(IMRPEnvProvider ctx, RowData supplyData, String requireProductOrgUnitID, boolean isCenterWarehouseCycle) {
        Boolean isStorageSupply = MRPUtil.convert(supplyData.getValue(SupplyField.ISSTORAGEDATA.getName()), false);
        if(isStorageSupply) {
            CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
            PlanModel planModel = ctx.getService(PlanModel.class);
            SupplyStruct struct = planModel.getPriorityRelations().get(requireProductOrgUnitID);
            //根据供应单ID，获取对应单据
            DynamicObject invacc = cacheDatas.reloadDataById("im_inv_realbalance", 
                supplyData.getValue(SupplyField.BILLID.getName()));
            if(invacc == null)
                return true;
            ResDataModelCollection ctxDto = ctx.getService(ResDataModelCollection.class);
            SupplymentDataTable supplyTbl = ctxDto.getSupply().getTable();
            return ctxDto.isStorageSupplyMatch(supplyTbl, struct, invacc, supplyData.getValues(), isCenterWarehouseCycle, planModel, 0, new ArrayList<>());
        }
        return true;
    }
    
    /**
     * Builds a key from the supply row alone, reading fields by the mappings' from names, because
     * the delegate passes isRequire as true.
     */
    public static Integer createCacheKey(RowData supplyData, List<FieldMapping> fieldMappings) {
        return createDataCacheKey(supplyData, fieldMappings);
    }
    
    public static Integer createDataCacheKey(RowData supplyData, List<FieldMapping> fieldMappings, Object ...others){
        return createDataCacheKey(true, supplyData, fieldMappings, others);
    }
    
    /**
     * Each mapped value is written as a string, with blank values as "0", and the values are
     * joined by the \1 character. Each extra argument is appended after another \1 through
     * String.valueOf, so a null extra becomes "null". Example: values 101, blank and "A" give
     * "101", "0" and "A" joined by \1. The result is that string's hash code.
     */
    public static Integer createDataCacheKey(boolean isRequire, RowData supplyData, List<FieldMapping> fieldMappings, Object ...others){
        StringBuilder supplyKey = new StringBuilder();
        for(FieldMapping relation : fieldMappings) {
            Object supVal = supplyData.getValue(isRequire ? relation.getFrom() : relation.getTo());
            if(supplyKey.length() > 0)
                supplyKey.append('\1');
            supplyKey.append(StringUtils.isBlank(supVal) ? "0" : supVal.toString());
        }
        if(others != null) {
            for(Object o : others) {
                supplyKey.append('\1').append(String.valueOf(o));
            }
        }
        return supplyKey.toString().hashCode();
    }
    
    /**
     * For each mapping, the demand value and then the supply value are appended, with blanks as
     * "0" and every value separated by \1. The supply value is read by the to name, or by the from
     * name when isRequire is true.
     */
    private static String appendCacheKey(RequireRowData requireData, RowData supplyData, List<FieldMapping> fieldMappings, boolean isRequire) {
        StringBuilder requireKey = new StringBuilder();
        for(FieldMapping relation : fieldMappings){
            Object reqVal = requireData.getValue(relation.getFrom());
            if(requireKey.length() > 0)
                requireKey.append('\1');
            requireKey.append(StringUtils.isBlank(reqVal) ? "0" : reqVal.toString());
            Object supVal = supplyData.getValue(isRequire ? relation.getFrom() : relation.getTo());
            if(requireKey.length() > 0)
                requireKey.append('\1');
            requireKey.append(StringUtils.isBlank(supVal) ? "0" : supVal.toString());
        }
        return requireKey.toString();
    }
    
    /**
     * Chooses the org for plan-scope lookups. With a demand plan scope set (> 0), it takes the
     * origin require org, else the production org. Without one, it takes the supply org, else the
     * production org. Example: no plan scope, supply org 0, production org 88 gives 88; with all
     * three missing the result is 0.
     */
    public static Long getPlanScopeRequireOrg(RowData requireData) {
        Long demadPlanScope = MRPUtil.convert(requireData.getValue(RequireField.DEMANDPLANSCOPE.getName()),0L);
        Long supplyorgunit = MRPUtil.convert(requireData.getValue(RequireField.SUPPLYORGUNIT.getName()),0L);
        Long productStorageOrgUnitID = null;
        if(demadPlanScope>0L){
            Long originOrg = MRPUtil.convert(requireData.getLong(RequireField.__ORIGIN_REQUIRE_ORG__.getName()),0L);
            productStorageOrgUnitID =originOrg>0L ?  originOrg : MRPUtil.convert(requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName()),0L);
        }else{
            productStorageOrgUnitID = supplyorgunit>0L?supplyorgunit:MRPUtil.convert(requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName()),0L);
        }
        return productStorageOrgUnitID;
    }
    
    @SuppressWarnings("unchecked")
    public static Long getSupplyPlanScope(IMRPEnvProvider ctx, SupplyStruct ss,
        Long productStorageOrgUnitID, String material, boolean isCenterWarehouseCycle, String cacheKey, RowData supplyData) {
        
        // A missing plan scope or warehouse on the supply is passed on as 0.
        Long planScope = MRPUtil.convert(supplyData.getValue(SupplyField.PLANSCOPE.getName()), 0L);
        Long warehouse = MRPUtil.convert(supplyData.getValue(SupplyField.WAREHOUSE.getName()), 0L);
        return getPlanScopeByWareHouse(ctx, ss, productStorageOrgUnitID, material, isCenterWarehouseCycle, cacheKey, planScope, warehouse);
    }
    
    public static Long getPlanScopeByWareHouse(IMRPEnvProvider ctx, SupplyStruct ss,
            Long productStorageOrgUnitID, String material,
            boolean isCenterWarehouseCycle, String cacheKey, Long planScope, Long warehouse) {
        // Warehouse checking is on in this overload.
        return getPlanScopeByWareHouse(ctx, ss, productStorageOrgUnitID, material, isCenterWarehouseCycle, cacheKey, planScope, warehouse, true);
    }
    
    public static Long getPlanScopeByWareHouse(IMRPEnvProvider ctx, SupplyStruct ss,
            Long productStorageOrgUnitID, String material,
            boolean isCenterWarehouseCycle, String cacheKey, Long planScope, Long warehouse, boolean checkWarehouse) {
        // The resolution itself is done by the PlanScopeModel service taken from the provider.
        PlanScopeModel planScopeModel = ctx.getService(PlanScopeModel.class);
        return planScopeModel.getPlanScopeByWareHouse(ctx, ss, productStorageOrgUnitID, material, 
            isCenterWarehouseCycle, cacheKey, planScope, warehouse, checkWarehouse);
    }
    
    /**
     * A null cache value counts as disabled. Otherwise the value must parse as a JSON array with
     * at least 18 elements, and the result is element 17 converted to a boolean, with false as the
     * conversion default.
     */
    public static boolean materialPlanScopeIsEnable(String cacheValue) {
        if(cacheValue == null)
            return false;
        Object[] data = JSON.parseObject(cacheValue, Object[].class);
        return MRPUtil.convert(data[17], Boolean.FALSE);
    }
    
    // 需求与供应的供应组织是否关联了同一个中心仓
    public static boolean isCenterWarehouseCycleMatch(IMRPEnvProvider ctx, RowData requireData, RowData supplyData){
        // True when an inventory-supply entry on the demand org's side and one on the supply org's
        // side, both marked as containing a central warehouse, share the same central warehouse
        // and location; a missing location compares as empty. Relations are read from the
        // provider, not from the plan model as in isMatch. Orgs without relations or entries never
        // match, and every pair of entries is compared.
        String requireOrg = requireData.getString(RequireField.SUPPLYORGUNIT.getName());
        String supplyOrg = supplyData.getString(SupplyField.SUPPLYORGUNIT.getName());
        SupplyStruct ssr= ctx.getPriorityRelations().get(requireOrg);
        SupplyStruct sss= ctx.getPriorityRelations().get(supplyOrg);
        if(ssr!=null && ssr.getInvSupplys()!=null && sss!=null &&sss.getInvSupplys()!=null){
            for (Map.Entry<String, InvSupplyStruct> itemR : ssr.getInvSupplys().entrySet()) {
                if(!itemR.getValue().isContainsCenterWarehouse()){
                    continue;
                }
                String keyR=String.format("%s\1%s",itemR.getValue().getCenterWarehouseId(),itemR.getValue().getCenterLocationId()==null?"":itemR.getValue().getCenterLocationId());
                for (Map.Entry<String, InvSupplyStruct> itemS : sss.getInvSupplys().entrySet()) {
                    if(!itemS.getValue().isContainsCenterWarehouse()){
                        continue;
                    }
                    String keyS = String.format("%s\1%s",itemS.getValue().getCenterWarehouseId(),itemS.getValue().getCenterLocationId()==null?"":itemS.getValue().getCenterLocationId());
                    if(StringUtils.equals(keyS, keyR))
                        return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Stock supplies are always in period. Other supplies must fall in the inclusive window of the
     * demand period plus advance and minus delay. Both dates are read on the calendar keyed by the
     * demand's production org and the supply's org, in that order. Unlike isPeriodMatch, there is
     * no planning-horizon check.
     */
    public static boolean isInPeriod(RequireRowData requireRow, RowData supplyRow, IMRPEnvProvider ctx) {
        Boolean isStorageSupply = MRPUtil.convert(supplyRow.getValue(SupplyField.ISSTORAGEDATA.getName()), false);
        if(isStorageSupply)
            return true;
        AdjustParameter adjustParameter = getAdjustParameter(ctx, requireRow);
        int advanceAdjust = adjustParameter.getAdvanceAdjust();
        int delayAdjust = adjustParameter.getDelayAdjust();
        Date supplyDate = new Date(supplyRow.getLong(SupplyField.DATE.getName()));
        Date requireDate = new Date(requireRow.getLong(RequireField.DATE.getName()));
        String supplyProductOrgUnitID = String.valueOf(supplyRow.getValue(SupplyField.SUPPLYORGUNIT.getName()));
        String requireOrgID = String.valueOf(requireRow.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
        OrgBasedCalendarModel sOcm = ctx.dateManager().get(requireOrgID,supplyProductOrgUnitID);
        int period = sOcm.getWorkDaySeq(requireDate);
        int advancePeriodAdjust = period + advanceAdjust;
        int delayPeriodAdjust = period - delayAdjust;
        int supplyPeriod = sOcm.getWorkDaySeq(supplyDate);
        return supplyPeriod <= advancePeriodAdjust && supplyPeriod >= delayPeriodAdjust;
    }
    
    /**
     * Loose equality used by matching. Null equals null, and null also equals a blank value or one
     * that converts to 0, so an unset field matches an empty or zero one.
     */
    public static boolean isEqual(Object reqVal, Object supVal) {
        if(reqVal == null && supVal == null)
            return true;
        if(reqVal == null && (StringUtils.isBlank(supVal) || Objects.equals(0L, MRPUtil.convert(supVal, 0L))))
            return true;
        if(supVal == null && (StringUtils.isBlank(reqVal) || Objects.equals(0L, MRPUtil.convert(reqVal, 0L))))
            return true;
        if(reqVal == null || supVal == null)
            return false;
        // When the classes differ, the demand value is converted to the supply's type for String
        // or Long supplies, and both become Long for Integer supplies. Example: a demand Long 5
        // against a supply String "5" becomes "5" against "5", which is equal. The final test is
        // compareTo on the supply value.
        if(supVal.getClass() != reqVal.getClass()){
            if(supVal instanceof String)
                reqVal = DataType.convertValue(DataType.StringType, reqVal);
            else if(supVal instanceof Long)
                reqVal = DataType.convertValue(DataType.LongType, reqVal);
            else if(supVal instanceof Integer){
                supVal = DataType.convertValue(DataType.LongType, supVal);
                reqVal = DataType.convertValue(DataType.LongType, reqVal);
            }
        }
        return ((Comparable) supVal).compareTo(reqVal) == 0;
    }
    
    /**
     * 获取需求的明细数量
     * @param rQty 需求数量
     * @param virtualQty 已有的明细数量，为空时重新计算
     * @param require 需求数据
     * @return 明细数量
     */
    public static BigDecimal getDetailQty(BigDecimal rQty, BigDecimal virtualQty, RequireRowData require) {
        // A given detail quantity is returned unchanged. Otherwise a batch-policy surplus is
        // subtracted from the demand quantity, so 120 with a surplus of 20 gives 100. Failing
        // that, a stock-level demand uses its stock purchase quantity, or 0 if that is missing. In
        // all other cases the demand quantity itself is returned.
        Boolean isInvLevel = MRPUtil.convert(require.getValue(RequireField.__INVLEVEL_REQUIRE__.getName()), Boolean.FALSE);
        if(virtualQty == null) {
            // 存在批量策略富余数量时，扣减富余数量
            if(require.getValue(RequireField.BATCHPOLICYRICHQTY.getName()) != null) {
                BigDecimal richQty = MRPUtil.convert(require.getValue(RequireField.BATCHPOLICYRICHQTY.getName()), BigDecimal.ZERO);
                virtualQty = rQty.subtract(richQty);
            }else if(isInvLevel != null && isInvLevel) {
                virtualQty = MRPUtil.convert(require.getValue(RequireField.__INV_PO_QTY__.getName()), BigDecimal.ZERO);
            }else {
                virtualQty = rQty;
            }
        }
        return virtualQty;
    }
    
    /**
     * 生成工作日历、时区关联的缓存key
     */
    public static Integer createPeriodCacheKey(IMRPEnvProvider ctx, RequireRowData requireData, RowData supply) {
        // Concatenates the demand's date and two orgs with the supply's org, stock flag, date and
        // waste-storage deal time, with no separators; a null appends as "null". Returns that
        // string's hash code. The provider argument is not read.
        StringBuilder sb = new StringBuilder();
        sb.append(requireData.getValue(RequireField.DATE.getName()));
        sb.append(requireData.getValue(RequireField.SUPPLYORGUNIT.getName()));
        sb.append(requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
        sb.append(supply.getValue(SupplyField.SUPPLYORGUNIT.getName()));
        sb.append(supply.getValue(SupplyField.ISSTORAGEDATA.getName()));
        sb.append(supply.getValue(SupplyField.DATE.getName()));
        sb.append(supply.getValue(SupplyField.__WASTE_STORAGE_DEAL_TIME__.getName()));
        return sb.toString().hashCode();
    }
    
    /**
     * 判断供应期间是否在需求允许的调整期间范围内
     */
    public static boolean isPeriodMatch(IMRPEnvProvider ctx, RequireRowData requireData, RowData supply) {
        // Demands beyond the plan date period plus the outlook never match, as in
        // singleModifyOccupy.
        MRPWorkCalendarManager wcm = ctx.dateManager();
        Date requireDate = new Date((Long)requireData.getValue(RequireField.DATE.getName()));
        
        // The horizon check uses the calendar keyed by the demand's supply org and production org.
        // The window uses the calendar keyed by the supply's org and the demand's production org.
        String requireProductOrgUnitID = String.valueOf(requireData.getValue(RequireField.SUPPLYORGUNIT.getName()));
        String requireOrgUnitID = String.valueOf(requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
        String supplyProductOrgUnitID = String.valueOf(supply.getValue(SupplyField.SUPPLYORGUNIT.getName()));
        String requireOrgID = String.valueOf(requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
        int planOutLook = ctx.getPlanOutLook();
        OrgBasedCalendarModel rOcm = wcm.get(requireProductOrgUnitID, requireOrgUnitID);
        //日历
        OrgBasedCalendarModel sOcm = wcm.get(supplyProductOrgUnitID, requireOrgID);
        
        int periodAdjust = wcm.getPlanDatePeriod(requireProductOrgUnitID, requireOrgUnitID) + planOutLook;
        int requirePeriod = rOcm.getWorkDaySeq(requireDate);
        if(requirePeriod > periodAdjust)
            return false;
        
        // The window is the demand date's period on the supply calendar plus advance and minus
        // delay, both bounds inclusive.
        int period = sOcm.getWorkDaySeq(requireDate);
        AdjustParameter adjustParameter = getAdjustParameter(ctx, requireData);
        int advanceAdjust = adjustParameter.getAdvanceAdjust();
        int delayAdjust = adjustParameter.getDelayAdjust();
        int advancePeriodAdjust = period + advanceAdjust;
        int delayPeriodAdjust = period - delayAdjust;
        Integer supplyPeriod = null;
        Date supplyDate = new Date((Long)supply.getValue(SupplyField.DATE.getName()));
        // Stock with a waste-storage deal time becomes usable in the period of the date that
        // sOcm.getDate(now, false, n) returns, n being the deal time rounded up.
        // singleSamePeriodOccupy instead adds n to today's sequence number. The supply's DATE is
        // rewritten here too, so this check changes the row. A demand earlier than that period
        // fails; otherwise the stock is treated as lying in the demand period.
        if(MRPUtil.convert(supply.getValue(SupplyField.ISSTORAGEDATA.getName()), 0) != 0){
            //库存
            supplyPeriod = requirePeriod;
            BigDecimal dt = MRPUtil.toBigDecimal(supply.getValue(SupplyField.__WASTE_STORAGE_DEAL_TIME__.getName()));
            if(null != dt){
                int n = dt.setScale(0, RoundingMode.CEILING).intValue();
                supplyPeriod = sOcm.getWorkDaySeq(sOcm.getDate(new Date(), false, n).getTime());
                supply.update(SupplyField.DATE.getName(), MRPUtil.normalize(new Date()).getTime() + n * MRPRuntimeConsts.ONE_DAY_MILLISECONDS);
                if(requirePeriod < supplyPeriod)
                    return false;
                else
                    supplyPeriod = requirePeriod;
            }
        }else{
            // Non-stock supplies use their own date on the supply calendar.
            supplyPeriod = sOcm.getWorkDaySeq(supplyDate);
        }
        return supplyPeriod <= advancePeriodAdjust && supplyPeriod >= delayPeriodAdjust;
    }

}
