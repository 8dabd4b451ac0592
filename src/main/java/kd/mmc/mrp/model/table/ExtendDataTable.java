/*
 * Holds a GridData built from the environment's storage settings, plus one empty ColumnDatas per
 * index column keyed by the upper-cased column name. size reports the grid's row count.
 */
package kd.mmc.mrp.model.table;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * 实现有限个离散值检索方案
 */
public class ExtendDataTable {

	protected HashMap<String,ColumnDatas> index = new HashMap<String, ColumnDatas>();
	
	protected GridData srcDatas;
	
	protected IMRPEnvProvider runParam;

	
	public ExtendDataTable(IMRPEnvProvider runParam,Set<String> indexCols) {
		this.runParam = runParam;
		this.srcDatas = new GridData(runParam);
		for (String colLabel : indexCols) {
			index.put(colLabel.toUpperCase(), new ColumnDatas());
		}
	}

	
	public void fill(List<String> cols,List<Object[]> rows) {
	}
	
	public int size() {
		return this.srcDatas.getDatas().size();
	}

}
