/*
 * Applies the direct lot policy to one supply-demand mapping and reconciles merged orders with
 * their child mappings. splitOrdersByDirectLotPolicy reads the lot fields from the requirement row
 * and rounds the supply up to whole increments. It then chooses minimum-lot, partition or
 * maximum-lot handling through the inherited helpers and hands any surplus to productRichMapping.
 * It also records the pre-merge quantity on the mapping. splitOrderByMergedMapping draws that
 * figure down while it spreads a merged order over child mappings and a shared surplus list,
 * queuing each result as unvisited on the provider's balance details.
 */
package kd.mmc.mrp.mservice.batchpolicy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.utils.MRPUtil;

public class DirectBatchProcessor extends AbstractBatchProcessor {

    public DirectBatchProcessor(IMRPEnvProvider provider) {
        super(provider);
    }

    /**
     * 直接批量处理
     */
    public void splitOrdersByDirectLotPolicy(RSMapping mapping, Map<Integer, Boolean> support) {
        RequireRowData require = mapping.getRequire();
        // A missing increment or lot size counts as zero, and a lot size of zero or below later
        // means no rounding at all.
        BigDecimal batchincrement =
            require.getBigDecimal(DefaultField.RequireField.BATCHINCREMENT.getName()) == null ? BigDecimal.ZERO :
                require.getBigDecimal(DefaultField.RequireField.BATCHINCREMENT.getName());
        BigDecimal batchQty = require.getBigDecimal(DefaultField.RequireField.BATCHINCQTY.getName()) == null ?
            BigDecimal.ZERO :
            require.getBigDecimal(DefaultField.RequireField.BATCHINCQTY.getName());
        BigDecimal rQty;
        try (TraceSpan ts = Tracer.create("DirectBatchProcessor.richMappingSupply", "richMappingSupply")) {
            // Supply still to be covered comes from the inherited helper. The span only times the
            // call, and try-with-resources closes it even if the call throws.
            rQty = richMappingSupply(mapping, support);
        }
        if (rQty == null || rQty.compareTo(BigDecimal.ZERO) <= 0) {
            // 没有供给，直接返回（正常情况不在这里处理场景，这里进行容错处理）
            return;
        }
        // Only the first pass sets the pre-merge quantity, so later passes keep the original
        // figure that splitOrderByMergedMapping draws down.
        if (mapping.getBeforeMergedQty() == null) {
            mapping.setBeforeMergedQty(rQty);
        }
        BigDecimal mQty;
        // Example: rQty 23, increment 2 and lot size 10 give ceil(25/10) = 3 lots, so mQty is 30;
        // with a lot size of 0 or below, mQty stays 23.
        mQty = batchQty.compareTo(BigDecimal.ZERO) <= 0 ? rQty
            : rQty.add(batchincrement).divide(batchQty, 0, RoundingMode.CEILING).multiply(batchQty);
        // 是否拆分
        BigDecimal minBatchQty = require.getBigDecimal(DefaultField.RequireField.MINBATCHQTY.getName());
        BigDecimal maxBatchQty = require.getBigDecimal(DefaultField.RequireField.MAXBATCHQTY.getName());
        BigDecimal partitionbase = require.getBigDecimal(DefaultField.RequireField.PARTITIONQTY.getName()) == null ?
            BigDecimal.ZERO : require.getBigDecimal(DefaultField.RequireField.PARTITIONQTY.getName());
        // 上次需求入库间隔
        String separatorsymbol = require.getString(DefaultField.RequireField.SEPARATORSYMBOL.getName());
        // The interval is taken as a magnitude and gets its sign from the separator: 3 with "B"
        // becomes -3, any other non-empty symbol keeps 3, and an empty or missing symbol forces 0.
        Integer intervalperiod = Math.abs(
            require.getInteger(DefaultField.RequireField.INTERVALPERIOD.getName()) == null ? 0
                : require.getInteger(DefaultField.RequireField.INTERVALPERIOD.getName()));
        if ("B".equals(separatorsymbol)) {
            intervalperiod = -intervalperiod;
        } else if (StringUtils.isEmpty(separatorsymbol)) {
            intervalperiod = 0;
        }
        // DATE must hold a non-null Long of epoch milliseconds, or this cast and unboxing fail.
        Date cycleDate = new Date(((Long)mapping.getRequire().getValue(DefaultField.RequireField.DATE.getName()))
            .longValue());
        Date date = cycleDate;
        // The raw date goes to the single-order calls, while this calendar-adjusted date goes to
        // the splitting calls.
        cycleDate = MRPUtil.getDateByCalendar(cycleDate, mapping, provider);
        // The lot helpers below fill this stack, and productRichMapping drains it in the surplus
        // loop.
        Stack<RSMapping> rsMappingStack = new Stack<>();
        // Branch order matters. A positive minimum that is not exceeded wins first, then a
        // positive partition base, then the max-batch cases. minBatchQty and maxBatchQty are
        // dereferenced without a null check, so the requirement row must supply them; a missing
        // partition base counts as zero.
        if (minBatchQty.compareTo(BigDecimal.ZERO) > 0 && mQty.compareTo(minBatchQty) <= 0) {
            // 若不足最小批量，则最小批量为准
            mQty = minBatchQty;
            // 供需单据分配成批量。
            setCurrentMappingToBatchQty(mapping, date, intervalperiod, minBatchQty, rsMappingStack);
        } else if (mQty.compareTo(minBatchQty) > 0 && partitionbase.compareTo(BigDecimal.ZERO) > 0) {
            // partitionbase is passed as the split size here and takes precedence over any maximum
            // lot.
            splitMappingByBatchQty(mapping, mQty, partitionbase, cycleDate, intervalperiod, rsMappingStack);
        } else if (maxBatchQty.compareTo(BigDecimal.ZERO) <= 0 && partitionbase.compareTo(BigDecimal.ZERO) <= 0) {
            // 供需单据分配成批量。
            setCurrentMappingToBatchQty(mapping, date, intervalperiod, mQty, rsMappingStack);
        } else if (maxBatchQty.compareTo(BigDecimal.ZERO) > 0 && partitionbase.compareTo(BigDecimal.ZERO) <= 0) {
            // Reached only when there is no partition base, so the maximum lot is the split size.
            // The final fallback is left for a set partition base with mQty not above a minimum of
            // zero or below.
            splitMappingByBatchQty(mapping, mQty, maxBatchQty, cycleDate, intervalperiod, rsMappingStack);
        } else {
            // 供需单据分配成批量。
            setCurrentMappingToBatchQty(mapping, date, intervalperiod, mQty, rsMappingStack);
        }
        // 富余处理
        BigDecimal richQty = mQty.subtract(rQty);
        // Surplus is what rounding and minimum lots add beyond real supply: in the example above,
        // 30 - 23 = 7.
        if (richQty.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal qty = richQty;
            // productRichMapping returns what is still unplaced. The loop ends when that reaches
            // zero or the stack empties, so a remainder can be left when the mappings run out.
            while (qty.compareTo(BigDecimal.ZERO) > 0 && !rsMappingStack.isEmpty()) {
                try (TraceSpan productSpan =
                    Tracer.create("DirectBatchProcessor.productRichMapping", "productRichMapping")) {
                    qty = productRichMapping(rsMappingStack, mapping, qty);
                }
            }
        }
    }

