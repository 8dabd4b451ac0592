/*
 * Implements IntBitSet by delegating each operation to one RoaringBitmap of int indexes. The
 * bitmap field is protected so subclasses such as FilterRoaringIntBitSet can reach another
 * instance's bitmap, and and/or read the argument's bitmap directly, which requires it to be a
 * RoaringIntBitSet.
 */
package kd.mmc.mrp.utils.bitset.impl;

import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;

import kd.mmc.mrp.utils.bitset.IntBitSet;

import org.roaringbitmap.IntIterator;
import org.roaringbitmap.RoaringBitmap;

/**
 * RoaringBitmap实现的IntBitSet <br>
 *
 */
public class RoaringIntBitSet implements IntBitSet, Serializable {

	private static final long serialVersionUID = -7376225869969677165L;

	/**
	 * Starts empty; clone replaces it with a copy.
	 */
	protected RoaringBitmap roar = new RoaringBitmap();

	public void clear() {
		roar.clear();
	}

	@Override
	public void set(int index) {
		roar.add(index);
	}

	@Override
	public boolean get(int index) {
		return roar.contains(index);
	}

	@Override
	public void remove(int index) {
		roar.remove(index);
	}

	@Override
	public void and(IntBitSet another) {
		roar.and(((RoaringIntBitSet) another).roar);
	}

	@Override
	public void or(IntBitSet another) {
		roar.or(((RoaringIntBitSet) another).roar);
	}

	@Override
	public int cardinate() {
		return roar.getCardinality();
	}

	public int memorySize() {
		return roar.getSizeInBytes();
	}

	@Override
	public Iterator<Integer> iterator() {
		IntIterator iter = roar.getIntIterator();
		return new Iterator<Integer>() {

			@Override
			public boolean hasNext() {
				return iter.hasNext();
			}

			@Override
			public Integer next() {
				// Turns exhaustion into the standard NoSuchElementException instead of reading
				// past the end.
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return iter.next();
			}

		};
	}

	@Override
	public IntBitSet clone() {
		RoaringIntBitSet intBitSet = new RoaringIntBitSet();
		// RoaringBitmap.clone gives an independent bitmap, so later changes to either set do not
		// reach the other.
		intBitSet.roar = roar.clone();
		return intBitSet;
	}

	@Override
	public String toString() {
		// Joins indexes with a comma and space, e.g. {1, 4, 9} prints as 1, 4, 9; an empty set
		// prints nothing.
		IntIterator iter = roar.getIntIterator();
		StringBuilder sb = new StringBuilder();
		if (iter.hasNext())
			sb.append(iter.next());
		while (iter.hasNext()) {
			sb.append(", ").append(iter.next());
		}
		return sb.toString();
	}
}
