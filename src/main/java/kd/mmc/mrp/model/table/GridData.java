/*
 * Wraps a row-by-row Grid whose kind comes from a storage type string. "MEM-ONLY" gives a
 * MemoryGrid with the given rows per segment, "MEM-DISK" a RandomAccessGrid and "MEM-REDIS" no
 * grid at all; any other text throws IllegalArgumentException.
 */
package kd.mmc.mrp.model.table;

import java.io.Serializable;
import java.util.List;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.EnvCfgItem;

/**
 * 用于内存保存的数据表结构，使用行式存储
 */
public class GridData implements Serializable {
	
	private static final long serialVersionUID = 1L;
	/**
	 * 数据行，每一行包含了该行所有列的数据
	 */
	private Grid grid;
	
	public GridData(String gridDataType) {
		init(gridDataType, 6000);
	}
	
	/**
	 * Reads both settings from the environment; for "MEM-ONLY", a null segment count throws
	 * NullPointerException when unboxed for MemoryGrid.
	 */
	public GridData(IMRPEnvProvider ctx) {
		String gridDataType = ctx.getCfgValue(EnvCfgItem.MRP_DATA_STORAGE_TYPE);
		Integer cnt = ctx.getCfgValue(EnvCfgItem.MEM_DATA_STORE_CNT);
		init(gridDataType,cnt);
	}

	private void init(String gridDataType,Integer cnt) {		
		if("MEM-ONLY".equals(gridDataType)) {
			grid = new MemoryGrid(cnt);
		}else if("MEM-DISK".equals(gridDataType)) {
			grid = new RandomAccessGrid();
		}else if("MEM-REDIS".equals(gridDataType)) {
			//此类型不创建存储
		} else {
			throw new IllegalArgumentException("unknown storage type.");
		}
	}
	
	/**
	 * Returns null for the "MEM-REDIS" type.
	 */
	public Grid getDatas() {
		return grid;
	}
	
	public interface Grid extends Iterable<Object[]>{
		public int size();
		public void add(Object[] row);
		public Object[] get(int idx);
		public void addAll(List<Object[]> rows);
		public void clear();
		public boolean isEmpty();
		public void update(int rowIdx,Object[] row);
	}
}
