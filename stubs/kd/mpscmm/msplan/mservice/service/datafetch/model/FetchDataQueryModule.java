// Stand-in for the data-source query module: the source entity, its select list and filters, and the destination column fed by each source field
package kd.mpscmm.msplan.mservice.service.datafetch.model;

import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FetchDataQueryModule {
	private final String mt;
	private final String oql;
	private final QFilter[] qFilters;
	private final Map<String, String> columns;

	public FetchDataQueryModule(String mt, String oql, QFilter[] qFilters, Map<String, String> columns) {
		this.mt = mt;
		this.oql = oql;
		this.qFilters = qFilters;
		this.columns = columns;
	}

	public String getMt() {
		return mt;
	}

	public String getOql() {
		return oql;
	}

	public QFilter[] getqFilters() {
		return qFilters;
	}

	/** destination field -> source field (a select column) */
	public Map<String, String> getColumns() {
		return columns;
	}
}
