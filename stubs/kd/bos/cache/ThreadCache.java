// Stand-in for the platform thread cache: values kept per thread.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class ThreadCache {
	private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

	public static void put(String key, Object value) {
		VALUES.get().put(key, value);
	}
}
