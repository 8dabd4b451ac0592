// Stand-in for the platform's data-set engine entry: the in-process cache of data sets by id, with expiry
package kd.bos.algo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Algo {
	private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<>();

	static void putCacheDataSet(CacheHint hint, CachedDataSet ds) {
		CACHE.put(hint.getCacheId(), new Object[] { ds, System.currentTimeMillis() + hint.getTimeoutMillis() });
	}

	public static CachedDataSet getCacheDataSet(String cacheId) {
		Object[] e = CACHE.get(cacheId);
		if (e == null || (Long) e[1] < System.currentTimeMillis()) {
			CACHE.remove(cacheId);
			throw new AlgoException("cached data set not found: " + cacheId);
		}
		return (CachedDataSet) e[0];
	}

	public static void removeCacheDataSet(String cacheId) {
		CACHE.remove(cacheId);
	}
}
