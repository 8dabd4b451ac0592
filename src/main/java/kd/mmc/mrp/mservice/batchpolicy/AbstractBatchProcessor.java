/*
 * Applies a batch lot-size policy to MRP requirement-to-task mappings (RSMapping), tagging
 * mappings with generated order numbers and ids. splitMappingByBatchQty and
 * setCurrentMappingToBatchQty create orders and push their mappings onto a caller-owned stack.
 * productRichMapping pops the stack top so a later mapping uses that order's spare, and files the
 * result in the provider's per-material map. richMappingSupply and richSupplyChildMappings search
 * and drain that map, adding linked clones to the provider's unvisited set. Subclasses attach
 * merged parts to each batch order through splitOrderByMergedMapping.
 */
package kd.mmc.mrp.mservice.batchpolicy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.table.utils.DataMatchUtils;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 批量策略子单拓展父类 
 */
@SuppressWarnings("unchecked")
public abstract class AbstractBatchProcessor {

    /**
     * 环境
     */
    protected IMRPEnvProvider provider;

    /**
     * 清空调拨、计划订单子单标记
     */
    protected boolean isClearSupplys = false;

    /**
     * The provider supplies the shared mapping map, the balance details and the order-number
     * generation that every method here relies on.
     */
    public AbstractBatchProcessor(IMRPEnvProvider provider) {
        this.provider = provider;
    }

    /**
     * 富余依赖转移单，用栈顶关系的富余量满足当前任务
     *
     * @param rsMappings
     * @param mapping
     * @param qty 需求任务关系数量
     * @return 扣减栈顶关系数量后的剩余数量
     */
    public BigDecimal productRichMapping(Stack<RSMapping> rsMappings, RSMapping mapping, BigDecimal qty) {
        // The material id keys the provider's surplus map. A missing material converts to 0, so
        // all such mappings share key 0.
        RequireRowData require = mapping.getRequire();
        Long mId = MRPUtil.convert(require.getValue(DefaultField.RequireField.MATERIAL.getName()), 0L);
        // The stack must not be empty, because Stack.pop throws EmptyStackException. The popped
        // order is not pushed back here.
        RSMapping quoteMapping = rsMappings.pop();// 出栈
        BigDecimal quoteQty = quoteMapping.getrQty();
        RSMapping nsmapping = mapping.clone();// 对象拷贝出新的任务对象
        setIsClearSupplys(nsmapping);
        // 沿用被引用关系的单号和单据id
        String poNum = quoteMapping.getRequire()
            .getString(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName());
        Long poId = quoteMapping.getRequire().getLong(DefaultField.RequireField.__PO_ID__.getName());
        // The new mapping takes the smaller of the two quantities. That same amount is recorded as
        // BATCHPOLICYRICHQTY on the quoted require.
        if (quoteQty.compareTo(qty) < 0) {
            nsmapping.setrQty(quoteQty);
            quoteMapping.getRequire().update(DefaultField.RequireField.BATCHPOLICYRICHQTY.getName(), quoteQty);
        } else {
            nsmapping.setrQty(qty);
            quoteMapping.getRequire().update(DefaultField.RequireField.BATCHPOLICYRICHQTY.getName(), qty);
        }
        // The result can go negative. With qty 30 and quoteQty 50 the new mapping gets 30 and -20
        // is returned, meaning 20 is still spare. With qty 80 and quoteQty 50 it gets 50 and
        // returns 30 still uncovered.
        qty = qty.subtract(quoteQty);
        // 将新关系关联到被引用关系的单据
        MRPUtil.batchRichUpdateFields(nsmapping, quoteMapping, poNum, poId);
        // The new mapping is appended to its material's list, and the list is created on first
        // use, so richMappingSupply can find it later.
        if ((provider.getRsMappings().get(mId)) != null) {
            List<RSMapping> mappingList = provider.getRsMappings().get(mId);
            mappingList.add(nsmapping);
        } else {
            List<RSMapping> mappingList = new ArrayList<>(16);
            mappingList.add(nsmapping);
            provider.getRsMappings().put(mId, mappingList);
        }
        return qty;
    }

