// Stand-in for the platform redis factory: Jedis clients from one pool per "host:port" (default 127.0.0.1:6379).
package kd.bos.redis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisPool;

public class RedisFactory {
	private static final Map<String, JedisPool> POOLS = new ConcurrentHashMap<>();

	public static JedisClient getJedisClient(String url) {
		String key = url == null || url.isEmpty() ? "127.0.0.1:6379" : url;
		JedisPool pool = POOLS.computeIfAbsent(key, k -> {
			HostAndPort hp = HostAndPort.from(k);
			return new JedisPool(hp.getHost(), hp.getPort());
		});
		return new JedisClient(pool.getResource());
	}
}
