/*
 * Runs the example host with start, service and upgrade commands on examples/seed.json and checks
 * what each leaves in the store: the map of queue names the start returns, the typed value the
 * config provider loads, the mutexes and manual-stop flags after stopCalc, and the program fields
 * the calc log upgrade fills. Each test begins on the store emptied by the fixture, and a test
 * that needs one config row changed starts the host on a temporary copy made by seedWithDaySpan.
 */
package kd.mmc.mrp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.integrate.KDCloudSysConfigProvider;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.utils.MRPCalcStateManager;

/** The start, a stop service and an upgrade service, run through the example host on the README's seed file. */
public class HostJobsTest extends JobFixture {
	static final String SEED = "examples/seed.json";
	/**
	 * Each key of the map that the start returns is this prefix followed by a run's context id.
	 */
	static final String QUEUE = "mmc:kd.mmc.mrp.calcnode.mrp_queue.node1.";

	/** The seed with its MQ_CLEAR_DAY_SPAN row set to the given text. */
	static String seedWithDaySpan(String span) throws Exception {
		// The fixture asserts that the old text is present and String.replace rewrites every
		// occurrence, so this text must appear in the seed only on the row to be changed.
		return seedWith(SEED, "\"param\": \"10\"", "\"param\": \"" + span + "\"");
	}

	@Test
	void appStartDeletesTheQueuesOfEndedAndStaleRuns() throws Exception {
		// With the seed's own span, the run that ended yesterday and the one running for five days
		// map to false, while the run that ended twenty days ago and the one started today map to
		// true.
		Map<?, ?> queues = (Map<?, ?>) host(SEED, "start");
		assertFalse((Boolean) queues.get(QUEUE + "ctx-1001"), "finished yesterday");
		assertFalse((Boolean) queues.get(QUEUE + "ctx-1002"), "running for 5 days");
		assertTrue((Boolean) queues.get(QUEUE + "ctx-1003"), "finished 20 days ago, out of the window");
		assertTrue((Boolean) queues.get(QUEUE + "ctx-1004"), "running since today");

		// a day span of two leaves no stale window
		DataStore.reset();
		// With a span of two, ctx-1001 stays false but ctx-1002, running for five days, flips to
		// true.
		queues = (Map<?, ?>) host(seedWithDaySpan("2"), "start");
		assertFalse((Boolean) queues.get(QUEUE + "ctx-1001"));
		assertTrue((Boolean) queues.get(QUEUE + "ctx-1002"));
	}

	@Test
	void configValuesAreTyped() throws Exception {
		// The host start loads the rewritten seed, so the fresh provider below reads the span text
		// "3" from the store.
		host(seedWithDaySpan("3"), "start");
		KDCloudSysConfigProvider loader = new KDCloudSysConfigProvider();
		loader.load();
		// The expected value is an Integer, so the assertion fails if the provider hands back the
		// text "3" instead of a number.
		assertEquals(Integer.valueOf(3), loader.<Integer>getCfgValue(EnvCfgItem.MQ_CLEAR_DAY_SPAN));
	}

	@Test
	void stopCalcReleasesTheMutexAndFlagsRunningLogs() throws Exception {
		// The first require takes the edit lock on program 101, and the second fails, which proves
		// the lock is held before the stop.
		assertTrue(MutexFactory.createDataMutex().require("101", null, "mrp_planprogram", "edit", true));
		assertFalse(MutexFactory.createDataMutex().require("101", null, "mrp_planprogram", "edit", true));
		// Service arguments are given as JSON text, so the program id is a quoted string.
		host(SEED, "service", "mmc", "mrp", "IMRPStopCalcService", "stopCalc", "\"101\"");
		// The require succeeds only because stopCalc released the lock on 101.
		assertTrue(MutexFactory.createDataMutex().require("101", null, "mrp_planprogram", "edit", true));
		// Runs ctx-1002 and ctx-1004, the ones still running in the seed, are flagged, while the
		// finished ctx-1001 is not.
		assertTrue(new MRPCalcStateManager("ctx-1002", null).isManuTerminated());
		assertTrue(new MRPCalcStateManager("ctx-1004", null).isManuTerminated());
		assertFalse(new MRPCalcStateManager("ctx-1001", null).isManuTerminated());

		MutexFactory.createDataMutex().require("102", null, "mrp_pls_scheme", "edit", true);
		// Called with a blank program id and the mrp_pls_scheme entity, the service leaves the
		// lock on 102 held, so the require below fails.
		host(SEED, "service", "mmc", "mrp", "IMRPStopCalcService", "stopCalc", "\" \"", "\"mrp_pls_scheme\"");
		assertFalse(MutexFactory.createDataMutex().require("102", null, "mrp_pls_scheme", "edit", true));
	}

	@Test
	void calcLogUpgradeFillsTheProgramOfRunTypeALogs() throws Exception {
		// fastjson turns the upgrade's result object into a map so that its success flag can be
		// read.
		Map<?, ?> result = (Map<?, ?>) com.alibaba.fastjson.JSON.toJSON(host(SEED, "upgrade", "CalcLogUpgradeService"));
		assertEquals(Boolean.TRUE, result.get("success"));
		DynamicObject log = BusinessDataServiceHelper.loadSingle(1003L, "mrp_caculate_log");
		assertEquals("PP-002", log.getString("programnumber"));
		assertEquals("Spare parts plan", log.getString("programname"));
		// Log 1005 keeps an empty program number, and log 1006, of run type B, is skipped.
		assertEquals("", BusinessDataServiceHelper.loadSingle(1005L, "mrp_caculate_log").getString("programnumber"));
		assertEquals("", BusinessDataServiceHelper.loadSingle(1006L, "mrp_caculate_log").getString("programnumber"), "run type B");
		// Log 1007 reads PP-OLD after the upgrade.
		assertEquals("PP-OLD", BusinessDataServiceHelper.loadSingle(1007L, "mrp_caculate_log").getString("programnumber"));
	}
}