    /**
     * 将当前关系的数量设为批量数量，生成单号并入栈
     * 
     * @param mapping 当前任务
     * @param minBatchQty 最小批量
     * @param rsMappingStack 关系栈
     */
    public void setCurrentMappingToBatchQty(RSMapping mapping, BigDecimal minBatchQty,
        Stack<RSMapping> rsMappingStack) {
        // A null date skips the date update, so only the quantity, number, id and stack push
        // apply.
        setCurrentMappingToBatchQty(mapping, null, 0, minBatchQty, rsMappingStack);
    }

    public void setCurrentMappingToBatchQty(RSMapping mapping, Date date, int intervalperiod, BigDecimal batchQty,
        Stack<RSMapping> rsMappingStack) {
        RequireRowData require = mapping.getRequire();
        if (date != null) {
            MRPUtil.updateDates(0, date, intervalperiod, mapping, provider);
        }
        mapping.setVirtualQty(mapping.getBeforeMergedQty());
        mapping.setrQty(batchQty);
        Long reqOrg = require.getLong(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
        // Each call draws a fresh number for the production org and a fresh id. Both are written
        // onto the require, so productRichMapping can later copy them to mappings that reuse this
        // order.
        String poNum = MRPUtil.genPONum(provider, String.valueOf(reqOrg));
        Long poId = MRPUtil.genLongId();
        mapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
        mapping.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);
        setIsClearSupplys(mapping);
        // The push comes after the number and id are set, because a later pop reads both back from
        // the require.
        rsMappingStack.push(mapping);// 入栈
        // 子需求列表
        if (mapping.getChildMappings() != null && !mapping.getChildMappings().isEmpty()) {
            // Every child mapping is linked to the same new order number and id.
            for (RSMapping child : mapping.getChildMappings()) {
                MRPUtil.batchRichUpdateFields(child, mapping, poNum, poId);
            }
        }
    }

    /**
     * 根据合并后map生成从属关系
     * 
     * @param provider
     * @param batchQty
     * @param mapping
     * @param rsmapping
     * @param poNum
     * @param poId
     * @param richMapping
     */
    public abstract void splitOrderByMergedMapping(IMRPEnvProvider provider, BigDecimal batchQty, RSMapping mapping,
        RSMapping rsmapping, String poNum, Long poId, List<RSMapping> richMapping);

    /**
     * 拆分需求与任务的关系
     * 
     * @param mapping 当前需求与任务的关系
     * @param mQty 需求量
     * @param batchQty 固定批量
     * @param cycleDate 执行日
     * @param intervalperiod 批量间隔
     * @param rsMappingStack 指令栈
     */
    public void splitMappingByBatchQty(RSMapping mapping, BigDecimal mQty, BigDecimal batchQty, Date cycleDate,
        int intervalperiod, Stack<RSMapping> rsMappingStack) {
        List<RSMapping> richMapping = new ArrayList<>(16);
        RequireRowData require = mapping.getRequire();
        // 根据固定批量，算出整批的次数
        int orders = mQty.divide(batchQty, 0, RoundingMode.FLOOR).intValue();

        // 根据固定批量，算出剩余数量
        BigDecimal lastQty = mQty.subtract(batchQty.multiply(new BigDecimal(orders)));
        // 每个整批生成一条关系，需求日期按批量间隔顺延
        for (int o = 0; o < orders; o++) {
            RSMapping rsmapping = mapping.clone();
            // cycleDate advances by intervalperiod after each full batch. The remainder clone
            // therefore uses the date after the last full batch, with index orders.
            MRPUtil.updateDates(o, cycleDate, intervalperiod, rsmapping, provider);
            cycleDate = MRPUtil.addDays(cycleDate, intervalperiod);
            rsmapping.setrQty(batchQty);
            Long reqOrg = require.getLong(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
            String poNum = MRPUtil.genPONum(provider, String.valueOf(reqOrg));// 按照需求组织分配单号
            Long poId = MRPUtil.genLongId();
            rsmapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
            rsmapping.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);
            rsMappingStack.push(rsmapping);
            // One richMapping list is shared by every callback of this split, so a subclass can
            // carry state across the batches of one mapping.
            splitOrderByMergedMapping(provider, batchQty, mapping, rsmapping, poNum, poId, richMapping);

        }
        // 不足一个批量的剩余数量，单算一条
        if (lastQty.compareTo(BigDecimal.ZERO) > 0) {
            RSMapping rsmapping = mapping.clone();
            MRPUtil.updateDates(orders, cycleDate, intervalperiod, rsmapping, provider);
            rsmapping.setrQty(lastQty);
            Long reqOrg = require.getLong(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
            String poNum = MRPUtil.genPONum(provider, String.valueOf(reqOrg));
            Long poId = MRPUtil.genLongId();
            rsmapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
            rsmapping.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);
            rsMappingStack.push(rsmapping);
            splitOrderByMergedMapping(provider, lastQty, mapping, rsmapping, poNum, poId, richMapping);
        }
        // 任务MAP去掉该关系
        provider.calcBalanceDetails().getUnVisitedMappings().remove(mapping);
    }

