package kd.mmc.mrp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.mq.support.QueueManager;
import kd.bos.orm.DataStore;
import kd.bos.redis.JedisClient;
import kd.bos.schedule.utils.RequestContextUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.exception.MRPManuStopException;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.MRPMQManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.runner.MRPCalcManager;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.table.res.AbstractResModelDataTable;

/**
 * The calc events and the run cache: an A environment on the seed
 * src/test/resources/calc/seed.json (the module's require, supply and BOM templates; require data sources of
 * two production orders, three entries, and one outsourcing order; one supply and one BOM data source) fetches
 * its data through the models' fetch events, resolved by the calc node in local mode, through the calc queue and
 * through the Redis calc queue, and restores the requirement and supply tables from the fetched rows.
 */
public class CalcEventJobsTest extends JobFixture {
	static final String SEED = "src/test/resources/calc/seed.json";
	static final String REQUIRED = "{9001=5, 9002=3, 9004=4, 9005=6}";
	static final String TIMEOUT_3S = "{\"entities\": {\"mrp_runconfig\": [{\"id\": 3, \"number\": \"MQ_TIMEOUT\", \"param\": \"3\"}]}}";
	static final String DISTRIBUTED = "{\"entities\": {\"mrp_runconfig\": [{\"id\": 1, \"number\": \"USE_DISTRIBUTION_MODE\", \"param\": \"true\"}]}}";

	/**
	 * The host's start on the seed, the extra seeds, then the initialised A environment of a copy of run log 1 under
	 * a fresh id and context id, registered as the runner of this node registers it.
	 */
	static IMRPEnvProvider env(String... extraSeeds) throws Exception {
		host(SEED, "start");
		for (String extra : extraSeeds) {
			DataStore.loadSeed(extra);
		}
		DynamicObject log = BusinessDataServiceHelper.loadSingle(1L, "mrp_caculate_log");
		log.set("id", DataStore.genId());
		log.set("mrpid", "calc-test-" + UUID.randomUUID());
		SaveServiceHelper.save(new DynamicObject[] { log });
		IMRPEnvProvider env = MRPIntegrateFactory.createMRPEnv(log);
		env.initRuntimeEnv();
		env.initWorkCalendars();
		MRPCalcManager.setContext(env);
		return env;
	}

	/** A step's log recorder, with its step log open on this thread (as AbstractMRPStep opens it). */
	static IMRPExecuteLogRecorder step(IMRPEnvProvider env) {
		IMRPExecuteLogRecorder lr = env.createLogRecorder();
		lr.createStepLog(1, "fetch");
		return lr;
	}

	/**
	 * The calc steps' restore of the table from the rows cached per material of its source keys (the keys of the
	 * material, the rows of each key), then material -> quantity of each table row.
	 */
	static Map<Object, Object> tableRows(IMRPEnvProvider env, boolean isRequire) {
		AbstractResModelDataTable table = isRequire ? env.requireDatas() : env.supplyDatas();
		MRPCacheManager cache = MRPCacheManager.getInst();
		for (String mid : table.getSrcDataKeys()) {
			String key = isRequire ? MRPRuntimeConsts.getMaterialKey4Require(env.getMRPContextId(), mid)
					: MRPRuntimeConsts.getMaterialKey4Supply(env.getMRPContextId(), mid);
			for (String dataKey : JSON.parseArray(cache.getData(env, key), String.class)) {
				String[] parts = MRPRuntimeConsts.splitDataKey(dataKey);
				env.restoreTableDatas(parts[0], parts[1], null,
						JSON.parseArray(cache.getSubData(env, isRequire ? "require-" : "supply-", dataKey), Object[].class), isRequire);
			}
		}
		Map<Object, Object> ret = new TreeMap<>();
		for (int i = 0; i < table.size(); i++) {
			ret.put(table.getValue("ENTRYENTITY.MATERIAL", i), table.getValue(isRequire ? "ENTRYENTITY.DEMANDQTY" : "ENTRYENTITY.QTY", i));
		}
		return ret;
	}

	static void assertSeededRows(IMRPEnvProvider env) {
		IMRPExecuteLogRecorder lr = step(env);
		assertEquals(4, env.createRequireDatas(lr));
		assertEquals(1, env.createSupplyDatas(lr));
		assertEquals(1, (int) env.createBOMDatas(lr).size());
		assertEquals(REQUIRED, tableRows(env, true).toString());
		assertEquals("{9001=2}", tableRows(env, false).toString());
		assertEquals(Arrays.asList(0), env.bomDatas().getCol("ENTRYENTITY.COMBOXMATERIEL").get(9003L));
	}

	@Test
	void localModeFetchesTheSeededRowsThroughTheCalcWorker() throws Exception {
		assertSeededRows(env());
	}

	@Test
	void distributionModeFetchesThroughTheCalcQueue() throws Exception {
		IMRPEnvProvider env = env(DISTRIBUTED);
		// As on another node: the calc worker rebuilds the environment from the run log of the context.
		MRPCalcManager.removeContext(env.getMRPContextId());
		assertSeededRows(env);
	}

