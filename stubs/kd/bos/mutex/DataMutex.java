// Stand-in for the platform data mutex: in-process locks per (data id, entity, operation).
package kd.bos.mutex;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DataMutex {
	private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

	/** True when the lock was free and is now held; the group id plays no part here. */
	public boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean isStrict) {
		return HELD.add(dataObjId + '/' + entityKey + '/' + operationKey);
	}

	public boolean release(String dataObjId, String entityKey, String operationKey) {
		return HELD.remove(dataObjId + '/' + entityKey + '/' + operationKey);
	}
}
