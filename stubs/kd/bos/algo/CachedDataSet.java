// Stand-in for the platform's cached data set: rows kept in memory, read by position
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class CachedDataSet {
	private final RowMeta meta;
	private final List<Object[]> rows;

	public CachedDataSet(RowMeta meta, List<Object[]> rows) {
		this.meta = meta;
		this.rows = rows;
	}

	public int getRowCount() {
		return rows.size();
	}

	/** count rows from start (a new list) */
	public List<Row> getList(int start, int count) {
		List<Row> l = new ArrayList<>();
		for (int i = start; i < Math.min(rows.size(), start + count); i++) {
			l.add(new Row(meta, rows.get(i)));
		}
		return l;
	}
}
