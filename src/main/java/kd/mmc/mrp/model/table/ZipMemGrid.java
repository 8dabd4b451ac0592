/*
 * In-memory grid that stores each row as bytes from MRPRedisStore.encode, in chunks of bufferSize
 * entries. Row idx lives in chunk idx / bufferSize, at slot idx % bufferSize. Every get and every
 * iteration step decodes a fresh array, so changing a returned row does not touch the stored
 * bytes; only update re-encodes.
 */
package kd.mmc.mrp.model.table;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.mmc.mrp.framework.cache.MRPRedisStore;

public class ZipMemGrid implements GridData.Grid {
    /**
     * The default is always overwritten by the only constructor.
     */
    private int bufferSize = 6000;

    private List<List<byte[]>> store;

    private List<byte[]> currentBuffer;

    private int size = 0;

    /**
     * bufferSize must be above zero, because get and update divide by it.
     */
    public ZipMemGrid(int bufferSize) {
        this.bufferSize = bufferSize;
        this.store = new ArrayList<>(10000);
        // Starts with one empty chunk; the iterator's constructor relies on at least one chunk
        // existing.
        store.add(this.currentBuffer = new ArrayList<>(bufferSize));
    }

    @Override
    public Iterator<Object[]> iterator() {
        return new InnerIterator();
    }

    @Override
    public int size() {
        return this.size;
    }

    @Override
    public void add(Object[] row) {
        this.size++;
        // A new chunk opens only when the next row arrives and the current one is full. With
        // bufferSize 3, the fourth row starts chunk 1 at slot 0.
        if (currentBuffer.size() == bufferSize) {
            store.add(this.currentBuffer = new ArrayList<>(bufferSize));
        }
        this.currentBuffer.add(MRPRedisStore.encode(row));
    }

    @Override
    public Object[] get(int idx) {
        // With bufferSize 6000, idx 13500 resolves to chunk 2, slot 1500.
        int pos = idx / bufferSize;
        byte[] bytes = this.store.get(pos).get(idx % bufferSize);
        return (Object[]) MRPRedisStore.decode(bytes);
    }

    @Override
    public void addAll(List<Object[]> rows) {
        Iterator<Object[]> iter = rows.iterator();
        while (iter.hasNext()) {
            add(iter.next());
        }
    }

    @Override
    public void clear() {
        this.size = 0;
        this.store.clear();
        this.currentBuffer.clear();
        this.store.add(currentBuffer = new ArrayList<>(bufferSize));
    }

    @Override
    public boolean isEmpty() {
        // Empty only when a single chunk exists and it holds no rows.
        return this.currentBuffer.isEmpty() && this.store.size() == 1;
    }

    @Override
    public void update(int rowIdx, Object[] row) {
        int pos = rowIdx / bufferSize;
        // set replaces an existing slot; an index at or past size throws instead of appending.
        this.store.get(pos).set(rowIdx % bufferSize, MRPRedisStore.encode(row));
    }

    private class InnerIterator implements Iterator<Object[]> {
        private Iterator<List<byte[]>> storeIter;
        private Iterator<byte[]> currentIter;

        public InnerIterator() {
            this.storeIter = store.iterator();
            this.currentIter = storeIter.next().iterator();
        }

        @Override
        public boolean hasNext() {
            // Advancing once is enough, because every chunk except the last is full, so only the
            // final chunk can be empty.
            boolean ret = currentIter.hasNext();
            if (ret == true) {
                return true;
            }
            if (storeIter.hasNext()) {
                currentIter = storeIter.next().iterator();
                ret = currentIter.hasNext();
            }
            return ret;
        }

        @Override
        public Object[] next() {
            byte[] bytes = currentIter.next();
            return (Object[]) MRPRedisStore.decode(bytes);
        }
    }
}
