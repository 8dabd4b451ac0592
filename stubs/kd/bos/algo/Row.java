// Stand-in for the platform's data-set row: values by index or field name, with typed getters
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class Row implements Serializable {
	private static final long serialVersionUID = 1L;
	private final RowMeta meta;
	private final Object[] values;

	public Row(RowMeta meta, Object[] values) {
		this.meta = meta;
		this.values = values;
	}

	public RowMeta getRowMeta() {
		return meta;
	}

	public Object[] values() {
		return values;
	}

	public Object get(int i) {
		return values[i];
	}

	public Object get(String name) {
		return values[meta.getFieldIndex(name)];
	}

	public String getString(int i) {
		return (String) DataType.convertValue(DataType.StringType, get(i));
	}

	public String getString(String name) {
		return (String) DataType.convertValue(DataType.StringType, get(name));
	}

	public Long getLong(int i) {
		return (Long) DataType.convertValue(DataType.LongType, get(i));
	}

	public Long getLong(String name) {
		return (Long) DataType.convertValue(DataType.LongType, get(name));
	}

	public Integer getInteger(int i) {
		return (Integer) DataType.convertValue(DataType.IntegerType, get(i));
	}

	public Integer getInteger(String name) {
		return (Integer) DataType.convertValue(DataType.IntegerType, get(name));
	}

	public Boolean getBoolean(int i) {
		return (Boolean) DataType.convertValue(DataType.BooleanType, get(i));
	}

	public Boolean getBoolean(String name) {
		return (Boolean) DataType.convertValue(DataType.BooleanType, get(name));
	}

	public BigDecimal getBigDecimal(int i) {
		return (BigDecimal) DataType.convertValue(DataType.BigDecimalType, get(i));
	}

	public BigDecimal getBigDecimal(String name) {
		return (BigDecimal) DataType.convertValue(DataType.BigDecimalType, get(name));
	}

	public Date getDate(int i) {
		return (Date) DataType.convertValue(DataType.DateType, get(i));
	}

	public Date getDate(String name) {
		return (Date) DataType.convertValue(DataType.DateType, get(name));
	}

	@Override
	public String toString() {
		return java.util.Arrays.toString(values);
	}
}
