/*
 * Gives callers an IntBitSet without naming its implementation; each call returns a new, empty
 * RoaringIntBitSet.
 */
package kd.mmc.mrp.utils.bitset;

import kd.mmc.mrp.utils.bitset.impl.RoaringIntBitSet;

/**
 * 提供一组接口的抽象 <br>
 *
 */
public abstract class BitSetFactory {

	/**
	 * 创建int型大批量BitSet实现 <br>
	 *
	 * @return
	 */
	public static IntBitSet createIntBitSet() {
		return new RoaringIntBitSet();
	}

}
