/*
 * Stores rows in memory as a list of segments, each an ArrayList of at most bufferSize rows. add
 * appends to the last segment and opens a new one only when that one is full. Every segment but
 * the last therefore holds exactly bufferSize rows, and row i sits in segment i / bufferSize at
 * slot i % bufferSize. get and update rely on that layout, the iterator walks segments in order,
 * and clear returns to one empty segment.
 */
package kd.mmc.mrp.model.table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 内存式数据表结构，使用内存存储、速度快，但无法使用超出内存容量的数据
 *
 */
public class MemoryGrid implements GridData.Grid, Serializable{
	
	private static final long serialVersionUID = 1L;
	
	private int bufferSize = 6000;//每个分段缓冲区的行数
	
	private List<List<Object[]>> store;
	
	private List<Object[]> currentBuffer;
	
	private int size = 0;	
	
	public MemoryGrid(int bufferSize) {
		this.bufferSize = bufferSize;
		// 10000 is only the initial capacity of the segment list, not a limit.
		this.store = new ArrayList<List<Object[]>>(10000);
		store.add(this.currentBuffer = new ArrayList<Object[]>(bufferSize));
	}

	@Override
	public Iterator<Object[]> iterator() {
		return new InnerIterator();
	}
	
	private class InnerIterator implements Iterator<Object[]> {
		
		private Iterator<List<Object[]>> storeIter;
		private Iterator<Object[]> currentIter;

		public InnerIterator() {
			this.storeIter = store.iterator();
			// The store always holds at least one segment after construction or clear, so this
			// first next() does not throw.
			this.currentIter = storeIter.next().iterator();
		}

		@Override
		public boolean hasNext() {
			boolean ret = currentIter.hasNext();
			if(ret)return true;
			// Advancing one segment is enough because only the last segment can be empty.
			if(storeIter.hasNext()) {
				this.currentIter = storeIter.next().iterator();
				ret = currentIter.hasNext();
			}
			return ret;
		}

		@Override
		public Object[] next() {
			return currentIter.next();
		}
		
	};

	@Override
	public int size() {
		return size;
	}

	@Override
	public void add(Object[] row) {
		size++;
		// With bufferSize 6000, the 6001st row opens segment 1 and lands at slot 0.
		if(currentBuffer.size() == bufferSize) {
			this.store.add(currentBuffer = new ArrayList<Object[]>(bufferSize));
	     	}
	    currentBuffer.add(row);
        }

	@Override
	public Object[] get(int idx) {
		// Row 13500 with bufferSize 6000 is segment 2, slot 1500; an index at or past size throws
		// IndexOutOfBoundsException.
		int pos = idx/bufferSize;
        return store.get(pos).get(idx % bufferSize);
	}

	@Override
	public void addAll(List<Object[]> rows) {
		Iterator<Object[]> iter = rows.iterator();
		while (iter.hasNext()) {
			this.add(iter.next());
		}
	}

	@Override
	public void clear() {
		this.size = 0;
		store.clear();
		// The old last segment is emptied as well before a fresh one is added.
		currentBuffer.clear();
		store.add(this.currentBuffer = new ArrayList<Object[]>(bufferSize));
	}

	@Override
	public boolean isEmpty() {
		// True only when there is a single segment and it holds no rows, which matches size being
		// 0.
		return this.currentBuffer.isEmpty() && store.size() == 1;
	}
	
	/**
	 * Replaces an existing row only; it cannot append, and size is unchanged.
	 */
	public void update(int rowIdx,Object[] row) {
		int pos = rowIdx/bufferSize;
		store.get(pos).set(rowIdx % bufferSize, row);
	}
}
