// Stand-in for the platform's filter builder: turns a FilterCondition into a QFilter
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

/**
 * Ignores the entity type, the user service and ignoreInvalid, which the platform builder uses
 * when it builds the filter.
 */
public class FilterBuilder {
	private final FilterCondition condition;
	private QFilter qFilter;

	public FilterBuilder(IDataEntityType type, FilterCondition condition) {
		this.condition = condition;
	}

	public void setUserService(UserService userService) {
	}

	public void buildFilter(boolean ignoreInvalid) {
		qFilter = null;
		if (condition == null) {
			return;
		}
		for (FilterCondition.FilterRow r : condition.getFilterRows()) {
			QFilter f = new QFilter(r.getFieldName(), r.getCompareType(), r.getValue());
			qFilter = qFilter == null ? f : "or".equalsIgnoreCase(r.getLogic()) ? qFilter.or(f) : qFilter.and(f);
		}
	}

	public QFilter getQFilter() {
		return qFilter;
	}
}
