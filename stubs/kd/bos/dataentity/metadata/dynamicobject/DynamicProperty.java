// Stand-in for the platform's simple property: a named field of a given value class; converts values set into it
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Serializable {
	private static final long serialVersionUID = 1L;
	protected String name;
	protected Class<?> propertyType;
	protected DynamicObjectType parent;
	/** the column in the entity's table, when it is not "f" + name */
	protected String alias;

	public DynamicProperty() {
	}

	public DynamicProperty(String name, Class<?> propertyType) {
		this.name = name;
		this.propertyType = propertyType;
	}

	public String getName() {
		return name;
	}

	public Class<?> getPropertyType() {
		return propertyType;
	}

	public DynamicObjectType getParent() {
		return parent;
	}

	void setParent(DynamicObjectType parent) {
		this.parent = parent;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	/** value used for a record that never set this property (none for the id of a new record) */
	public Object getDefaultValue() {
		if ("id".equals(name)) {
			return null;
		}
		if (propertyType == String.class) {
			return "";
		}
		if (propertyType == Boolean.class) {
			return Boolean.FALSE;
		}
		if (propertyType == BigDecimal.class || propertyType == Long.class || propertyType == Integer.class) {
			return convert(0, propertyType);
		}
		return null;
	}

	/** converts a value to this property's class */
	public Object toValue(Object v) {
		return propertyType == null || propertyType == Object.class ? v : convert(v, propertyType);
	}

	/** converts a plain value (number, string, boolean, date) to the given class; null stays null */
	public static Object convert(Object v, Class<?> c) {
		if (v == null || c.isInstance(v) && !(c == Date.class && v instanceof Timestamp)) {
			return v;
		}
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		String s = v.toString().trim();
		if (c == String.class) {
			return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
		}
		if (c == Boolean.class) {
			if (v instanceof Number) {
				return ((Number) v).intValue() != 0;
			}
			return "1".equals(s) || "true".equalsIgnoreCase(s);
		}
		if (c == Date.class || c == Timestamp.class) {
			long t;
			if (v instanceof Date) {
				t = ((Date) v).getTime();
			} else if (v instanceof Number) {
				t = ((Number) v).longValue();
			} else if (s.isEmpty()) {
				return null;
			} else {
				t = parseDate(s);
			}
			return c == Date.class ? new Date(t) : new Timestamp(t);
		}
		if (Number.class.isAssignableFrom(c)) {
			BigDecimal d;
			if (v instanceof Boolean) {
				d = (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
			} else if (v instanceof Date) {
				d = BigDecimal.valueOf(((Date) v).getTime());
			} else if (v instanceof BigDecimal) {
				d = (BigDecimal) v;
			} else if (v instanceof Number && !(v instanceof Double || v instanceof Float)) {
				d = BigDecimal.valueOf(((Number) v).longValue());
			} else {
				d = s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s.endsWith("L") ? s.substring(0, s.length() - 1) : s);
			}
			if (c == Long.class) {
				return d.longValue();
			}
			if (c == Integer.class) {
				return d.intValue();
			}
			if (c == Double.class) {
				return d.doubleValue();
			}
			return d;
		}
		return v;
	}

	private static long parseDate(String s) {
		if (s.startsWith("today")) { // a seed's day relative to today, e.g. "today-5"
			long days = s.length() > 5 ? Long.parseLong(s.substring(5).replace("+", "")) : 0;
			return java.sql.Date.valueOf(java.time.LocalDate.now().plusDays(days)).getTime();
		}
		String[] fmts = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd" };
		for (String f : fmts) {
			if (s.length() >= f.replace("'", "").length()) {
				try {
					return new SimpleDateFormat(f).parse(s).getTime();
				} catch (ParseException e) {
					// next format
				}
			}
		}
		throw new IllegalArgumentException("not a date: " + s);
	}
}
