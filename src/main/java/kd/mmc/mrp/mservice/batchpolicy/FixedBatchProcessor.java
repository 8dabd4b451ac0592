/*
 * Applies the fixed lot policy to one supply-demand mapping. Supply is rounded up to whole lots of
 * BATCHINCQTY, then placed as one order or split by a partition base through the inherited
 * helpers. Any surplus over real supply is handed back through productRichMapping. A zero lot size
 * makes the policy do nothing. For merged orders there is no child handling: the order is only
 * passed to setIsClearSupplys and queued as unvisited.
 */
package kd.mmc.mrp.mservice.batchpolicy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import kd.bos.util.StringUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;

public class FixedBatchProcessor extends AbstractBatchProcessor {

    public FixedBatchProcessor(IMRPEnvProvider provider) {
        super(provider);
    }

    /**
     * 固定批量处理
     */
    public void splitOrdersByFixedLotPolicy(RSMapping mapping, Map<Integer, Boolean> support) {
        RequireRowData require = mapping.getRequire();
        BigDecimal batchincrement =
            require.getBigDecimal(DefaultField.RequireField.BATCHINCREMENT.getName()) == null ? BigDecimal.ZERO :
                require.getBigDecimal(DefaultField.RequireField.BATCHINCREMENT.getName());
        BigDecimal batchQty = require.getBigDecimal(DefaultField.RequireField.BATCHINCQTY.getName()) == null ?
            BigDecimal.ZERO :
            require.getBigDecimal(DefaultField.RequireField.BATCHINCQTY.getName());
        // This check runs before richMappingSupply, so with a zero or missing lot size this method
        // changes nothing.
        if (batchQty.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        BigDecimal rQty = richMappingSupply(mapping, support);
        if (rQty == null || rQty.compareTo(BigDecimal.ZERO) <= 0) {
            // 没有供给，直接返回（正常情况不在这里处理场景，这里进行容错处理）
            return;
        }
        BigDecimal mQty;
        // Example: rQty 23, increment 0 and lot 10 give ceil(2.3) = 3 lots, so mQty is 30 and the
        // surplus is 7.
        mQty = rQty.add(batchincrement).divide(batchQty, 0, RoundingMode.CEILING).multiply(batchQty);
        // 是否拆分
        BigDecimal partitionbase = require.getBigDecimal(DefaultField.RequireField.PARTITIONQTY.getName());
        // 上次需求入库间隔
        String separatorsymbol = require.getString(DefaultField.RequireField.SEPARATORSYMBOL.getName());
        // The sign rule matches the direct policy: "B" negates the interval, and an empty
        // separator forces zero.
        Integer intervalperiod = Math.abs(
            require.getInteger(DefaultField.RequireField.INTERVALPERIOD.getName()) == null ? 0
                : require.getInteger(DefaultField.RequireField.INTERVALPERIOD.getName()));
        // Unlike the direct policy, this date is passed to splitting without calendar adjustment,
        // and DATE must be a non-null Long.
        Date cycleDate = new Date(((Long)mapping.getRequire().getValue(DefaultField.RequireField.DATE.getName()))
            .longValue());
        if ("B".equals(separatorsymbol)) {
            intervalperiod = -intervalperiod;
        } else if (StringUtils.isEmpty(separatorsymbol)) {
            intervalperiod = 0;
        }

        Stack<RSMapping> rsMappingStack = new Stack<>();
        // A single lot covers the supply, so one order of batchQty is recorded.
        if (mQty.compareTo(batchQty) <= 0) {
            mQty = batchQty;
            setCurrentMappingToBatchQty(mapping, batchQty, rsMappingStack);
        } else if (partitionbase == null || partitionbase.compareTo(BigDecimal.ZERO) <= 0) {
            // Several lots are needed, but with no partition base they stay one order of mQty.
            setCurrentMappingToBatchQty(mapping, mQty, rsMappingStack);
        } else {
            // Reached only with a positive partition base, which is used as the split size.
            splitMappingByBatchQty(mapping, mQty, partitionbase, cycleDate, intervalperiod, rsMappingStack);
        }
        // 富余处理
        BigDecimal richQty = mQty.subtract(rQty);
        if (richQty.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal qty = richQty;
            // The loop stops when productRichMapping reports nothing left or the stack runs out.
            while (qty.compareTo(BigDecimal.ZERO) > 0 && !rsMappingStack.isEmpty()) {
                qty = productRichMapping(rsMappingStack, mapping, qty);
            }
        }
    }

    /**
     * 合并情况下，增加供需关系的处理
     */
    @Override
    public void splitOrderByMergedMapping(IMRPEnvProvider provider, BigDecimal batchQty, RSMapping mapping,
        RSMapping rsmapping, String poNum, Long poId, List<RSMapping> richMappings) {
        // Any batch quantity, parent mapping, order number or surplus list passed in has no effect
        // here; the order is only marked and queued.
        setIsClearSupplys(rsmapping);
        provider.calcBalanceDetails().getUnVisitedMappings().add(rsmapping);
    }
}
