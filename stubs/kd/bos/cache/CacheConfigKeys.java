// Stand-in for the platform cache setting keys: names the system property holding a region's redis "host:port".
package kd.bos.cache;

public class CacheConfigKeys {
	/** region null: "redis.serversForCache"; else "redis.serversForCache." + region. */
	public static String getSessionlessConfigKey(String region) {
		return region == null ? "redis.serversForCache" : "redis.serversForCache." + region;
	}
}
