// Stand-in for the platform's saved filter condition: rows of field, compare op and value, joined by and/or (JSON bean)
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FilterCondition implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<FilterRow> filterRows = new ArrayList<>();

	public List<FilterRow> getFilterRows() {
		return filterRows;
	}

	public void setFilterRows(List<FilterRow> filterRows) {
		this.filterRows = filterRows;
	}

	/** one condition: fieldName compareType value; logic ("and" or "or") joins it to the rows before */
	public static class FilterRow implements Serializable {
		private static final long serialVersionUID = 1L;
		private String fieldName;
		private String compareType;
		private Object value;
		private String logic = "and";

		public String getFieldName() {
			return fieldName;
		}

		public void setFieldName(String fieldName) {
			this.fieldName = fieldName;
		}

		public String getCompareType() {
			return compareType;
		}

		public void setCompareType(String compareType) {
			this.compareType = compareType;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}

		public String getLogic() {
			return logic;
		}

		public void setLogic(String logic) {
			this.logic = logic;
		}
	}
}
