/*
 * Hands out heap row slots against a per-JVM ceiling derived from the maximum heap size: canAddRow
 * takes one slot while any remain, and releaseRowCount gives slots back.
 */
package kd.mmc.mrp.model.table.store;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntUnaryOperator;

public class MRPHeapLimitPolicy {
    private static int RC = 500000;
    static {
        // 更具 MaxMem 动态计算 MAX_ROW
        Runtime rt = Runtime.getRuntime();
        long maxMem = rt.maxMemory();
        double sizeByGB = maxMem/1024.0/1024.0/1024.0;
        // Whole gigabytes only, at least one, so a 4.7 GB heap gives a ceiling of 4 × 500000 =
        // 2000000 rows.
        int all = Math.max((int) sizeByGB, 1);
        RC = RC * all;
    }

    // 允许内存存储的RowCount
    private AtomicInteger count = new AtomicInteger(0);

    // RowCount阈值
    private AtomicInteger limit = new AtomicInteger(RC);

    public synchronized boolean canAddRow() {
        if (count.get() < limit.get()) {
            count.incrementAndGet();
            return true;
        }
        return false;
    }

    public synchronized void releaseRowCount(int rowCount) {
        this.count.updateAndGet(new IntUnaryOperator() {
            @Override
            public int applyAsInt(int operand) {
                // Subtracts at most the current count, so the count never goes below zero: count 3
                // and release 5 give 0.
                return operand - (count.get() < rowCount ? count.get() : rowCount);
            }
        });
    }

}
