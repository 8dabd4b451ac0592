// Stand-in for the platform code rules: an entity has a rule when the setting coderule.<entity> (the prefix) is set; numbers are prefix + 6-digit sequence.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
	private static final Map<String, AtomicLong> SEQUENCES = new ConcurrentHashMap<>();

	public static boolean isExist(String entity, DynamicObject bill, String orgId) {
		return System.getProperty("coderule." + entity) != null;
	}

	/** count new numbers of the entity's rule; none when it has no rule. */
	public static String[] getBatchNumber(String entity, DynamicObject bill, String orgId, int count) {
		String prefix = System.getProperty("coderule." + entity);
		if (prefix == null) {
			return new String[0];
		}
		AtomicLong seq = SEQUENCES.computeIfAbsent(entity, k -> new AtomicLong());
		String[] numbers = new String[count];
		for (int i = 0; i < count; i++) {
			numbers[i] = prefix + String.format("%06d", seq.incrementAndGet());
		}
		return numbers;
	}
}
