// Stand-in for the platform's data-set columns: the fields of the rows, found by index or (case-insensitive) name
package kd.bos.algo;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class RowMeta implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Field[] fields;

	public RowMeta(Field[] fields) {
		this.fields = fields;
	}

	public Field[] getFields() {
		return fields;
	}

	public int getFieldCount() {
		return fields.length;
	}

	public String getFieldName(int i) {
		return fields[i].getName();
	}

	public DataType getDataType(int i) {
		return fields[i].getDataType();
	}

	/** the row's values by field name */
	public Map<String, Object> toMap(Row row) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < fields.length; i++) {
			m.put(fields[i].getName(), row.get(i));
		}
		return m;
	}

	public int getFieldIndex(String name) {
		return getFieldIndex(name, true);
	}

	/** index of the field, or -1 (or an error when failOnMissing) */
	public int getFieldIndex(String name, boolean failOnMissing) {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equalsIgnoreCase(name)) {
				return i;
			}
		}
		if (failOnMissing) {
			throw new AlgoException("field not found: " + name);
		}
		return -1;
	}
}
