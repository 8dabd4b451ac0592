// Stand-in for the platform's compare-operator names used in QFilter
package kd.bos.orm.query;

public class QCP {
	public static final String equals = "=";
	public static final String large_than = ">";
	public static final String in = "in";
}
