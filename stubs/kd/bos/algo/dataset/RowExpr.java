// Stand-in for the platform's data-set expressions: parses and evaluates conditions such as (qty > 0L AND number in ('a','b')) and sums such as (a + b) over named values
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

/** or/and/not, comparisons (= == != <> > >= < <=), [not] in (...), [not] like, is [not] null, + - * /; literals and names */
public class RowExpr {
	private static final Pattern TOKEN = Pattern.compile(
			"\\s*('(?:[^']|'')*'|\\d+(?:\\.\\d+)?[Ll]?|[A-Za-z_$][\\w.$]*|<>|<=|>=|!=|==|[=<>(),+\\-*/])");
	private static final List<String> WORDS = Arrays.asList("and", "or", "not", "in", "like", "is", "null", "true", "false");
	private final List<String> toks = new ArrayList<>();
	private final String text;
	private int p;
	private Function<String, Object> values;

	public RowExpr(String text) {
		this.text = text;
		Matcher m = TOKEN.matcher(text);
		int end = 0;
		while (m.find() && m.start() == end) {
			toks.add(m.group(1));
			end = m.end();
		}
		if (!text.substring(end).trim().isEmpty()) {
			throw new AlgoException("cannot read expression: " + text);
		}
	}

	/** the names of values the expression reads */
	public List<String> names() {
		List<String> l = new ArrayList<>();
		for (String t : toks) {
			if (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_') {
				if (!WORDS.contains(t.toLowerCase())) {
					l.add(t);
				}
			}
		}
		return l;
	}

	public Object eval(Row row) {
		return eval(row::get);
	}

	public synchronized Object eval(Function<String, Object> values) {
		this.values = values;
		p = 0;
		Object v = or();
		if (p < toks.size()) {
			throw new AlgoException("unexpected '" + toks.get(p) + "' in " + text);
		}
		return v;
	}

	private boolean is(String word) {
		if (p < toks.size() && toks.get(p).equalsIgnoreCase(word)) {
			p++;
			return true;
		}
		return false;
	}

	private Object or() {
		Object v = and();
		while (is("or")) {
			Object w = and();
			v = Boolean.TRUE.equals(v) || Boolean.TRUE.equals(w);
		}
		return v;
	}

	private Object and() {
		Object v = not();
		while (is("and")) {
			Object w = not();
			v = Boolean.TRUE.equals(v) && Boolean.TRUE.equals(w);
		}
		return v;
	}

	private Object not() {
		return is("not") ? !Boolean.TRUE.equals(not()) : cmp();
	}

	private Object cmp() {
		Object v = sum();
		if (p >= toks.size()) {
			return v;
		}
		String op = toks.get(p).toLowerCase();
		if (op.matches("=|==|!=|<>|>|>=|<|<=")) {
			p++;
			return QFilter.compare(v, op, sum());
		}
		boolean neg = is("not");
		if (is("in")) {
			expect("(");
			List<Object> l = new ArrayList<>();
			do {
				l.add(primary());
			} while (is(","));
			expect(")");
			return QFilter.compare(v, neg ? "not in" : "in", l);
		}
		if (is("like")) {
			return QFilter.compare(v, neg ? "not like" : "like", sum());
		}
		if (!neg && is("is")) {
			boolean isNot = is("not");
			expect("null");
			return QFilter.compare(v, isNot ? "is not null" : "is null", null);
		}
		if (neg) {
			p--;
		}
		return v;
	}

	private Object sum() {
		Object v = product();
		while (p < toks.size() && (toks.get(p).equals("+") || toks.get(p).equals("-"))) {
			boolean plus = toks.get(p++).equals("+");
			BigDecimal a = num(v);
			BigDecimal b = num(product());
			v = plus ? a.add(b) : a.subtract(b);
		}
		return v;
	}

	private Object product() {
		Object v = primary();
		while (p < toks.size() && (toks.get(p).equals("*") || toks.get(p).equals("/"))) {
			boolean times = toks.get(p++).equals("*");
			BigDecimal a = num(v);
			BigDecimal b = num(primary());
			v = times ? a.multiply(b) : a.divide(b, 10, RoundingMode.HALF_UP);
		}
		return v;
	}

	private static BigDecimal num(Object v) {
		return v == null ? BigDecimal.ZERO : (BigDecimal) DynamicProperty.convert(v, BigDecimal.class);
	}

	private void expect(String t) {
		if (!is(t)) {
			throw new AlgoException("'" + t + "' expected in " + text);
		}
	}

	private Object primary() {
		if (p >= toks.size()) {
			throw new AlgoException("unexpected end of " + text);
		}
		String t = toks.get(p++);
		if ("-".equals(t)) {
			return num(primary()).negate();
		}
		if ("(".equals(t)) {
			Object v = or();
			expect(")");
			return v;
		}
		if (t.startsWith("'")) {
			return t.substring(1, t.length() - 1).replace("''", "'");
		}
		if (Character.isDigit(t.charAt(0))) {
			if (t.endsWith("L") || t.endsWith("l")) {
				return Long.valueOf(t.substring(0, t.length() - 1));
			}
			return t.contains(".") ? new BigDecimal(t) : (Object) Long.valueOf(t);
		}
		if ("null".equalsIgnoreCase(t)) {
			return null;
		}
		if ("true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t)) {
			return Boolean.valueOf(t);
		}
		return values.apply(t);
	}

	/** orders two values: nulls first, numbers by size, others of one class naturally, else as text */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		}
		return a.getClass() == b.getClass() && a instanceof Comparable ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
	}
}
