// Stand-in for the platform cache factory: in-process caches, one per region.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
	private static final CacheFactory COMMON = new CacheFactory();
	private final Map<String, DistributeSessionlessCache> caches = new ConcurrentHashMap<>();

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public DistributeSessionlessCache getDistributeSessionlessCache() {
		return getDistributeSessionlessCache("");
	}

	public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
		// Each region's map lives in this process only, whereas the platform cache is shared
		// through redis.
		return caches.computeIfAbsent(region, r -> new DistributeSessionlessCache());
	}
}
