package kd.mmc.mrp.utils.bitset;

import java.util.Iterator;

/**
 * Int型BitSet的接口定义 <br>
 *
 */
public interface IntBitSet {

	/**
	 * 设置某个索引的位置有值(即存放某条记录) <br>
	 *
	 * @param index
	 */
	public void set(int index);

	/**
	 * 判断某个索引的位置是否有记录 <br>
	 *
	 * @param index
	 * @return
	 */
	public boolean get(int index);

	/**
	 * 移除对应索引的记录 <br>
	 *
	 * @param index
	 */
	public void remove(int index);

	/**
	 * 和另一个BitSet求交集 <br>
	 *
	 * @param another
	 */
	public void and(IntBitSet another);

	/**
	 * 和另一个BitSet求并集 <br>
	 *
	 * @param another
	 */
	public void or(IntBitSet another);

	/**
	 * 返回包含的记录的数量 <br>
	 *
	 * @return
	 */
	public int cardinate();

	/**
	 * 返回该Set中包含所有索引的迭代器 <br>
	 * 
	 * @return
	 */
	public Iterator<Integer> iterator();

	/**
	 * 返回该BitSet的副本
	 * 
	 * @return
	 */
	public IntBitSet clone();
}
