/*
 * Grid that keeps its rows in a RandomAccessStore created in the constructor and forwards each
 * call to it. Rows are appended in order and read or replaced by index. Clearing closes the
 * current store and starts a new, empty one.
 */
package kd.mmc.mrp.model.table;

import java.util.Iterator;
import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.mmc.mrp.model.table.store.RandomAccessStore;

public class RandomAccessGrid implements GridData.Grid {
    private RandomAccessStore<Object[]> store;

    public RandomAccessGrid() {
        store = RandomAccessStore.createInst();
    }

    @Override
    public Iterator<Object[]> iterator() {
        return this.store.iterator();
    }

    @Override
    public int size() {
        return store.getRowCount();
    }

    @Override
    public void add(Object[] row) {
        store.write(row);
    }

    @Override
    public Object[] get(int idx) {
        return store.readLine(idx);
    }

    @Override
    public void addAll(List<Object[]> rows) {
        // Rows are written one at a time in list order, so their indexes follow on from the rows
        // already stored.
        for (Object[] row : rows) {
            store.write(row);
        }
    }

    @Override
    public void clear() {
        // If close fails, it is wrapped in a KDBizException with code FAILED_TO_CLOSE_MRP_STORE,
        // and the field still points at the old store because the replacement below is never
        // reached.
        try {
            this.store.close();
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("FAILED_TO_CLOSE_MRP_STORE", "FAILED_TO_CLOSE_MRP_STORE"));
        }
        this.store = RandomAccessStore.createInst();
    }

    @Override
    public boolean isEmpty() {
        // Uses the same row count as size, so the two always agree.
        return store.getRowCount() == 0;
    }

    @Override
    public void update(int rowIdx, Object[] row) {
        store.update(rowIdx, row);
    }
}