    /**
     * 合并情况下，增加供需关系的处理
     */
    @Override
    public void splitOrderByMergedMapping(IMRPEnvProvider provider, BigDecimal batchQty, RSMapping mapping,
        RSMapping rsmapping, String poNum, Long poId, List<RSMapping> richMappings) {
        // Starts from the full batch quantity; the branches below may cap, reduce or zero it.
        rsmapping.setVirtualQty(batchQty);
        boolean isRichAdjust = false;
        // Without child mappings, only the pre-merge balance is adjusted. Example: a balance of 40
        // against rQty 100 caps the virtual quantity at 40 and zeroes the balance. A balance of
        // 150 with batch 50 leaves 100. No positive balance turns off detail calculation.
        if (mapping.getChildMappings() == null || mapping.getChildMappings().isEmpty()) {
            if (mapping.getBeforeMergedQty() != null && mapping.getBeforeMergedQty().compareTo(BigDecimal.ZERO) > 0
                && mapping.getBeforeMergedQty().compareTo(rsmapping.getrQty()) < 0) {
                // 未占满的处理
                rsmapping.setVirtualQty(mapping.getBeforeMergedQty());
                mapping.setBeforeMergedQty(BigDecimal.ZERO);
            } else if (mapping.getBeforeMergedQty() != null
                && mapping.getBeforeMergedQty().compareTo(BigDecimal.ZERO) > 0) {
                mapping.setBeforeMergedQty(mapping.getBeforeMergedQty().subtract(rsmapping.getVirtualQty()));
            } else {
                rsmapping.setCalDetail(false);
            }
        } else {
            // 重新配给
            if (mapping.getBeforeMergedQty() != null && mapping.getBeforeMergedQty().compareTo(BigDecimal.ZERO) > 0
                && mapping.getBeforeMergedQty().compareTo(rsmapping.getVirtualQty()) <= 0) {
                // The balance fits inside this order. A non-planning clone carrying the whole
                // balance is queued, the order's virtual quantity is reduced, and the parent is
                // marked fully consumed.
                RSMapping newnxMapping = mapping.clone();
                newnxMapping.setrQty(mapping.getBeforeMergedQty());
                newnxMapping.setGenPlanOrder(false);
                MRPUtil.batchRichUpdateFields(newnxMapping, rsmapping, poNum, poId);
                // 合并数量大于下一个供需数量，则不需要计算子件需求
                setIsClearSupplys(newnxMapping);
                newnxMapping.setCreateDepentRequire(false);
                provider.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);
                // 把beforeMergedQty数量减掉
                rsmapping.setVirtualQty(rsmapping.getVirtualQty().subtract(rsmapping.getBeforeMergedQty()));
                // 然后把这个虚拟合并的订单，全部敲除掉。
                mapping.setBeforeMergedQty(BigDecimal.ZERO);// 全敲除
                mapping.setCalDetail(false);
                // 如果合并数量全部用完，则本次订单不需计算子件需求明细
                if (rsmapping.getVirtualQty().compareTo(BigDecimal.ZERO) == 0) {
                    rsmapping.setCalDetail(false);
                }
            } else if (mapping.getBeforeMergedQty() != null
                && mapping.getBeforeMergedQty().compareTo(BigDecimal.ZERO) > 0) {
                // 合并数量未占满
                mapping.setBeforeMergedQty(mapping.getBeforeMergedQty().subtract(rsmapping.getVirtualQty()));
                // The balance exceeds this order, e.g. 80 against 50: the balance drops to 30 and
                // a clone of 50 is queued. The emptied order is queued directly, and the early
                // return skips the child loop and the final marking.
                RSMapping newnxMapping = mapping.clone();
                newnxMapping.setrQty(rsmapping.getVirtualQty());
                newnxMapping.setGenPlanOrder(false);
                MRPUtil.batchRichUpdateFields(newnxMapping, rsmapping, poNum, poId);
                // 合并数量大于下一个供需数量，则不需要计算子件需求
                setIsClearSupplys(newnxMapping);
                newnxMapping.setCreateDepentRequire(false);
                provider.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);

                rsmapping.setVirtualQty(BigDecimal.ZERO);// 全敲除
                rsmapping.setCalDetail(false);
                provider.calcBalanceDetails().getUnVisitedMappings().add(rsmapping);
                return;
            }
            // Set when a child is only partly covered. The walk then stops at the next child,
            // after that child has still been offered surplus.
            boolean currentRsMappingOver = false;
            Iterator<RSMapping> mappingIterator = mapping.getChildMappings().iterator();
            while (mappingIterator.hasNext()) {
                boolean hasVirtualRichSupply = false;
                RSMapping childMapping = mappingIterator.next();
                // Surplus left by earlier orders is used before this order. The first surplus
                // entry large enough absorbs the whole child, and smaller entries are used up one
                // by one into queued clones. Example: child 30 with surplus 10 then 50 queues a
                // clone of 10 and leaves the child at 20; the second entry then covers the 20 and
                // is left at 30.
                if (!richMappings.isEmpty()) {
                    Iterator<RSMapping> richIterator = richMappings.iterator();
                    boolean isNext = true;
                    while (richIterator.hasNext() && isNext) {
                        RSMapping richMapping = richIterator.next();
                        if (richMapping.getVirtualQty().compareTo(childMapping.getrQty()) >= 0) {
                            richMapping.setVirtualQty(richMapping.getVirtualQty().subtract(childMapping.getrQty()));
                            // Removing the child from the parent's list means later calls on the
                            // same parent skip it.
                            mappingIterator.remove();
                            hasVirtualRichSupply = true;
                            MRPUtil.batchRichUpdateFields(childMapping, richMapping,
                                richMapping.getRequire().getString(
                                    DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName()),
                                richMapping.getRequire().getLong(DefaultField.RequireField.__PO_ID__.getName()));
                            if (richMapping.getVirtualQty().compareTo(BigDecimal.ZERO) <= 0) {
                                // 当前供需已经处理完毕，则进行移除操作
                                richIterator.remove();
                            }
                            // 支持富余的，直接退出循环
                            isNext = false;
                        } else {
                            RSMapping newRichMapping = childMapping.clone();
                            newRichMapping.setGenPlanOrder(false);
                            newRichMapping.setVirtualQty(richMapping.getVirtualQty());
                            setIsClearSupplys(newRichMapping);
                            // 合并数量大于下一个供需数量，则不需要计算子件需求
                            newRichMapping.setCreateDepentRequire(false);
                            MRPUtil.batchRichUpdateFields(newRichMapping, richMapping,
                                richMapping.getRequire().getString(
                                    DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName()),
                                richMapping.getRequire().getLong(DefaultField.RequireField.__PO_ID__.getName()));
                            provider.calcBalanceDetails().getUnVisitedMappings().add(newRichMapping);
                            childMapping.setrQty(childMapping.getrQty().subtract(richMapping.getVirtualQty()));
                            richMapping.setVirtualQty(BigDecimal.ZERO);
                            richIterator.remove();
                        }
                    }
                }
                if (hasVirtualRichSupply) {
                    // 本次供需已经完全被富余消化，跳过后续处理。
                    continue;
                }
                // An order with nothing left, or one already replaced by a partial clone, stops
                // the walk.
                if (rsmapping.getVirtualQty().compareTo(BigDecimal.ZERO) == 0 || currentRsMappingOver) {
                    // 当前供需已经处理完毕，则退出循环
                    break;
                }
                // 批量内存在多个需求的情况
                if (rsmapping.getVirtualQty().compareTo(childMapping.getrQty()) >= 0) {
                    // The order covers the whole child and keeps its leftover. A positive leftover
                    // puts the order on the caller's surplus list, where the next children and
                    // later calls can use it.
                    rsmapping.setVirtualQty(rsmapping.getVirtualQty().subtract(childMapping.getrQty()));
                    // 完全覆盖
                    mappingIterator.remove();
                    MRPUtil.batchRichUpdateFields(childMapping, rsmapping, poNum, poId);
                    isRichAdjust = true;
                    // 本次供需还有数量，则添加到富余数量容器
                    if (rsmapping.getVirtualQty().compareTo(BigDecimal.ZERO) > 0) {
                        richMappings.add(rsmapping);
                    }
                } else {
                    // 拆分成多份
                    childMapping.setrQty(childMapping.getrQty().subtract(rsmapping.getVirtualQty()));
                    // Example: virtual 20 against child 50 leaves the child at 30. rsmapping now
                    // refers to a clone of the child carrying this order's quantities, and that
                    // clone is what gets queued at the end.
                    rsmapping = partCloneMapping(rsmapping, childMapping, poNum, poId);
                    // 当前供需已经处理完毕
                    currentRsMappingOver = true;
                }
            }
        }
        // rsmapping may be the original order or its partial clone; on this path it is queued
        // once, just below.
        if (isRichAdjust) {
            // 对于供给进行了修改的，不需要计算明细
            rsmapping.setCalDetail(false);
        } else {
            setIsClearSupplys(rsmapping);
        }
        provider.calcBalanceDetails().getUnVisitedMappings().add(rsmapping);
    }

    /**
     * 部分需求数量使用
     */
    public RSMapping partCloneMapping(RSMapping rsmapping, RSMapping targetMapping, String poNum, Long poId) {
        // Quantities and dates are read before rsmapping is reassigned, because after that the
        // name points at the clone of targetMapping.
        BigDecimal rQty = rsmapping.getrQty();
        BigDecimal virtualQty = rsmapping.getVirtualQty();
        Long dateTime = (Long)rsmapping.getRequire().getValue(DefaultField.RequireField.DATE.getName());
        Long startTime = (Long)rsmapping.getRequire().getValue(DefaultField.RequireField.__START_DATE__.getName());
        Long endTime = (Long)rsmapping.getRequire().getValue(DefaultField.RequireField.__END_DATE__.getName());
        rsmapping = targetMapping.clone();
        // The clone takes the order's number, id and dates in place of the child's, while keeping
        // the rest of what it was cloned with.
        rsmapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
        rsmapping.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);
        rsmapping.getRequire().update(DefaultField.RequireField.DATE.getName(), dateTime);
        rsmapping.getRequire().update(DefaultField.RequireField.__START_DATE__.getName(), startTime);
        rsmapping.getRequire().update(DefaultField.RequireField.__END_DATE__.getName(), endTime);
        rsmapping.setrQty(rQty);
        rsmapping.setVirtualQty(virtualQty);
        // Unlike the other clones in this class, this one is flagged to generate a planned order.
        rsmapping.setGenPlanOrder(true);
        return rsmapping;
    }

}
