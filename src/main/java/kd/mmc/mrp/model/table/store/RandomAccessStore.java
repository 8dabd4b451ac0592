/*
 * Stores rows by position in an in-memory list while the slot policy grants room, and sends every
 * later row to a disk spill resolver once a slot is refused. Heap rows hold indexes 0 up to the
 * heap size and spilled rows continue from there, so readLine and update pick a side by comparing
 * the index with the heap size. Stores made by createInst share one policy, so the row ceiling
 * counts across all of them. close gives the heap rows' slots back and closes the spill resolver.
 */
package kd.mmc.mrp.model.table.store;

import com.google.common.collect.Iterators;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.mmc.mrp.model.table.store.spill.DataSpillDiskResolver;
import kd.mmc.mrp.model.table.store.spill.IMRPDataSpillResolver;

public class RandomAccessStore<T> implements Iterable<T>, AutoCloseable {

    private static final MRPHeapLimitPolicy JVM_MAX_ROWS_POLICY = new MRPHeapLimitPolicy();

    // 对 heapRows 再授权
    private MRPHeapLimitPolicy limitPolicy;

    // 真实RowCount
    private int rowCount = 0;

    // 堆行
    private ArrayList<T> heapRows;

    // spill writer
    private IMRPDataSpillResolver<T> writer;

    private RandomAccessStore(MRPHeapLimitPolicy limitPolicy) {
        heapRows = new ArrayList<>(1000);
        this.limitPolicy = limitPolicy;
    }

    public synchronized void write(T rowDatas) {
        /**
         * IMRPDataSpillResolver.write()
         * 1.保证顺序写入,由 heapRows 和 writer（delegate）共同维护这个RowIndex，外界无需关注
         */
        if (writer == null && limitPolicy.canAddRow())
            heapRows.add(rowDatas);
        else {
            // Reached when the policy refuses a slot or a spill already exists; from then on
            // canAddRow is not asked, so the heap list stops growing and each spilled row's index
            // is its rowCount position, e.g. three heap rows make the first spilled row index 3.
            createSpill();
            try {
                writer.write(rowCount, rowDatas);
            } catch (IOException e) {
                throw new KDBizException(e, new ErrorCode("MRP_SPILL_WRITE_ERROR", "MRP_SPILL_WRITE_ERROR"));
            }
        }
        // Counts heap and spilled rows alike, so it is also the index the next row gets.
        this.rowCount++;
    }

    public synchronized T readLine(int rowIdx) {
        /**
         * IMRPDataSpillResolver.read()
         * 1.只允许对一行进行读取（ 不允许对int[] 进行读取 ）
         */
        if (writer == null || rowIdx < heapRows.size()) {
            return heapRows.get(rowIdx);
        }

        if (writer == null)
            throw new KDBizException(new ErrorCode("MRP_HEAP_ROWS_OUT_OF_RANGE", "rowIdx out of range " + rowIdx));
        try {
            return writer.read(rowIdx);
        } catch (IOException e) {
            throw new KDBizException(e, new ErrorCode("MRP_SPILL_READ_ERROR", "MRP_SPILL_READ_ERROR"));
        }
    }

    public synchronized void update(int rowIdx, T row) {
        if (writer == null || rowIdx < heapRows.size())
            heapRows.set(rowIdx, row);
        else {
            try {
                writer.update(rowIdx, row);
            } catch (IOException e) {
                throw new KDBizException(e, new ErrorCode("MRP_SPILL_UPDATE_ERROR", "MRP_SPILL_UPDATE_ERROR"));

            }
        }

    }

    @Override
    public synchronized void close() throws Exception {
        // Only heap rows took policy slots, so only their number is returned.
        limitPolicy.releaseRowCount(heapRows.size());
        heapRows.clear();
        rowCount = 0;
        if (writer != null)
            writer.close();
    }

    public int getRowCount() {
        return rowCount;
    }

    private void createSpill() {
        if (writer == null) {
            // 溢出的行写入 DataSpillDiskResolver#MRP_TMP_DIR 下的磁盘文件
            writer = new DataSpillDiskResolver<>();
            // The heap list cannot grow any more once a spill exists, so its spare capacity is
            // dropped.
            heapRows.trimToSize();
        }
    }

    public static <T> RandomAccessStore<T> createInst() {
        return new RandomAccessStore<>(JVM_MAX_ROWS_POLICY);
    }

    @Override
    public Iterator<T> iterator() {
        if (writer == null)
            return heapRows.iterator();

        // Heap rows first, then spilled rows, which follows index order.
        return Iterators.concat(heapRows.iterator(), writer.iterator());
    }

}