	@Test
	void redisCalcEventsReachTheNodeConsumerWithTheirRequestContext() throws Exception {
		AtomicReference<String> seen = new AtomicReference<>();
		System.setProperty("mmc.mrp.redisConsumer.register", "true");
		IMRPEnvProvider env;
		try {
			env = env(DISTRIBUTED, "{\"entities\": {\"mrp_runconfig\": [{\"id\": 2, \"number\": \"MRP_CTRL_QUEUE_TYPE\", \"param\": \"BY_REDIS\"}]}}");
			env.replaceService(new MRPMQManager(env, null) {
				@Override
				public void onMessage(MRPEvent event) {
					seen.set(RequestContext.get().getAccountId() + "@" + Thread.currentThread().getName());
					super.onMessage(event);
				}
			});
		} finally {
			System.clearProperty("mmc.mrp.redisConsumer.register");
		}
		RequestContext own = RequestContext.get();
		RequestContextUtils.createRequestContext("t-calc", "a-calc", null);
		try {
			assertEquals(4, env.createRequireDatas(step(env)));
		} finally {
			RequestContext.set(own);
		}
		assertTrue(seen.get().startsWith("a-calc@mrp-redis-calc-event-consumer-"), seen.get());
		assertEquals(REQUIRED, tableRows(env, true).toString());
	}

	@Test
	void aManualStopEndsTheWaitForResponses() throws Exception {
		IMRPEnvProvider env = env(DISTRIBUTED);
		QueueManager.remove("");
		AtomicReference<Throwable> error = new AtomicReference<>();
		Thread publisher = new Thread(() -> {
			try {
				env.createRequireDatas(step(env));
			} catch (Throwable e) {
				error.set(e);
			}
		});
		try {
			publisher.start();
			while (publisher.isAlive() && publisher.getState() != Thread.State.TIMED_WAITING) {
				Thread.sleep(10);
			}
			env.getMQManager().markManuTerminated();
			publisher.join(5000);
		} finally {
			QueueManager.remove("");
		}
		assertFalse(publisher.isAlive());
		assertTrue(error.get() instanceof MRPManuStopException, String.valueOf(error.get()));
		assertTrue(env.isShutdown());
	}

	@Test
	void anUnansweredWaitEndsAfterTheConfiguredTimeout() throws Exception {
		IMRPEnvProvider env = env(DISTRIBUTED, TIMEOUT_3S);
		QueueManager.remove("");
		long start = System.currentTimeMillis();
		try {
			assertEquals("MRPMQManager-wait-timeout", assertThrows(RuntimeException.class, () -> env.createRequireDatas(step(env))).getMessage());
		} finally {
			QueueManager.remove("");
		}
		long took = System.currentTimeMillis() - start;
		assertTrue(took >= 3000 && took < 8000, took + " ms");
	}

	/** The calc node's reply to an event: answered, or failed with "node failed". */
	static MRPEvent reply(MRPEvent event, boolean ok) {
		MRPEvent reply = new MRPEvent();
		reply.setEventId(event.getEventId());
		reply.setParam(MultiThreadCacheKey.KEY_SERVICE_OK, ok);
		return reply.setParam(MultiThreadCacheKey.KEY_SERVICE_EXCEPTION_DETAIL, "node failed");
	}

	@Test
	void aFailureReachesEveryWaitingThreadAndALateReplyIsDropped() throws Exception {
		IMRPEnvProvider env = env(DISTRIBUTED, TIMEOUT_3S);
		IMRPEventManager mq = env.getMQManager();
		QueueManager.remove("");
		MRPEvent other = new MRPEvent();
		AtomicReference<Throwable> error = new AtomicReference<>();
		Thread waiter = new Thread(() -> {
			step(env);
			mq.publishCalcEvent(other);
			try {
				mq.wait4Response();
			} catch (Throwable e) {
				error.set(e);
			}
		});
		try {
			waiter.start();
			while (waiter.isAlive() && waiter.getState() != Thread.State.TIMED_WAITING) {
				Thread.sleep(10);
			}
			// this thread's answered wait ends while the other thread waits, then it publishes again
			step(env);
			MRPEvent own = new MRPEvent();
			mq.publishCalcEvent(own);
			mq.onMessage(reply(own, true));
			mq.wait4Response();
			mq.publishCalcEvent(new MRPEvent());
			mq.onMessage(reply(other, false));
			waiter.join(5000);
			assertTrue(error.get() instanceof KDBizException, "the other waiting thread was not interrupted: " + error.get());
			assertEquals("node failed", error.get().getMessage());
			assertEquals("node failed", assertThrows(KDBizException.class, mq::wait4Response).getMessage());
			mq.onMessage(reply(other, false));
		} finally {
			QueueManager.remove("");
		}
	}

