// Stand-in for the platform's string helper: null-safe tests and compares (blank: null or only spaces, for any object by its text)
package kd.bos.dataentity.utils;

public class StringUtils {
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isBlank(Object o) {
		return o == null || o.toString().trim().isEmpty();
	}

	public static boolean isNotBlank(Object o) {
		return !isBlank(o);
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static boolean contains(String s, String part) {
		return s != null && part != null && s.contains(part);
	}
}
