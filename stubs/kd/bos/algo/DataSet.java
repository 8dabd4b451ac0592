// Stand-in for the platform's data set: rows with a RowMeta, read once through hasNext/next or iteration; filter/where/orderBy make new data sets, cache keeps one for Algo.getCacheDataSet
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.dataset.RowExpr;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
	private final RowMeta meta;
	private final List<Object[]> rows;
	private int pos;

	public DataSet(RowMeta meta, List<Object[]> rows) {
		this.meta = meta;
		this.rows = rows;
	}

	public RowMeta getRowMeta() {
		return meta;
	}

	@Override
	public boolean hasNext() {
		return pos < rows.size();
	}

	@Override
	public Row next() {
		return new Row(meta, rows.get(pos++));
	}

	@Override
	public Iterator<Row> iterator() {
		return this;
	}

	public boolean isEmpty() {
		return !hasNext();
	}

	@Override
	public void close() {
		pos = rows.size();
	}

	/** the rows not read yet */
	private List<Object[]> rest() {
		List<Object[]> l = new ArrayList<>(rows.subList(pos, rows.size()));
		pos = rows.size();
		return l;
	}

	public DataSet filter(String expr) {
		RowExpr e = new RowExpr(expr);
		List<Object[]> out = new ArrayList<>();
		for (Object[] r : rest()) {
			if (Boolean.TRUE.equals(e.eval(new Row(meta, r)))) {
				out.add(r);
			}
		}
		return new DataSet(meta, out);
	}

	/** the rows of this data set, then those of the other (same columns) */
	public DataSet union(DataSet other) {
		List<Object[]> l = rest();
		l.addAll(other.rest());
		return new DataSet(meta, l);
	}

	public DataSet where(String expr) {
		return filter(expr);
	}

	/** orders by fields, each optionally followed by asc or desc */
	public DataSet orderBy(String[] fields) {
		List<Object[]> l = rest();
		l.sort((a, b) -> {
			for (String f : fields) {
				String[] w = f.trim().split("\\s+");
				int i = meta.getFieldIndex(w[0]);
				int c = RowExpr.compare(a[i], b[i]);
				if (c != 0) {
					return w.length > 1 && "desc".equalsIgnoreCase(w[1]) ? -c : c;
				}
			}
			return 0;
		});
		return new DataSet(meta, l);
	}

	public CachedDataSet cache(CacheHint hint) {
		CachedDataSet c = new CachedDataSet(meta, rest());
		Algo.putCacheDataSet(hint, c);
		return c;
	}
}
