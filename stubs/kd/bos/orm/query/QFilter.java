// Stand-in for the platform's query filter: property path, compare op, value and and/or nests; evaluated by the in-memory store and DataSet filters; serialised as JSON
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class QFilter implements Serializable {
	private static final long serialVersionUID = 1L;
	private String property;
	private final String cp;
	private Object value;
	private final List<QFilterNest> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public String getProperty() {
		return property;
	}

	public void __setProperty(String property) {
		this.property = property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	public void __setValue(Object value) {
		this.value = value;
	}

	public QFilter and(QFilter f) {
		nests.add(new QFilterNest(true, f));
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter f) {
		nests.add(new QFilterNest(false, f));
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	/** the and/or nests in the order added (includeChild is ignored: nests of nests stay in their filter) */
	public List<QFilterNest> getNests(boolean includeChild) {
		return nests;
	}

	public String toSerializedString() {
		return toJson().toJSONString();
	}

	public static QFilter fromSerializedString(String s) {
		return fromJson(JSON.parseObject(s));
	}

	private JSONObject toJson() {
		JSONObject o = new JSONObject();
		o.put("p", property);
		o.put("cp", cp);
		o.put("v", enc(value));
		JSONArray n = new JSONArray();
		for (QFilterNest nest : nests) {
			n.add(new Object[] { nest.and, nest.filter.toJson() });
		}
		o.put("n", n);
		return o;
	}

	private static QFilter fromJson(JSONObject o) {
		QFilter f = new QFilter(o.getString("p"), o.getString("cp"), dec(o.getJSONArray("v")));
		for (Object x : o.getJSONArray("n")) {
			JSONArray a = (JSONArray) x;
			f.nests.add(new QFilterNest(a.getBooleanValue(0), fromJson(a.getJSONObject(1))));
		}
		return f;
	}

	/** a value as [type letter, text or items] so that it reads back as the same class */
	private static JSONArray enc(Object v) {
		JSONArray a = new JSONArray();
		if (v instanceof Collection || v instanceof Object[]) {
			a.add("C");
			for (Object x : v instanceof Collection ? (Collection<?>) v : Arrays.asList((Object[]) v)) {
				a.add(enc(x));
			}
			return a;
		}
		String t = v == null ? "N" : v instanceof Long ? "L" : v instanceof Integer ? "I" : v instanceof BigDecimal ? "D"
				: v instanceof Boolean ? "B" : v instanceof java.sql.Timestamp ? "TS" : v instanceof Date ? "T" : "S";
		a.add(t);
		a.add(v instanceof Date ? String.valueOf(((Date) v).getTime()) : v == null ? null : String.valueOf(v));
		return a;
	}

	private static Object dec(JSONArray a) {
		String t = a.getString(0);
		if ("C".equals(t)) {
			List<Object> l = new ArrayList<>();
			for (int i = 1; i < a.size(); i++) {
				l.add(dec(a.getJSONArray(i)));
			}
			return l;
		}
		String s = a.getString(1);
		switch (t) {
		case "N":
			return null;
		case "L":
			return Long.valueOf(s);
		case "I":
			return Integer.valueOf(s);
		case "D":
			return new BigDecimal(s);
		case "B":
			return Boolean.valueOf(s);
		case "TS":
			return new java.sql.Timestamp(Long.parseLong(s));
		case "T":
			return new Date(Long.parseLong(s));
		default:
			return s;
		}
	}

	/** the filter as an expression that DataSet.filter/where read, e.g. ((qty > 0) AND (number in ('a','b'))) */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp);
		if (value instanceof Collection || value instanceof Object[]) {
			sb.append(" (");
			int i = 0;
			for (Object x : value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value)) {
				sb.append(i++ > 0 ? "," : "").append(literal(x));
			}
			sb.append(')');
		} else if (!cp.trim().toLowerCase().startsWith("is")) {
			sb.append(' ').append(literal(value));
		}
		String s = sb.append(')').toString();
		for (QFilterNest n : nests) {
			s = "(" + s + (n.and ? " AND " : " OR ") + n.filter + ")";
		}
		return s;
	}

	/** evaluates the filter, the nests folded left to right; values gives the value of a property path */
	public boolean test(Function<String, Object> values) {
		boolean r = compare(values.apply(property), cp, value);
		for (QFilterNest n : nests) {
			r = n.and ? r && n.filter.test(values) : r || n.filter.test(values);
		}
		return r;
	}

	/** a record value v against a filter value w; empty values of the store (null, '', 0) count as equal */
	public static boolean compare(Object v, String cp, Object w) {
		String op = cp.trim().toLowerCase();
		switch (op) {
		case "=":
		case "==":
			return eq(v, w);
		case "!=":
		case "<>":
			return !eq(v, w);
		case ">":
			return v != null && w != null && cmp(v, w) > 0;
		case ">=":
			return v != null && w != null && cmp(v, w) >= 0;
		case "<":
			return v != null && w != null && cmp(v, w) < 0;
		case "<=":
			return v != null && w != null && cmp(v, w) <= 0;
		case "in":
		case "not in":
			boolean found = false;
			for (Object x : items(w)) {
				found = found || eq(v, x);
			}
			return found == "in".equals(op);
		case "like":
		case "not like":
			StringBuilder re = new StringBuilder();
			for (char c : String.valueOf(w).toCharArray()) {
				re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
			}
			return (v != null && Pattern.compile(re.toString(), Pattern.DOTALL).matcher(String.valueOf(v)).matches()) != "not like".equals(op);
		case "is null":
			return v == null || "".equals(v.toString().trim());
		case "is not null":
			return !(v == null || "".equals(v.toString().trim()));
		default:
			throw new IllegalArgumentException("unsupported compare op '" + cp + "'");
		}
	}

	private static Collection<?> items(Object w) {
		if (w instanceof Collection) {
			return (Collection<?>) w;
		}
		if (w != null && w.getClass().isArray()) {
			List<Object> l = new ArrayList<>();
			for (int i = 0; i < Array.getLength(w); i++) {
				l.add(Array.get(w, i));
			}
			return l;
		}
		return Collections.singletonList(w);
	}

	private static boolean eq(Object v, Object w) {
		v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
		w = w instanceof DynamicObject ? ((DynamicObject) w).getPkValue() : w;
		if (v == null || w == null) {
			Object o = v == null ? w : v;
			return o == null || "".equals(o.toString().trim()) || (o instanceof Number && ((Number) o).doubleValue() == 0)
					|| Boolean.FALSE.equals(o);
		}
		return cmp(v, w) == 0;
	}

	private static int cmp(Object v, Object w) {
		v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
		w = w instanceof DynamicObject ? ((DynamicObject) w).getPkValue() : w;
		if (v instanceof Boolean || w instanceof Boolean) {
			return Boolean.compare(bool(v), bool(w));
		}
		if (v instanceof Date || w instanceof Date) {
			Object d = DynamicProperty.convert(v instanceof Date ? w : v, Date.class);
			long a = v instanceof Date ? ((Date) v).getTime() : ((Date) d).getTime();
			long b = w instanceof Date ? ((Date) w).getTime() : ((Date) d).getTime();
			return Long.compare(a, b);
		}
		if (v instanceof Number || w instanceof Number) {
			try {
				return ((BigDecimal) DynamicProperty.convert(v, BigDecimal.class)).compareTo((BigDecimal) DynamicProperty.convert(w, BigDecimal.class));
			} catch (NumberFormatException e) {
				// not a number: compared as text
			}
		}
		return String.valueOf(v).trim().compareTo(String.valueOf(w).trim());
	}

	private static boolean bool(Object v) {
		return (Boolean) DynamicProperty.convert(v, Boolean.class);
	}

	private static String literal(Object v) {
		if (v == null) {
			return "null";
		}
		if (v instanceof Number || v instanceof Boolean) {
			return v.toString();
		}
		String s = v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) : v.toString();
		return "'" + s.replace("'", "''") + "'";
	}

	public static class QFilterNest implements Serializable {
		private static final long serialVersionUID = 1L;
		private final boolean and;
		private final QFilter filter;

		QFilterNest(boolean and, QFilter filter) {
			this.and = and;
			this.filter = filter;
		}

		public boolean isAnd() {
			return and;
		}

		public QFilter getFilter() {
			return filter;
		}
	}
}