    /**
     * 任务被富余
     * 
     * @param mapping
     * @param cache hash缓存
     * @return 返回未被富余满足的剩余数量，完全满足时返回0
     */
    public BigDecimal richMappingSupply(RSMapping mapping, Map<Integer, Boolean> cache) {
        // rQty is a local count of the quantity still uncovered. The partial-cover branch lowers
        // only this local value, not the mapping's own rQty.
        BigDecimal rQty = mapping.getrQty();
        Map<Long, List<RSMapping>> mappingMap = provider.getRsMappings();
        RequireRowData require = mapping.getRequire();
        Long mId = MRPUtil.convert(require.getValue(DefaultField.RequireField.MATERIAL.getName()), 0L);
        // If the material has no surplus list, nothing can cover the mapping and its full quantity
        // is returned.
        if (mappingMap.get(mId) != null) {
            List<RSMapping> mappingList = provider.getRsMappings().get(mId);
            // The explicit iterator lets used-up surplus entries be removed from the provider's
            // list during the scan without ConcurrentModificationException.
            Iterator<RSMapping> rsMappingIterator = mappingList.iterator();
            while (rsMappingIterator.hasNext()) {
                RSMapping xsMapping = rsMappingIterator.next();
                // 物料属性和配额供应商需一致
                if (!(MRPUtil
                    .convert(xsMapping.getRequire().getValue(DefaultField.RequireField.MATERIALATTR.getName()),
                        MaterialAttribute.OTHER.getValue())
                    .equals(MRPUtil.convert(
                        mapping.getRequire().getValue(DefaultField.RequireField.MATERIALATTR.getName()),
                        MaterialAttribute.OTHER.getValue())))
                    || !(MRPUtil
                        .convert(xsMapping.getRequire()
                            .getValue(DefaultField.RequireField.__QUOTA_SUPPLIER__.getName()), 0L)
                        .equals(MRPUtil.convert(
                            mapping.getRequire().getValue(DefaultField.RequireField.__QUOTA_SUPPLIER__.getName()), 0L)))) {
                    continue;
                }
                RowData rowData = DataMatchUtils.rsMappingToSupply(provider, xsMapping);
                // Only candidates that pass DataBalanceUtil.isMatch against this require are used.
                // The caller's cache is passed through.
                if (DataBalanceUtil.isMatch(provider, require, rowData, cache)) {
                    BigDecimal richQty = xsMapping.getrQty();
                    // Surplus larger than need: richQty 120 against rQty 80 leaves 40 on the
                    // entry, which stays in the list for later mappings.
                    if (richQty.compareTo(rQty) > 0) {// 富余算计划订单足够
                        String poNum = xsMapping.getRequire()
                            .getString(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName());
                        Long poId = xsMapping.getRequire().getLong(DefaultField.RequireField.__PO_ID__.getName());
                        richQty = richQty.subtract(rQty);
                        mapping.setrQty(rQty);
                        xsMapping.setrQty(richQty); // 保存剩余的量，也就是富余的量

                        if (mapping.getChildMappings() != null && !mapping.getChildMappings().isEmpty()) {
                            // A merged mapping's own pre-merge quantity moves to a clone linked to
                            // the surplus order. The clone creates no plan order and no dependent
                            // requirement. The mapping's beforeMergedQty is then zeroed and
                            // calDetail turned off.
                            if (mapping.getBeforeMergedQty() != null
                                && mapping.getBeforeMergedQty().compareTo(BigDecimal.ZERO) > 0) {
                                RSMapping newnxMapping = mapping.clone();
                                newnxMapping.setrQty(mapping.getBeforeMergedQty());
                                newnxMapping.setGenPlanOrder(false);
                                newnxMapping.setCreateDepentRequire(false);
                                MRPUtil.batchRichUpdateFields(newnxMapping, xsMapping, poNum, poId);
                                provider.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);
                                mapping.setBeforeMergedQty(BigDecimal.ZERO);
                                mapping.setCalDetail(false);
                            }
                            // Every child is relinked to the surplus order's number and id, and
                            // its quantity is left unchanged.
                            Iterator<RSMapping> childMappingIterator = mapping.getChildMappings().iterator();
                            while (childMappingIterator.hasNext()) {
                                RSMapping child = childMappingIterator.next();
                                MRPUtil.batchRichUpdateFields(child, xsMapping, poNum, poId);
                            }
                        } else {
                            // A mapping without children is replaced by a single clone that keeps
                            // its quantity and takes the link to the surplus order.
                            RSMapping splitMapping = mapping.clone();
                            splitMapping.setGenPlanOrder(false);
                            splitMapping.setCreateDepentRequire(false);
                            setIsClearSupplys(splitMapping);
                            MRPUtil.batchRichUpdateFields(splitMapping, xsMapping, poNum, poId);
                            provider.calcBalanceDetails().getUnVisitedMappings().add(splitMapping);
                        }
                        // The original leaves the unvisited set in favour of its clones, and the
                        // returned 0 means full coverage.
                        provider.calcBalanceDetails().getUnVisitedMappings().remove(mapping);
                        return BigDecimal.ZERO;
                    } else if (richQty.compareTo(rQty) < 0) {
                        rQty = rQty.subtract(richQty);
                        String poNum = xsMapping.getRequire()
                            .getString(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName());
                        Long poId = xsMapping.getRequire().getLong(DefaultField.RequireField.__PO_ID__.getName());
                        // 满足任务的主动选择富余，标记父子需求非富余
                        if (mapping.getChildMappings() != null && mapping.getBeforeMergedQty() != null
                            && mapping.getBeforeMergedQty().compareTo(BigDecimal.ZERO) > 0
                            && !mapping.getChildMappings().isEmpty()) {
                            boolean isContinue = true;
                            // When the surplus covers the pre-merge quantity, that part moves to a
                            // linked clone and the surplus shrinks by it. Any remainder then goes
                            // to the children.
                            if (xsMapping.getrQty().compareTo(mapping.getBeforeMergedQty()) >= 0
                                && mapping.getBeforeMergedQty().compareTo(BigDecimal.ZERO) > 0) {
                                RSMapping newnxMapping = mapping.clone();
                                newnxMapping.setrQty(mapping.getBeforeMergedQty());
                                newnxMapping.setGenPlanOrder(false);
                                newnxMapping.setCreateDepentRequire(false);
                                setIsClearSupplys(newnxMapping);
                                MRPUtil.batchRichUpdateFields(newnxMapping, xsMapping, poNum, poId);
                                provider.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);

                                xsMapping.setrQty(xsMapping.getrQty().subtract(mapping.getBeforeMergedQty()));
                                mapping.setBeforeMergedQty(BigDecimal.ZERO);
                                mapping.setCalDetail(false);
                                if (xsMapping.getrQty().compareTo(BigDecimal.ZERO) == 0) {
                                    isContinue = false;
                                }
                                if (isContinue) {
                                    richSupplyChildMappings(mapping, xsMapping, poNum, poId);
                                }
                            } else {
                                // Otherwise the whole surplus becomes a clone of that size,
                                // beforeMergedQty shrinks by it, and the children are left as they
                                // are.
                                mapping.setBeforeMergedQty(mapping.getBeforeMergedQty().subtract(xsMapping.getrQty()));
                                RSMapping newnxMapping = mapping.clone();
                                newnxMapping.setrQty(xsMapping.getrQty());
                                newnxMapping.setGenPlanOrder(false);
                                setIsClearSupplys(newnxMapping);
                                newnxMapping.setCreateDepentRequire(false);
                                MRPUtil.batchRichUpdateFields(newnxMapping, xsMapping, poNum, poId);
                                provider.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);
                            }
                        } else if (mapping.getBeforeMergedQty() != null
                            && mapping.getBeforeMergedQty().compareTo(BigDecimal.ZERO) == 0
                            && mapping.getChildMappings() != null
                            && !mapping.getChildMappings().isEmpty()) {
                            // With the pre-merge quantity already zero, the surplus goes straight
                            // to the children.
                            richSupplyChildMappings(mapping, xsMapping, poNum, poId);
                        } else {
                            // A mapping without children records its uncovered remainder in
                            // beforeMergedQty. A clone of the surplus size, with its poList
                            // emptied, then takes the link to the surplus order.
                            if (mapping.getChildMappings() == null || mapping.getChildMappings().isEmpty()) {
                                mapping.setBeforeMergedQty(rQty);
                            }
                            RSMapping splitMapping = mapping.clone();
                            splitMapping.setrQty(richQty);
                            splitMapping.setGenPlanOrder(false);
                            splitMapping.setCreateDepentRequire(false);
                            if (splitMapping.getPoList() != null) {
                                splitMapping.getPoList().clear();
                            }
                            setIsClearSupplys(splitMapping);
                            MRPUtil.batchRichUpdateFields(splitMapping, xsMapping, poNum, poId);
                            provider.calcBalanceDetails().getUnVisitedMappings().add(splitMapping);
                        }

                        // The surplus entry is dropped from the provider's list in every
                        // partial-cover sub-branch.
                        rsMappingIterator.remove();
                        continue;
                    } else {
                        // Equal quantities: one linked clone replaces the mapping, the surplus
                        // entry is removed, and 0 is returned.
                        RSMapping splitMapping = mapping.clone();
                        splitMapping.setGenPlanOrder(false);
                        splitMapping.setCreateDepentRequire(false);
                        setIsClearSupplys(splitMapping);
                        String poNum = xsMapping.getRequire()
                            .getString(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName());
                        Long poId = xsMapping.getRequire().getLong(DefaultField.RequireField.__PO_ID__.getName());
                        MRPUtil.batchRichUpdateFields(splitMapping, xsMapping, poNum, poId);
                        provider.calcBalanceDetails().getUnVisitedMappings().add(splitMapping);
                        provider.calcBalanceDetails().getUnVisitedMappings().remove(mapping);
                        rsMappingIterator.remove();
                        return BigDecimal.ZERO;
                    }
                }
            }
        }

        // Reached when no candidate covered everything. The value is the quantity still uncovered,
        // or the full rQty if nothing matched.
        return rQty;
    }

    // 满足当前任务的主动选择富余，顺延所有子需求为非富余
    public void richSupplyChildMappings(RSMapping mapping, RSMapping xsMapping, String poNum, Long poId) {
        // Children are used in list order.
        Iterator<RSMapping> childMappingIterator = mapping.getChildMappings().iterator();
        while (childMappingIterator.hasNext()) {
            RSMapping child = childMappingIterator.next();
            // Surplus 70 with children of 40 and 50: the first child is taken whole, leaving 30.
            // The second child keeps 20, and a linked clone of 30 goes to the unvisited set, which
            // ends the walk.
            if (xsMapping.getrQty().compareTo(child.getrQty()) >= 0) {
                xsMapping.setrQty(xsMapping.getrQty().subtract(child.getrQty()));
                // A fully covered child is detached from the parent, so later loops over the
                // parent's children no longer see it.
                childMappingIterator.remove();
                MRPUtil.batchRichUpdateFields(child, xsMapping, poNum, poId);
            } else if (xsMapping.getrQty().compareTo(child.getrQty()) < 0) {
                child.setrQty(child.getrQty().subtract(xsMapping.getrQty()));
                RSMapping newChildMapping = child.clone();
                newChildMapping.setrQty(xsMapping.getrQty());
                newChildMapping.setGenPlanOrder(false);
                newChildMapping.setCreateDepentRequire(false);
                setIsClearSupplys(newChildMapping);
                MRPUtil.batchRichUpdateFields(newChildMapping, xsMapping, poNum, poId);
                provider.calcBalanceDetails().getUnVisitedMappings().add(newChildMapping);
                break;
            }
            // Stops once the remaining surplus is used up, so later children stay on their own
            // order.
            if (xsMapping.getrQty().compareTo(BigDecimal.ZERO) == 0) {
                break;
            }
        }
    }

    // 首次调用只置标记并保留供应，之后的关系清空SUPPLYS
    protected void setIsClearSupplys(RSMapping mapping) {
        // The flag is instance state and nothing in this class resets it. Its first use therefore
        // counts across all methods of one processor, not per mapping tree.
        if (isClearSupplys) {
            mapping.setSupplys(new ArrayList<>());
        } else {
            isClearSupplys = true;
        }
    }
}