	@Test
	void aFailedFetchThrowsItsErrorOnceAndLeavesThePublisherUninterrupted() throws Exception {
		// A second require data source whose field transfer is missing fails on the calc node.
		IMRPEnvProvider env = env("{\"entities\": {\"mrp_resource_dataconfig\": [{\"id\": 44, \"number\": \"DS-BAD\", \"cgnumber\": 21, \"billfieldtransfer\": 99}]}}",
				text(SEED, "\"resourceregister\": 41", "\"resourceregister\": 44"));
		IMRPExecuteLogRecorder lr = step(env);
		assertThrows(KDBizException.class, () -> env.createRequireDatas(lr));
		assertFalse(Thread.interrupted(), "the failure reply interrupted the publishing thread");
		assertNull(MRPCalcManager.getEventManager(env.getMQManager().getId()), "the failed wait kept its events");
		assertEquals(1, env.createSupplyDatas(lr), "the next fetch still sees the old failure");
		assertEquals("{9001=2}", tableRows(env, false).toString());
	}

	@Test
	void runCacheKeepsValuesPerContextInRedis() {
		runCacheRoundTrip();
		String ctxId = "calc-cache-" + UUID.randomUUID();
		MRPRedisStore store = MRPCacheManager.getDStore(ctxId);
		store.set("k", "v");
		store.mapSet("h", "f", 1);
		store.mapSet("h", "g", 2);
		store.mapRemove("h", "g");
		try (JedisClient jedis = store.getJedis()) {
			assertTrue(jedis.get(("mrpcalc-" + ctxId + "k").getBytes()) != null);
			store.close();
			assertNull(jedis.get(("mrpcalc-" + ctxId + "k").getBytes()));
			assertTrue(jedis.hgetAll(("mrpcalc-" + ctxId + "h").getBytes()).isEmpty(), "the hash with a removed field is left");
		}
	}

	@Test
	void runCacheKeepsValuesPerContextInProcessOnALightweightDeploy() {
		System.setProperty("lightweightdeploy", "true");
		try {
			runCacheRoundTrip();
		} finally {
			System.clearProperty("lightweightdeploy");
		}
	}

	/** put/get, hash, counter and split lists of two contexts through MRPCacheManager and MRPRedisStore. */
	static void runCacheRoundTrip() {
		CalEnv a = ctx(), b = ctx();
		MRPCacheManager cache = MRPCacheManager.getInst();
		cache.putData(a, "key", "A");
		cache.putData(b, "key", "B");
		assertEquals("A", cache.getData(a, "key"));
		assertEquals("B", cache.getData(b, "key"));
		assertNull(cache.getData(a, "missing"));

		cache.putSubData(a, "hash", "f1", "x");
		cache.putSubData(a, "hash", "f2", "y");
		assertEquals("y", cache.getSubData(a, "hash", "f2"));
		assertEquals("{f1=x, f2=y}", new TreeMap<>(cache.getSubDataMap(a, "hash")).toString());
		assertTrue(cache.getSubDataMap(b, "hash").isEmpty());
		MRPRedisStore store = MRPCacheManager.getDStore(a.getMRPContextId());
		assertEquals("{f1=x, g=null}", new TreeMap<>(store.mapMGet("hash", "f1", "g")).toString());
		store.mapRemove("hash", "f1");
		assertNull(cache.getSubData(a, "hash", "f1"));

		assertEquals(0, store.getInc("cnt"));
		assertEquals(3, store.inc("cnt", 3));
		assertEquals(5, store.inc("cnt", 2));
		assertEquals(5, store.getInc("cnt"));

		// Five plan orders in batches of two: three batches, read back in order, then cleared.
		List<Map<String, Object>> orders = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			Map<String, Object> po = new HashMap<>();
			po.put("billno", "PO-" + i);
			orders.add(po);
		}
		cache.setPlanOrders(a, "9001", orders, 2);
		List<Object> read = new ArrayList<>();
		for (Iterator<Map<String, Object>> it = cache.getPlanOrders(a, "9001"); it.hasNext();) {
			read.add(it.next().get("billno"));
		}
		assertEquals("[PO-0, PO-1, PO-2, PO-3, PO-4]", read.toString());
		assertFalse(cache.getPlanOrders(b, "9001").hasNext());
		cache.clearPlanOrders(a, "9001");
		assertFalse(cache.getPlanOrders(a, "9001").hasNext());

		Map<String, Integer> cols = new HashMap<>();
		cols.put("A", 0);
		cols.put("B", 1);
		cols.put("C", 2);
		cache.setBOMTableColIdx(a, cols, 2);
		assertEquals(cols, cache.getBOMTableColIdx(a));

		MRPCacheManager.getDStore(a.getMRPContextId()).close();
		MRPCacheManager.getDStore(b.getMRPContextId()).close();
	}

	/** A calc context that is only its id. */
	static CalEnv ctx() {
		String id = "calc-cache-" + UUID.randomUUID();
		return (CalEnv) java.lang.reflect.Proxy.newProxyInstance(CalEnv.class.getClassLoader(), new Class<?>[] { CalEnv.class },
				(p, m, args) -> "getMRPContextId".equals(m.getName()) ? id : null);
	}
}
