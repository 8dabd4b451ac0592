/*
 * Caches MRP calculation data for one context, either in Redis or, on lightweight deployments, in
 * a synchronized in-process HashMap. Values and hash fields are serialized with Hessian and
 * GZIP-compressed, and every Redis key and hash field name is prefixed with "mrpcalc-" plus ctxId.
 * Writes through set, inc, mapSet and mapMSet record their top-level key in keyToItem. A Timer
 * started in the constructor periodically renews the expiry of those keys, and close() stops it
 * and deletes the recorded keys once. Counters from inc are stored as plain Redis integers, so
 * they must be read with getInc.
 */
package kd.mmc.mrp.framework.cache;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class MRPRedisStore {
    private Log log = LogFactory.getLog(MRPRedisStore.class);
    /**
     * 轻量部署时使用的内存实现
     */
    private HashMap<String, Object> fake = new HashMap<>();
    private final int msetSplitMinSize = 1048576;//超过1m,才分批mset
    /**
     * Expiry in seconds passed to every remote setex/expire and reapplied by the timer; it is
     * static, so all stores share it.
     */
    private static int timeout = 7200;;//默认2小时
    /**
     * Guards clear() so the recorded Redis keys are deleted at most once per store.
     */
    private final AtomicBoolean cleared = new AtomicBoolean();
    /**
     * Top-level keys written remotely; the timer renews their expiry and clear() deletes them, so
     * a key missing here is neither renewed nor removed on close.
     */
    private ConcurrentHashMap<String, Item> keyToItem = new ConcurrentHashMap<>();
    private static final byte[] empty_bs = new byte[0];
    private final String region;
    protected final String keyPrefix;
    private String ctxId;

    private Timer autoExtendCacheTimer = null;
    /**
     * Evaluated once at class load as 7200/2 = 3600; Timer treats this number as milliseconds.
     */
    private static int autoExtendCacheLoopPeriod = timeout/2;

    public MRPRedisStore(String region, String ctxId) {
        this.region = region;
        this.ctxId = ctxId;
        keyPrefix = "mrpcalc-" + ctxId;
        // new Timer() runs a non-daemon thread per store that keeps running until close() cancels
        // it.
        autoExtendCacheTimer = new Timer();
        // The first run and the period both use 3600, so keyToItem is re-expired every 3600 ms.
        autoExtendCacheTimer.scheduleAtFixedRate(autoExtendCacheTask, timeout/2, autoExtendCacheLoopPeriod);
    }

    /**
     * Example: with ctxId "42" the key "a" becomes the bytes of "mrpcalc-42a"; hash field names
     * are encoded the same way.
     */
    protected final byte[] encodeKey(String key) {
        return toBytes(keyPrefix + key);
    }

    /**
     * Reverses encodeKey by dropping as many characters as the prefix has; it is used on hash
     * field names returned by hgetAll.
     */
    protected final String decodeKey(byte[] bs) {
        return new String(bs).substring(keyPrefix.length());
    }

    /**
     * Uses the platform default charset, matching new String(bs) in decodeKey and getInc.
     */
    protected final byte[] toBytes(String key) {
        return key.getBytes();
    }

    /**
     * The client is closed by each caller's try-with-resources block.
     */
    public final JedisClient getJedis() {
        getUrl();
        return RedisFactory.getJedisClient(getUrl());
    }

    /**
     * Looks up the system property for this region's sessionless config key, falling back to the
     * key built for a null region; the result may still be null.
     */
    private String getUrl() {
        String configKey = CacheConfigKeys.getSessionlessConfigKey(region);
        String url = System.getProperty(configKey);
        if (url == null) {
            configKey = CacheConfigKeys.getSessionlessConfigKey(null);
            url = System.getProperty(configKey);
        }
        return url;
    }
    /**
     * Null is written as an empty array, which decode turns back into null, so storing null
     * round-trips as null.
     */
    public static final byte[] encode(Object object) {
        if (object == null) {
            return empty_bs;
        }
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(1024); // 1K
            GZIPOutputStream gos = new GZIPOutputStream(bos)) {
            Hessian2Output output = new Hessian2Output(gos);
            output.writeObject(object);
            output.getBytesOutputStream().flush();
            output.close();
            // GZIP data stays in the deflater until finish() writes it and the trailer; reading
            // bos earlier would give a truncated stream.
            gos.finish();
            return bos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Any failure, including bytes that are not GZIP such as inc counters, is rethrown as
     * RuntimeException.
     */
    public static final Object decode(byte[] bs) {
        if (bs == null || bs.length == 0) {
            return null;
        }
        try (InputStream is = new ByteArrayInputStream(bs);
            GZIPInputStream gis = new GZIPInputStream(is)) {
            Hessian2Input input = new Hessian2Input(gis);
            Object ret = input.readObject();
            input.close();
            return ret;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Returns the decoded value, or null when the key is absent or holds an empty value; the cast
     * to T is unchecked.
     */
    public <T> T get(String key) {
        if(Instance.isLightWeightDeploy()) {
            synchronized (fake) {
                return (T) fake.get(key);
            }
        }
        try (JedisClient jedis = getJedis();
                TraceSpan ts = Tracer.create("MRPRedisStore.get", "get")) {
            byte[] bs = jedis.get(encodeKey(key));
            T ret = (T) decode(bs);
            if (ret instanceof String) {
                String s = (String) ret;
                if (s.length() > 1000) {
                    s = s.substring(0, 1000) + "(len=" + s.length() + ")";
                }
            }
            return ret;
        }
    }

    private void removeItem(String key) {
        keyToItem.remove(key);
    }

    /**
     * Keeps an existing Item, so its timestamp stays at the first write; putIfAbsent avoids
     * replacing an Item another thread added between get and put.
     */
    private void updateItem(String key) {
        Item item = keyToItem.get(key);
        if (item == null) {
            item = new Item(key);
            keyToItem.putIfAbsent(key, item);
        }
    }

    /**
     * The value expires after timeout seconds unless the timer renews it.
     */
    public <T> void set(String key, T value) {
        if(Instance.isLightWeightDeploy()) {
            synchronized (fake) {
                fake.put(key, value);
            }
            return;
        }
        try (JedisClient jedis = getJedis();
                TraceSpan ts = Tracer.create("MRPRedisStore.set", "set")) {
            jedis.setex(encodeKey(key), timeout, encode(value));
            updateItem(key);
        }
    }

    /**
     * In memory a missing key starts at inc; an existing non-Long value makes the cast throw
     * ClassCastException.
     */
    public long inc(String key, long inc) {
        if (Instance.isLightWeightDeploy()) {
            synchronized (fake) {
                Long src = (Long) fake.get(key);
                if (src == null) {
                    fake.put(key, inc);
                } else {
                    fake.put(key, src + inc);
                }
            }
            return (Long) fake.get(key);
        }
        try (JedisClient jedis = getJedis();
                TraceSpan ts = Tracer.create("MRPRedisStore", "inc")) {
            byte[] bs = encodeKey(key);
            // Redis INCRBY keeps the counter as decimal text and treats a missing key as 0, so
            // inc(k, 5) on a new key returns 5.
            long c = jedis.incrBy(bs, inc);
            // INCRBY does not set a TTL, so the expiry is applied separately after each increment.
            jedis.expire(bs, timeout);
            updateItem(key);
            return c;
        }
    }

    /**
     * Returns 0 when the counter is missing; a key written by set holds compressed bytes and would
     * fail Long.parseLong.
     */
    public long getInc(String key) {
        if (Instance.isLightWeightDeploy()) {
            Long inc = (Long) fake.get(key);
            if (inc == null) {
                inc = 0L;
            }
            return inc;
        }
        try (JedisClient jedis = getJedis();
                TraceSpan ts = Tracer.create("MRPRedisStore", "getInc")) {
            byte[] bs = jedis.get(encodeKey(key));
            if (bs == null || bs.length == 0) {
                return 0;
            }
            return Long.parseLong(new String(bs));
        }
    }

    /**
     * Also drops the key from keyToItem so the timer and clear() no longer touch it.
     */
    public void remove(String key) {
        if(Instance.isLightWeightDeploy()) {
            synchronized (fake) {
                fake.remove(key);
            }
            return;
        }
        try (JedisClient jedis = getJedis();
                TraceSpan ts = Tracer.create("MRPRedisStore.remove", "remove")) {
            jedis.del(encodeKey(key));
            removeItem(key);
            // Logs the caller's stack trace with every removal so the code path that deleted a key
            // can be found in the log.
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            new Exception().printStackTrace(printWriter);
            log.info("remove key:" + key+", "+stringWriter.toString());
        }
    }

    /**
     * The expiry applies to the whole hash and is reset by each field write; in memory the
     * per-type map is created on first use.
     */
    public <T> void mapSet(String type, String field, T value) {
        if(Instance.isLightWeightDeploy()) {
            synchronized (fake) {
                @SuppressWarnings("unchecked")
                Map<String, Object> sub = (Map<String, Object>) fake.get(type);
                if (sub == null) {
                    sub = new HashMap<>();
                    fake.put(type, sub);
                }
                sub.put(field, value);
            }
            return;
        }
        try (JedisClient jedis = getJedis();
                TraceSpan ts = Tracer.create("MRPRedisStore.mapSet", "mapSet")) {
            byte[] bs = encodeKey(type);
            jedis.hset(bs, encodeKey(field), encode(value));
            jedis.expire(bs, timeout);
            updateItem(type);
        }
    }

    /**
     * In memory, an absent type stores the caller's map object itself, so later changes to either
     * map show in the other.
     */
    public <T> void mapMSet(String type, Map<String, T> valueMap) {
        if (Instance.isLightWeightDeploy()) {
            synchronized (fake) {
                @SuppressWarnings("unchecked")
                Map<String, T> sub = (Map<String, T>) fake.get(type);
                if (sub == null) {
                    fake.put(type, valueMap);
                } else {
                    sub.putAll(valueMap);
                }
            }
            return;
        }
        try (JedisClient jedis = getJedis();
                TraceSpan ts = Tracer.create("MRPRedisStore.mapMSet", "mapMSet")) {
            byte[] bs = encodeKey(type);
            Map<byte[], byte[]> map = new HashMap<>(256);
            int size = 0;
            // Sends fields in HMSET batches of roughly msetSplitMinSize bytes; with 300 KB entries
            // the running size reaches 1200 KB after the fourth entry, so four are sent and the
            // count restarts.
            for (Iterator<Map.Entry<String, T>> iter = valueMap.entrySet().iterator(); iter.hasNext();) {
                Map.Entry<String, T> entry = iter.next();
                byte[] key = encodeKey(entry.getKey());
                byte[] value = encode(entry.getValue());
                map.put(key, value);
                size += key.length + value.length;
                if (size >= msetSplitMinSize) {
                    jedis.hmset(bs, map);//按字节阈值分批写入
                    map.clear();
                    size = 0;
                }
            }
            // Also sends a batch when the total never reached the threshold.
            if (!map.isEmpty()) {//剩下一批
                jedis.hmset(bs, map);
            }
            // Expiry is set once after all batches, covering the whole hash.
            jedis.expire(bs, timeout);
            updateItem(type);
        }

    }

    /**
     * Returns null when the type or field is absent, in memory and in Redis alike.
     */
    public <T> T mapGet(String type, String field) {
        if (Instance.isLightWeightDeploy()) {
            synchronized (fake) {
                @SuppressWarnings("unchecked")
                Map<?, T> vals = (Map<?, T>) fake.get(type);
                if (vals == null) {
                    return null;
                }
                return vals.get(field);
            }
        }
        try (JedisClient jedis = getJedis();
                TraceSpan ts = Tracer.create("MRPRedisStore.mapGet", "mapGet")) {
            byte[] bs = jedis.hget(encodeKey(type), encodeKey(field));
            return (T) decode(bs);
        }
    }
    /**
     * In memory an absent type yields an empty map, while Redis yields every requested field
     * mapped to null when absent.
     */
    public <T> Map<String, T> mapMGet(String type, String... fields) {
        if (Instance.isLightWeightDeploy()) {
            Map<String, T> ret = new HashMap<>(fields.length);
            synchronized (fake) {
                @SuppressWarnings("unchecked")
                Map<?, T> vals = (Map<?, T>) fake.get(type);
                if (vals != null) {
                    for (String f : fields) {
                        ret.put(f, vals.get(f));
                    }
                }
            }
            return ret;
        }
        try (JedisClient jedis = getJedis();
                TraceSpan ts = Tracer.create("MRPRedisStore.mapMGet", "mapMGet")) {
            Map<String, T> ret = new HashMap<>(fields.length);
            List<byte[]> bfields = new ArrayList<>(fields.length);
            for(String field:fields) {
                bfields.add(encodeKey(field));
            }
            // HMGET returns values in the order of the requested fields, so the index i pairs each
            // value with its field.
            List<byte[]> values = jedis.hmget(encodeKey(type), bfields.toArray(new byte[bfields.size()][]));
            int i = 0;
            for (String field : fields) {
                ret.put(field, (T) decode(values.get(i++)));
            }
            return ret;
        }
    }

    /**
     * In memory the result is a fresh mutable copy; in Redis an empty hash gives an immutable
     * empty map.
     */
    public <T> Map<String, T> mapGetAll(String type) {
        if (Instance.isLightWeightDeploy()) {
            Map<String, T> ret = new HashMap<>(32);
            synchronized (fake) {
                @SuppressWarnings("unchecked")
                Map<String, T> vals = (Map<String, T>) fake.get(type);
                if (vals != null) {
                    ret.putAll(vals);
                }
            }
            return ret;
        }
        try (JedisClient jedis = getJedis();
                TraceSpan ts = Tracer.create("MRPRedisStore.mapGetAll", "mapGetAll");) {
            Map<byte[], byte[]> raw = jedis.hgetAll(encodeKey(type));
            if (raw.isEmpty()) {
                return Collections.emptyMap();
            }
            Map<String, T> ret = new HashMap<>(raw.size());
            for(Map.Entry<byte[], byte[]> entry:raw.entrySet()) {
                // Strips the context prefix so callers get back the field names they passed in.
                String key = decodeKey(entry.getKey());
                T value = (T) decode(entry.getValue());
                ret.put(key, value);
            }
            return ret;
        }
    }

    /**
     * Does not change keyToItem or the expiry; the type stays tracked even if its hash becomes
     * empty.
     */
    public void mapRemove(String type, String field) {
        if(Instance.isLightWeightDeploy()) {
            synchronized (fake) {
                @SuppressWarnings("unchecked")
                Map<String, ?> vals = (Map<String, ?>) fake.get(type);
                if (vals != null) {
                    vals.remove(field);
                }
            }
            return;
        }
        try (JedisClient jedis = getJedis();
                TraceSpan ts = Tracer.create("MRPRedisStore.mapRemove", "mapRemove")) {
            jedis.hdel(encodeKey(type), encodeKey(field));
        }
    }

    private AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * compareAndSet makes repeated or concurrent calls cancel the timer and clear only once; a
     * failure while cancelling is ignored so clear() still runs.
     */
    public void close() {
        if (closed.compareAndSet(false, true)) {
            try {
                autoExtendCacheTimer.cancel();
            }catch(Throwable e) {
            }
            clear();
        }
    }

    /**
     * In memory everything is dropped; in Redis only keys recorded in keyToItem are deleted.
     */
    private void clear() {
        if (Instance.isLightWeightDeploy()) {
            synchronized (fake) {
                fake.clear();
            }
            return;
        }
        if (cleared.compareAndSet(false, true)) {
            try (JedisClient jc = getJedis();
                    TraceSpan ts = Tracer.create("MRPRedisStore", "clearOnce")) {
                // Copies the keys before emptying the map so deletion works on a fixed list while
                // other threads may still add entries.
                List<String> keys = new ArrayList<>(keyToItem.keySet());
                keyToItem.clear();
                for (String key : keys) {
                    jc.del(encodeKey(key));
                }
                log.info("MRPCalc" + ctxId + " redis store clear " + keys.size() + " keys, keys:"+Arrays.toString(keys.toArray()));
            }
        }
    }

    /**
     * Tracks one written key and the time it was first recorded; compareTo orders by that time.
     */
    private static class Item implements Comparable<Item> {
        String key;
        long timestamp;

        Item(String key) {
            this.key = key;
            this.timestamp = System.currentTimeMillis();
        }

        @Override
        public int compareTo(Item o) {
            return (int) (timestamp - o.timestamp);
        }
    }


    /**
     * Runs on the Timer thread created in the constructor.
     */
    private TimerTask autoExtendCacheTask = new TimerTask() {
        @Override
        public void run() {
            extendCacheTask();
        }
    };
    /**
     * Snapshots keyToItem so keys added during the loop wait for the next run.
     */
    private void extendCacheTask() {
        ArrayList<Item> list= new ArrayList<MRPRedisStore.Item>();
        list.addAll(keyToItem.values());
        if(Instance.isLightWeightDeploy()) {
            return;
        }
        try (JedisClient jedis = getJedis();) {
            for(Item item: list) {
                // Stops early once close() has begun, so renewal does not keep going while keys
                // are being deleted.
                if(closed.get() == true) {
                    break;
                }
                // Each key's failure is swallowed so one bad key does not stop the rest; an
                // exception escaping run() would also end the Timer thread.
                try {
                    byte[] bs = encodeKey(item.key);
                    jedis.expire(bs, timeout);
                }catch(Throwable e) {
                    // never throw exception
                }
            }
        }
    }

}
