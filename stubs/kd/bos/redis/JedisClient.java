// Stand-in for the platform redis client: hands each call on to a pooled Jedis connection; close returns it.
package kd.bos.redis;

import java.util.List;
import java.util.Map;

import redis.clients.jedis.Jedis;

public class JedisClient implements AutoCloseable {
	private final Jedis jedis;

	JedisClient(Jedis jedis) {
		this.jedis = jedis;
	}

	public byte[] get(byte[] key) {
		return jedis.get(key);
	}

	public String setex(byte[] key, long seconds, byte[] value) {
		return jedis.setex(key, seconds, value);
	}

	public long incrBy(byte[] key, long increment) {
		return jedis.incrBy(key, increment);
	}

	public long expire(byte[] key, long seconds) {
		return jedis.expire(key, seconds);
	}

	public long del(byte[] key) {
		return jedis.del(key);
	}

	public long del(String key) {
		return jedis.del(key);
	}

	public long hset(byte[] key, byte[] field, byte[] value) {
		return jedis.hset(key, field, value);
	}

	public String hmset(byte[] key, Map<byte[], byte[]> hash) {
		return jedis.hmset(key, hash);
	}

	public byte[] hget(byte[] key, byte[] field) {
		return jedis.hget(key, field);
	}

	public List<byte[]> hmget(byte[] key, byte[]... fields) {
		return jedis.hmget(key, fields);
	}

	public Map<byte[], byte[]> hgetAll(byte[] key) {
		return jedis.hgetAll(key);
	}

	public long hdel(byte[] key, byte[]... fields) {
		return jedis.hdel(key, fields);
	}

	public long lpush(String key, String... values) {
		return jedis.lpush(key, values);
	}

	public List<String> brpop(int timeout, String... keys) {
		return jedis.brpop(timeout, keys);
	}

	@Override
	public void close() {
		jedis.close();
	}
}
