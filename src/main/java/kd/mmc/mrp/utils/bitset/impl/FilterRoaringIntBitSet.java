/*
 * Presents a view over another RoaringIntBitSet, the host, whose iteration yields only host
 * indexes that the filter accepts and that removedRows does not contain. Every mutating and query
 * method works directly on the host's bitmap, so changes made here show up in the host and the
 * reverse. Only the iterator applies the filter and removedRows, and it reads both on each step,
 * so edits to those sets take effect on the next hasNext call.
 */
package kd.mmc.mrp.utils.bitset.impl;

import java.util.Iterator;
import java.util.Set;

import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mrp.utils.bitset.IntBitSet;

import org.roaringbitmap.IntIterator;

/**
 * RoaringIntBitSet的过滤器实现 <br>
 * 被过滤的目标为RoaringIntBitSet <br>
 * 
 *
 */
public class FilterRoaringIntBitSet extends RoaringIntBitSet {

	private static final long serialVersionUID = 462381038799899598L;

	// 过滤位图
	private IntBitSet filter;

	// 需要被过滤排除的行
	private Set<Integer> removedRows;

	// 被过滤的目标位图本身(这里不需要复制,需要原始的)
	private RoaringIntBitSet host;

	public FilterRoaringIntBitSet(IntBitSet filter, Set<Integer> removedRows, RoaringIntBitSet host) {
		this.filter = filter;
		this.removedRows = removedRows;
		this.host = host;
	}

	@Override
	public void clear() {
		host.roar.clear();
	}

	@Override
	public void set(int index) {
		host.roar.add(index);
	}

	@Override
	public boolean get(int index) {
		return host.roar.contains(index);
	}

	@Override
	public void remove(int index) {
		host.roar.remove(index);
	}

	/**
	 * The argument must be a RoaringIntBitSet or a subclass, else the cast throws
	 * ClassCastException; the result replaces the host's contents.
	 */
	@Override
	public void and(IntBitSet another) {
		host.roar.and(((RoaringIntBitSet) another).roar);
	}

	@Override
	public void or(IntBitSet another) {
		host.roar.or(((RoaringIntBitSet) another).roar);
	}

	/**
	 * Counts every index in the host, including those the iterator skips, so it can exceed the
	 * number of elements iterated.
	 */
	@Override
	public int cardinate() {
		return host.roar.getCardinality();
	}

	@Override
	public int memorySize() {
		return host.roar.getSizeInBytes();
	}

	@Override
	public Iterator<Integer> iterator() {
		IntIterator iter = host.roar.getIntIterator();
		return new Iterator<Integer>() {
			// Holds the next accepted index once hasNext has found it; -1 means nothing is cached
			// yet.
			Integer ret = -1;

			@Override
			public boolean hasNext() {
				// Each call opens a trace span; repeated calls without next keep returning the
				// cached index without advancing.
				try (TraceSpan ts = Tracer.create("FilterRoaringIntBitSet.hasNext", "hasNext")) {
					return hasNextImpl();
				}
			}

			public boolean hasNextImpl() {
				// Pulls host indexes in the host's order until one passes both checks or the host
				// runs out; e.g. host {1,2,3,5}, filter {1,3,5}, removedRows {5} yields 1 then 3.
				while (iter.hasNext() && ret == -1) {
					try (TraceSpan ts = Tracer.create("FilterRoaringIntBitSet.hasNextImpl", "hasNextImpl")) {
						ret = iter.next();
					}

					// A null filter or null removedRows disables that check. Rows the filter
					// rejects are cleared and skipped.
					boolean isEnabeldRow = filter == null || filter.get(ret);
					if (isEnabeldRow) {
						boolean isRemovedRow = removedRows != null && removedRows.contains(ret);
						if (isRemovedRow) {
							// 是被移除的行
							ret = -1;
							// 继续找
						}
					} else {
						ret = -1;
					}
				}
				return ret != -1;
			}

			@Override
			public Integer next() {
				// Hands back the cached index and clears it so the following hasNext searches
				// afresh; callers must call hasNext first.
				Integer idx = ret;
				ret = -1;
				return idx;
			}
		};
	}

	@Override
	public IntBitSet clone() {
		// Copies the host, so changes made through the copy leave the original alone; filter and
		// removedRows are only read and stay shared.
		return new FilterRoaringIntBitSet(filter, removedRows, (RoaringIntBitSet) host.clone());
	}
}
