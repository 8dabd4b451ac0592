// Stand-in for the platform's data-set value types: named types and conversion of a value to a type
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataType implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final DataType StringType = new DataType("String", String.class);
	public static final DataType IntegerType = new DataType("Integer", Integer.class);
	public static final DataType LongType = new DataType("Long", Long.class);
	public static final DataType BooleanType = new DataType("Boolean", Boolean.class);
	public static final DataType BigDecimalType = new DataType("BigDecimal", BigDecimal.class);
	public static final DataType DoubleType = new DataType("Double", Double.class);
	public static final DataType DateType = new DataType("Date", Date.class);
	public static final DataType TimestampType = new DataType("Timestamp", Timestamp.class);
	public static final DataType AnyType = new DataType("Any", Object.class);
	private static final DataType[] ALL = { StringType, IntegerType, LongType, BooleanType, BigDecimalType, DoubleType,
			TimestampType, DateType };

	private final String name;
	private final Class<?> javaType;

	private DataType(String name, Class<?> javaType) {
		this.name = name;
		this.javaType = javaType;
	}

	public Class<?> getJavaType() {
		return javaType;
	}

	public static Object convertValue(DataType type, Object v) {
		return type == AnyType ? v : DynamicProperty.convert(v, type.javaType);
	}

	/** the type of a value class; with none, the class of the first non-null value in column i of rows */
	public static DataType of(Class<?> c, List<Object[]> rows, int i) {
		c = c == Object.class ? null : c;
		for (int k = 0; c == null && rows != null && k < rows.size(); k++) {
			c = rows.get(k)[i] == null ? null : rows.get(k)[i].getClass();
		}
		for (DataType t : ALL) {
			if (t.javaType.equals(c) || c != null && c != Object.class && t.javaType.isAssignableFrom(c)) {
				return t;
			}
		}
		return c == null ? StringType : AnyType;
	}

	@Override
	public String toString() {
		return name;
	}
}
