/*
 * Loads the rows of the table named "t_mrp_" plus the priority id into a GridData and indexes
 * chosen columns. Callers register columns with addIndexCol, then call refresh, which queries
 * FWEIGHT and each registered column on the "scm" route. fill maps each result-set label to an
 * array position and passes every row's indexed values to that column's ColumnDatas. Each refresh
 * appends rows after those already held.
 */
package kd.mmc.mrp.model.table;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * 实现有限个离散值检索方案
 */
public class DynamicPriorityLevelDataTable {

	protected String refTablName;
	
	protected HashMap<String,ColumnDatas> index = new HashMap<String, ColumnDatas>();
	
	protected GridData srcDatas;
	
	protected HashMap<String, Integer> colIdx = new HashMap<String, Integer>();
	
	protected CalEnv runParam;
	
	public DynamicPriorityLevelDataTable(CalEnv runParam,String priorityId) {
		this.runParam = runParam;
		this.srcDatas = new GridData((IMRPEnvProvider)runParam);
		this.refTablName = "t_mrp_"+priorityId;
	}

	/**
	 * The column map keeps the positions from earlier result sets. Columns not seen before are
	 * appended at the end.
	 */
	private void fill(ResultSet rs) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		int[] pos = new int[meta.getColumnCount()];
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			String label = meta.getColumnLabel(i).toUpperCase();
			Integer p = this.colIdx.get(label);
			if(p == null) {
				p = this.colIdx.size();
				this.colIdx.put(label, p);
			}
			pos[i-1] = p;
		}
		List<Object[]> datas = new ArrayList<Object[]>(0);
		// Row numbers continue from the grid's current size, so index entries match the rows'
		// positions once addAll runs.
		int rowIdx = this.srcDatas.getDatas().size();
		while(rs.next()) {
			Object[] row = new Object[this.colIdx.size()];
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				Object cll = rs.getObject(i);
				row[pos[i-1]] = cll;
			}
			//完成表结构的填充后，在索引中建立对该行的索引
			for (Map.Entry<String, ColumnDatas> entry : this.index.entrySet()) {
				// The index key is upper-cased to find its position; a key whose column never
				// appeared gets a null position and throws NullPointerException when unboxed.
				Integer idx = this.colIdx.get(entry.getKey().toUpperCase());
				this.index.get(entry.getKey()).put((Comparable) row[idx], rowIdx);
			}
			rowIdx++;
			datas.add(row);
		}
		this.srcDatas.getDatas().addAll(datas);
	}
	
	public void addIndexCol(String colLabel) {
		// Takes effect from the next refresh only; rows already loaded are not added to a newly
		// registered index.
		if(!this.index.containsKey(colLabel)) {
			this.index.put(colLabel, new ColumnDatas());
		}
	}

	public void refresh() {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT FWEIGHT");
		for (String colName : this.index.keySet()) {
			sql.append(", ")
				.append(colName);
		}
		sql.append(" FROM ")
			.append(this.refTablName);
		DB.query(new DBRoute("scm"), sql.toString(), new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				DynamicPriorityLevelDataTable.this.fill(rs);
				return null;
			}
		});
	}
	
	public ColumnDatas getCol(String colLabel) {
		return this.index.get(colLabel);
	}
	
	public Object getValue(String colLabel, int rowIdx) {
		// colLabel is looked up as given, while fill stores upper-case labels. An unknown label
		// yields null, which throws NullPointerException in the comparison below.
		Integer idx = this.colIdx.get(colLabel);
		Object[] row = this.srcDatas.getDatas().get(rowIdx);
		// Rows read before a column was added are shorter and hold no value for it.
		return idx < row.length ? row[idx] : null;
	}
	
	public GridData getSrcDatas() {
		return this.srcDatas;
	}
}
