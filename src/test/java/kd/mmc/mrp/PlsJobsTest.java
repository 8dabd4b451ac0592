/*
 * Runs PLS and resource-planning code on seeded stores. It covers PLS stop through a hosted
 * service, work-centre day times, the environment class chosen for each run type and its runtime
 * setup, the run-log recorder, PLS scheme models and their refusals, and resource plans saved as
 * equipment, tool or assessment bills. Most tests seed a JSON file, sometimes with one text
 * swapped for another to make a bad case, then load a run log with env(logId). PLS environments
 * are set up in call order: initRuntimeEnv, getOrderModelData, initSchemeModel, then
 * initWorkCalendars. reset clears the store, calc states and the scheme lock, and tests call it
 * again between cases.
 */
package kd.mmc.mrp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.exception.PLSWarnException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.integrate.PLSEnv;
import kd.mmc.mrp.integrate.RESEnv;
import kd.mmc.mrp.integrate.entity.ResourcePlanScheme;
import kd.mmc.mrp.integrate.entity.ResourecPlanModel;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.table.res.AbstractResModelDataTable;
import kd.mmc.mrp.pls.model.OrderMaterialMananger;
import kd.mmc.mrp.pls.model.WorkCalendarManager;
import kd.mmc.mrp.pls.model.WorkCenter;
import kd.mmc.mrp.pls.model.WorkCenterManager;
import kd.mmc.mrp.res.RESErrorMessageUtil;
import kd.mmc.mrp.utils.MRPCalcStateManager;

/** PLS and resource planning: calc environments, PLS env, day times, PLS stop, resource plans. */
public class PlsJobsTest extends JobFixture {
	/**
	 * Seed for scheme 100 and run logs 701 to 703; it also serves as the host configuration for
	 * the service calls.
	 */
	static final String PLS = "examples/pls.json";
	static final String CALC = "src/test/resources/pls/calcenv.json";
	static final String RES = "src/test/resources/pls/res.json";

	@Override
	@BeforeEach
	void reset() throws Exception {
		Thread.sleep(150); // lets the run-log recorders of the test before save (50 ms after the last step) into its own store
		DataStore.reset();
		// Blanks the calc-state cache entries of the three PLS contexts that the stop test checks.
		for (String ctx : new String[] { "ctx-pls-701", "ctx-pls-702", "ctx-pls-703" }) {
			CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().put("mrpcalc-state-" + ctx, "");
		}
		// Frees the scheme-100 edit lock, because the stop test needs its first require to
		// succeed.
		MutexFactory.createDataMutex().release("100", "mrp_pls_scheme", "edit");
	}

	/**
	 * Unchecked cast to whatever environment type the caller assigns to; a mismatched target
	 * throws ClassCastException at the call site.
	 */
	static <T extends IMRPEnvProvider> T env(long logId) {
		return (T) MRPIntegrateFactory.createMRPEnv(BusinessDataServiceHelper.loadSingle(logId, "mrp_caculate_log"));
	}

	// ---- PLS stop ----

	@Test
	void plsStopCalcReleasesTheSchemeMutexAndFlagsItsRunningLogs() throws Exception {
		// The first require takes the lock and the second fails because it is held. stopCalc for
		// scheme "100" releases it, so the third require succeeds.
		assertTrue(MutexFactory.createDataMutex().require("100", null, "mrp_pls_scheme", "edit", true));
		assertFalse(MutexFactory.createDataMutex().require("100", null, "mrp_pls_scheme", "edit", true));
		host(PLS, "service", "mmc", "mrp", "IPLSStopCalcService", "stopCalc", "\"100\"");
		assertTrue(MutexFactory.createDataMutex().require("100", null, "mrp_pls_scheme", "edit", true));
		assertTrue(new MRPCalcStateManager("ctx-pls-701", null).isManuTerminated(), "running log of the scheme");
		assertFalse(new MRPCalcStateManager("ctx-pls-702", null).isManuTerminated(), "finished log");
		assertFalse(new MRPCalcStateManager("ctx-pls-703", null).isManuTerminated(), "other scheme");

		// a blank id is ignored, a non-numeric one rejected
		reset();
		// With the lock held, stopCalc with a blank id leaves it held, so the next require fails.
		MutexFactory.createDataMutex().require("100", null, "mrp_pls_scheme", "edit", true);
		host(PLS, "service", "mmc", "mrp", "IPLSStopCalcService", "stopCalc", "\" \"");
		assertFalse(MutexFactory.createDataMutex().require("100", null, "mrp_pls_scheme", "edit", true));
		// "S1" does not parse as a number; the host call throws with NumberFormatException as its
		// cause.
		Exception e = assertThrows(Exception.class, () -> host(PLS, "service", "mmc", "mrp", "IPLSStopCalcService", "stopCalc", "\"S1\""));
		assertTrue(e.getCause() instanceof NumberFormatException, String.valueOf(e.getCause()));
	}

	// ---- day times ----

	@Test
	void workCenterDayTimesComeFromTheShiftsLessDowntime() throws Exception {
		Map<?, ?> times = (Map<?, ?>) host(PLS, "service", "mmc", "mrp", "CurrentDayTimeService", "getWorkCenterDateTimes",
				"[11,12]", "[\"2026-12-14 09:30\",\"2026-12-15\"]");
		// 8-12 and 13-17 less the downtime 10-14 (overlapping 11-12:30 counted once); 12-15 is a rest day
		assertEquals("{2026-12-14=5.00, 2026-12-15=0.00}", times.get(11L).toString());
		// no calendar: every day counts; the cross-day shift 22-06 gives 8 hours
		assertEquals("{2026-12-14=8.00, 2026-12-15=8.00}", times.get(12L).toString());

		// the first audited scheme and only calendar work days count
		reset();
		// Scheme 100 is switched from status C to B before the service is called directly.
		seed(PLS, "\"id\": 100, \"number\": \"S1\", \"status\": \"C\"", "\"id\": 100, \"number\": \"S1\", \"status\": \"B\"");
		Map<Long, Map<String, BigDecimal>> audited = new kd.mmc.mrp.mservice.plstime.CurrentDayTimeServiceImpl()
				.getWorkCenterDateTimes(Arrays.asList(11L, 13L), Arrays.asList(at("2026-12-16"), at("2026-12-20")));
		// scheme 100 is not audited: scheme 200's shift 0-1h; 12-20 is not in the calendar
		assertEquals("{2026-12-16=1.00, 2026-12-20=0.00}", audited.get(11L).toString());
		assertEquals("{2026-12-16=0.00, 2026-12-20=0.00}", audited.get(13L).toString(), "unknown work centre");
		// An empty date list gives an empty map.
		assertTrue(new kd.mmc.mrp.mservice.plstime.CurrentDayTimeServiceImpl()
				.getWorkCenterDateTimes(Arrays.asList(11L), Arrays.asList()).isEmpty());
	}

	// ---- calc environments ----

	@Test
	void calcEnvironmentPerRunTypeAndTheMrpEnvironmentLoadsItsPlan() throws Exception {
		seed(CALC);
		DynamicObject log = BusinessDataServiceHelper.loadSingle(801L, "mrp_caculate_log");
		// Run type to environment class; X, not otherwise listed, gives KDCloudMRPEnv like A.
		String[][] types = { { "A", "KDCloudMRPEnv" }, { "B", "KDCloudCPSEnv" }, { "H", "RESEnv" }, { "I", "RESEnv" },
				{ "P", "PLSEnv" }, { "X", "KDCloudMRPEnv" } };
		for (String[] t : types) {
			log.set("runtype", t[0]);
			assertEquals(t[1], MRPIntegrateFactory.createMRPEnv(log).getClass().getSimpleName(), t[0]);
		}
		// Loaded afresh from the store, so the runtype changes made to the in-memory log above
		// play no part.
		KDCloudMRPEnv env = env(801L);
		assertEquals("ctx-pls-801", env.getMRPContextId());
		// a log without an mrpid gets one, in the store too
		log.set("mrpid", "");
		log.set("runtype", "H");
		RESEnv res = (RESEnv) MRPIntegrateFactory.createMRPEnv(log);
		assertEquals(res.getMRPContextId(), BusinessDataServiceHelper.loadSingle(801L, "mrp_caculate_log").getString("mrpid"));
		// 4 + 8 require and 8 supply model fields + 1 r2s mapping + 1 enabled require + 1 enabled supply + 1 org
		assertEquals(24, env.initRuntimeEnv());
		assertEquals(Integer.valueOf(3), env.<Integer>getCfgValue(EnvCfgItem.MRP_THREAD_COUNT));
		assertEquals(2, env.getPlanOutLook());
		// Supply priorities, outlook and the first r2s target all come from the seeded plan once
		// initRuntimeEnv has run.
		assertArrayEquals(new int[] { 1 }, env.getSupplyPrioritys());
		assertEquals("TREEENTRYENTITY.MATERIAL", env.r2s().get(0).getTo());
		assertEquals(1, env.initWorkCalendars());
		// Calendar of org "1"; the end date counts two workdays on from the require start date.
		OrgBasedCalendarModel calendar = env.dateManager().get("1", null);
		assertEquals(at("2026-12-14"), calendar.getRequireStartDate());
		assertEquals(at("2026-12-17"), calendar.getEndDate(), "2 work days on: the half day 12-15 and 12-17");
	}

	@Test
	void mrpEnvironmentRefusesAPlanThatIsUnapprovedOrNotMrp() throws Exception {
		// Plan ismrp set to false: the failure is a KDBizException but not an MRPBizException.
		seed(CALC, "\"status\": \"C\", \"ismrp\": true", "\"status\": \"C\", \"ismrp\": false");
		KDBizException e = assertThrows(KDBizException.class, () -> env(801L).initRuntimeEnv());
		assertFalse(e instanceof MRPBizException, "inventory-level check comes first");
		DataStore.reset();
		// Plan status C changed to B: refused with MRPBizException.
		seed(CALC, "\"status\": \"C\", \"ismrp\": true", "\"status\": \"B\", \"ismrp\": true");
		assertThrows(MRPBizException.class, () -> env(801L).initRuntimeEnv());
		DataStore.reset();
		// Plan SUP made unaudited: the MRPBizException names SUP.
		seed(CALC, "\"number\": \"SUP\", \"status\": \"C\"", "\"number\": \"SUP\", \"status\": \"A\"");
		e = assertThrows(MRPBizException.class, () -> env(801L).initRuntimeEnv());
		assertTrue(e.getMessage().contains("SUP"), e.getMessage());
	}

	@Test
	void logRecorderWritesRunLogAndStepRows() throws Exception {
		seed(CALC);
		KDCloudMRPEnv env = env(801L);
		IMRPExecuteLogRecorder lr = env.createLogRecorder();
		lr.createStepLog(1, "init");
		// A 300-character detail message is stored cut to 250 characters.
		lr.updateStepLog("entrydetailmsg", String.join("", java.util.Collections.nCopies(30, "0123456789")));
		lr.createSubStepLog(1, "sub", lr.getLogIdx());
		lr.updateSubStepLog(0, "entryresult", "done");
		// Sub-step 0 gets "done"; index 5 is not a sub-step, and its value ends up on the step row
		// instead.
		lr.updateSubStepLog(5, "entryresult", "step");
		lr.updateRunLog("calculatestatus", "A");
		lr.saveStepLog(true);
		// After saveStepLog the step is cleared, so this update does not reach the saved rows.
		lr.updateStepLog("entryresult", "ignored after the step is cleared");
		DynamicObjectCollection rows = null;
		// Rows are written in the background, so this polls up to 100 times, 20 ms apart, until
		// both rows appear.
		for (int i = 0; i < 100 && (rows == null || rows.size() < 2); i++) {
			Thread.sleep(20);
			rows = BusinessDataServiceHelper.loadSingle(801L, "mrp_caculate_log").getDynamicObjectCollection("entryentity");
		}
		assertEquals(2, rows.size());
		assertEquals("1", rows.get(0).getString("entrystepseq"));
		assertEquals(250, rows.get(0).getString("entrydetailmsg").length());
		assertEquals("step", rows.get(0).getString("entryresult"));
		assertEquals("1-1", rows.get(1).getString("entrystepseq"));
		assertEquals("done", rows.get(1).getString("entryresult"));
		assertEquals("A", BusinessDataServiceHelper.loadSingle(801L, "mrp_caculate_log").getString("calculatestatus"));
	}

	// ---- PLS env ----

	@Test
	void plsEnvironmentBuildsItsSchemeModel() throws Exception {
		seed(PLS);
		PLSEnv env = env(701L);
		// initRuntimeEnv returns 0 here, and getOrderModelData returns the count of orders in
		// scope, which must run before initSchemeModel.
		assertEquals(0, env.initRuntimeEnv());
		assertEquals(100L, env.getPlsSchemeId());
		assertEquals(3, env.getCycle());
		assertEquals(2, env.getOrderModelData(), "PO-3 is of org 9, outside the scheme's orgs");
		// 4 work-centre shift rows + 2 work centres + 2 material/group keys
		assertEquals(8, env.initSchemeModel());
		WorkCenterManager centres = env.getService(WorkCenterManager.class);
		assertEquals(3, centres.getWorkShift(11L).getAll().size());
		OrderMaterialMananger orders = env.getService(OrderMaterialMananger.class);
		// Material 1001 on work centres 11 then 12, ordered by priority.
		assertEquals(Arrays.asList(11L, 12L), ids(orders.get(orders.getOrderModelKey(centres, "1001_1", 1001L))), "by priority");
		assertEquals(Arrays.asList(12L), ids(orders.get(orders.getOrderModelKey(centres, "1002_1", 1002L))), "group; priority 0 left out");
		assertEquals(2, env.initWorkCalendars());
		WorkCalendarManager calendars = env.getService(WorkCalendarManager.class);
		// the 9:00 start is before the end of the 8-12 shift, so the plan day counts; 3 days (the cycle)
		assertEquals(Arrays.asList(at("2026-12-14"), at("2026-12-16"), at("2026-12-17")), calendars.getWorkCenterWorkDates(11L));
		// Work centre 12 gets no work dates at all, not an empty list.
		assertNull(calendars.getWorkCenterWorkDates(12L));

		// a run after the last shift skips the plan day
		reset();
		// Start moved to 18:00 and the calc flag of shift 3 turned off. The plan day 12-14 is
		// skipped, and the three cycle days run 12-16 to 12-18.
		seed(PLS, "\"plandate\": \"2026-12-14\", \"startdate\": \"2026-12-14 09:00:00\"",
				"\"plandate\": \"2026-12-14\", \"startdate\": \"2026-12-14 18:00:00\"",
				"{\"iscal\": true, \"sub_workshift\": 3", "{\"iscal\": false, \"sub_workshift\": 3");
		env = env(701L);
		// Same order as in the first case: runtime, orders, scheme model, then calendars.
		env.initRuntimeEnv();
		env.getOrderModelData();
		env.initSchemeModel();
		env.initWorkCalendars();
		assertEquals(Arrays.asList(at("2026-12-16"), at("2026-12-17"), at("2026-12-18")),
				env.<WorkCalendarManager>getService(WorkCalendarManager.class).getWorkCenterWorkDates(11L));
	}

	/**
	 * Maps centres to their ids in list order, so the priority order is kept for comparison.
	 */
	static List<Long> ids(List<WorkCenter> centres) {
		return Arrays.asList(centres.stream().map(WorkCenter::getId).toArray(Long[]::new));
	}

	@Test
	void plsEnvironmentRefusesBadSchemes() throws Exception {
		// Scheme disabled: runtime init refuses it.
		seed(PLS, "\"status\": \"C\", \"enable\": \"1\", \"cycle\": 3", "\"status\": \"C\", \"enable\": \"0\", \"cycle\": 3");
		assertThrows(MRPBizException.class, () -> env(701L).initRuntimeEnv(), "disabled scheme");
		DataStore.reset();
		seed(PLS, "{\"id\": 300, \"number\": \"R1\", \"status\": \"C\"", "{\"id\": 300, \"number\": \"R1\", \"status\": \"A\"");
		PLSEnv env = env(701L);
		assertThrows(MRPBizException.class, env::initRuntimeEnv, "order model not audited");
		// The failed init leaves the cycle at 0.
		assertEquals(0, env.getCycle(), "settings left unset");
		DataStore.reset();
		// ispartincalc false for data source 400: runtime init passes, but reading orders throws.
		seed(PLS, "{\"ispartincalc\": true, \"datasoure\": 400}", "{\"ispartincalc\": false, \"datasoure\": 400}");
		PLSEnv noSource = env(701L);
		noSource.initRuntimeEnv();
		assertThrows(MRPBizException.class, noSource::getOrderModelData);
		DataStore.reset();
		// Supply org 1 is dropped from the scheme's orgs, leaving no orders in scope, which raises
		// a warning exception.
		seed(PLS, "\"orgentryentity\": [{\"supplyorg\": 1}, {\"supplyorg\": 5}]", "\"orgentryentity\": [{\"supplyorg\": 5}]");
		PLSEnv noOrders = env(701L);
		noOrders.initRuntimeEnv();
		assertThrows(PLSWarnException.class, noOrders::getOrderModelData);

		// orders need a work centre and a calendar
		reset();
		// Order material 1002 changed to 1003; initSchemeModel fails with a message naming PO-2
		// and M3.
		seed(PLS, "\"material\": 1002, \"qty\": 2", "\"material\": 1003, \"qty\": 2");
		env = env(701L);
		env.initRuntimeEnv();
		env.getOrderModelData();
		MRPBizException e = assertThrows(MRPBizException.class, env::initSchemeModel);
		assertTrue(e.getMessage().contains("PO-2") && e.getMessage().contains("M3"), e.getMessage());
		DataStore.reset();
		// org 1 without a default calendar: the orders of 1001 need every work centre (11 and 12) to have dates
		seed(PLS, "\"createorg\": 1, \"isfault\": \"1\"", "\"createorg\": 1, \"isfault\": \"0\"");
		PLSEnv noCalendar = env(701L);
		noCalendar.initRuntimeEnv();
		noCalendar.getOrderModelData();
		noCalendar.initSchemeModel();
		assertThrows(MRPBizException.class, noCalendar::initWorkCalendars);
	}

	// ---- resource plans ----

	static ResourecPlanModel model(RESEnv env, long reg, boolean supply, String[] cols, Object[]... rows) {
		ResourecPlanModel m = new ResourecPlanModel(reg, supply, env);
		AbstractResModelDataTable t = m.getTable();
		// Column i is registered as ENTRYENTITY.<name> at index i, so each row array must list its
		// values in cols order.
		for (int i = 0; i < cols.length; i++) {
			t.getColIdx().put("ENTRYENTITY." + cols[i], i);
		}
		// Rows are added as given with no conversion; quantities and times stay strings.
		t.getSrcDatas().getDatas().addAll(Arrays.asList(rows));
		return m;
	}

	/** An H environment on the seeded scheme, given a project's tasks as demand and resources as supply. */
	static RESEnv resEnv() throws Exception {
		// Code-rule properties supply the bill-number prefixes EQ-, TL- and EA-; the equipment
		// prefix is checked below.
		System.setProperty("coderule.msplan_eqneedplan", "EQ-");
		System.setProperty("coderule.msplan_toolneedplan", "TL-");
		System.setProperty("coderule.mrp_eqeass", "EA-");
		RESEnv env = env(950L);
		env.initRuntimeEnv();
		ResourcePlanScheme scheme = env.getService(ResourcePlanScheme.class);
		// d is 2026-12-14 08:00 and h one hour in milliseconds. Task 21 runs d to d+8h, task 22
		// runs d+24h to d+30h, and task 23 has no project.
		long d = at("2026-12-14 08:00").getTime();
		long h = 3600000L;
		scheme.setRequireData(model(env, 312, false, new String[] { "PROJECTNUMBER", "PMPDENTID", "BILLID", "PRODUCTIONORGUNIT",
				"PROJECTTASK", "STANDARDTASK", "STARTDATE", "ENDDATE" },
				new Object[] { 7L, 21L, 501L, 1L, "Strip", 101L, d, d + 8 * h },
				new Object[] { 7L, 22L, 502L, 1L, "Inspect", 102L, d + 24 * h, d + 30 * h },
				new Object[] { 0L, 23L, 503L, 1L, "No project", 0L, d, d }));
		// Two type-12 supplies for customer 5, both spanning tasks 21 to 22: check type 3 with
		// quantity 2 and plan time 1.5, and check type 4 with quantity 1.
		scheme.setSupplyData(model(env, 313, true, new String[] { "MRTYPE", "CUSTOMER", "CHECKTYPE", "STARTID", "ENDID", "QTY",
				"PRODUNIT", "RESOUCE", "DURATION", "PLANTIME", "SPECPORJECT", "BILLID" },
				new Object[] { 12L, 5L, 3L, 21L, 22L, "2", 9L, 40L, "3", "1.5", 0L, 81L },
				new Object[] { 12L, 5L, 4L, 21L, 22L, "1", 9L, 41L, "1", "1", 0L, 0L }));
		return env;
	}

	/**
	 * All records of the entity, loading only the id.
	 */
	static DynamicObject[] bills(String entity) {
		return BusinessDataServiceHelper.load(entity, "id", null);
	}

	@Test
	void resourcePlanSavesEquipmentAndToolNeedPlans() throws Exception {
		seed(RES);
		RESEnv env = resEnv();
		IMRPExecuteLogRecorder lr = env.createLogRecorder();
		lr.createStepLog(2, "bom");
		// createBOMDatas returns null for a resource plan; the plans are saved as a side effect
		// and read back from the store.
		assertNull(env.createBOMDatas(lr));
		DynamicObject[] eq = bills("msplan_eqneedplan");
		assertEquals(1, eq.length);
		assertEquals("EQ-", eq[0].getString("billno").substring(0, 3));
		assertEquals(12L, eq[0].getLong("model"));
		assertEquals(1001L, eq[0].getLong("billtype"));
		DynamicObjectCollection entries = eq[0].getDynamicObjectCollection("entryentity");
		assertEquals(1, entries.size(), "only the supply of check type 3 matches the project");
		DynamicObject row = entries.get(0);
		assertEquals("Strip", row.getString("start"));
		assertEquals("Inspect", row.getString("end"));
		assertEquals(at("2026-12-14 08:00"), row.getDate("stime"));
		// The finish is the end of task 22: d + 30h = 2026-12-15 14:00.
		assertEquals(at("2026-12-15 14:00"), row.getDate("ftime"));
		assertEquals(0, new BigDecimal("3").compareTo(row.getBigDecimal("plantime")), "1.5 per unit x 2");
		DynamicObject[] tool = bills("msplan_toolneedplan");
		assertEquals(1, tool.length);
		DynamicObject toolRow = tool[0].getDynamicObjectCollection("entryentity").get(0);
		assertEquals(700L, toolRow.getLong("resource"));
		assertEquals("MRO-1", toolRow.getString("checkgbill"));
		assertEquals(81L, toolRow.getLong("cardno"));
		assertEquals(4, env.getRunLog().getDynamicObjectCollection("entryentity").size(), "start, bom and two bill counts");
		// A new environment runs the same step again to show the earlier unaudited plan is
		// replaced.
		env = resEnv();
		lr = env.createLogRecorder();
		lr.createStepLog(2, "bom");
		env.createBOMDatas(lr);
		assertEquals(1, bills("msplan_eqneedplan").length, "a second run replaces the unaudited plan");

		// a plan in work is kept; a bill type is needed
		reset();
		seed(RES);
		// An audited equipment plan of project 7, still in work, is seeded before the run.
		DataStore.loadSeed("{\"entities\": {\"msplan_eqneedplan\": [{\"id\": 1, \"billstatus\": \"C\", \"workstatus\": \"A\", \"project\": 7}]}}");
		env = resEnv();
		lr = env.createLogRecorder();
		lr.createStepLog(2, "bom");
		env.createBOMDatas(lr);
		assertEquals(1, bills("msplan_eqneedplan").length, "an audited plan still in work blocks a new one");
		assertEquals(1L, bills("msplan_eqneedplan")[0].getLong("id"));
		assertEquals(1, bills("msplan_toolneedplan").length);
		DataStore.reset();
		seed(RES);
		// With every bill type deleted, neither plan is saved, and the bom step row carries a
		// detail message.
		DB.execute(DBRoute.of("sys"), "DELETE FROM T_BAS_BILLTYPE");
		env = resEnv();
		lr = env.createLogRecorder();
		lr.createStepLog(2, "bom");
		env.createBOMDatas(lr);
		assertEquals(0, bills("msplan_eqneedplan").length + bills("msplan_toolneedplan").length);
		assertTrue(env.getRunLog().getDynamicObjectCollection("entryentity").get(1).getString("entrydetailmsg").length() > 0);
	}

	@Test
	void resourcePlanRefusesAnUnauditedSchemeAsUnaudited() throws Exception {
		seed(RES, "\"number\": \"RS1\", \"status\": \"C\"", "\"number\": \"RS1\", \"status\": \"A\"");
		MRPBizException e = assertThrows(MRPBizException.class, () -> env(950L).initRuntimeEnv());
		// The refusal message must equal RESErrorMessageUtil's scheme-not-audited message.
		assertEquals(RESErrorMessageUtil.getSchemeNoAudit().getMessage(), e.getMessage());
	}

	@Test
	void otherNeedPlanRowsOfOneResourceAddUpTheirQuantityNotTheirPlanTime() throws Exception {
		seed(RES);
		// Resource 45, with plan time 1.5, is needed twice for the same tasks, at qty 1 and 2.
		// This gives one added entry of quantity 3 with plan time 1.5 x 3 = 4.5, after the
		// supply's entry.
		DataStore.loadSeed("{\"entities\": {\"msplan_resource\": [{\"id\": 45, \"usetime\": 1, \"plantime\": 1.5}], \"msplan_otherneedplan\": [{\"id\": 31, "
				+ "\"project\": 7, \"billstatus\": \"C\", \"entryentity\": [{\"starttaskid\": 21, \"endtaskid\": 22, \"resource\": 45, \"qty\": 1}, "
				+ "{\"starttaskid\": 21, \"endtaskid\": 22, \"resource\": 45, \"qty\": 2}]}]}}");
		RESEnv env = resEnv();
		IMRPExecuteLogRecorder lr = env.createLogRecorder();
		lr.createStepLog(2, "bom");
		env.createBOMDatas(lr);
		DynamicObjectCollection entries = bills("msplan_eqneedplan")[0].getDynamicObjectCollection("entryentity");
		assertEquals(2, entries.size());
		assertEquals(0, new BigDecimal("4.5").compareTo(entries.get(1).getBigDecimal("plantime")), "1.5 per unit x 3");
	}

	@Test
	void resourcePlanOfTheOtherPlanTypeSavesEquipmentAssessments() throws Exception {
		// Check-group plan type 1 changed to 2, so the run saves mrp_eqeass assessments instead of
		// need plans.
		seed(RES, "\"chkgroupplantype\": \"1\"", "\"chkgroupplantype\": \"2\"");
		RESEnv env = env(950L);
		env.initRuntimeEnv();
		assertEquals(600L, env.getResSchemeId());
		ResourcePlanScheme scheme = env.getService(ResourcePlanScheme.class);
		long d = at("2026-12-14 08:00").getTime();
		long h = 3600000L;
		// REQ-1 has entry 11 for material 500 on route R1 and entry 12 for material 600 on route
		// R2.
		scheme.setRequireData(model(env, 312, false, new String[] { "BILLID", "BILLNO", "ENTRYID", "PROJECTNUMBER", "WORKCENTER",
				"MATERIAL", "UNIT", "QTY", "USETIME", "STARTDATE", "ENDDATE", "ROUTE", "SEQ" },
				new Object[] { 1L, "REQ-1", 11L, 7L, 3L, 500L, 9L, "2", "1.5", d, d + 8 * h, "R1", 10L },
				new Object[] { 1L, "REQ-1", 12L, 7L, 3L, 600L, 9L, "1", "1", d + 24 * h, d + 30 * h, "R2", 20L }));
		// SUP-1 names REQ-1 with material 500 on route R1, so it pairs with entry 11. SUP-2 names
		// no requirement and is left unpaired.
		scheme.setSupplyData(model(env, 313, true, new String[] { "BILLID", "BILLNO", "ENTRYID", "REQBILLID", "PROJECTNUMBER",
				"WORKCENTER", "MATERIAL", "SUBTOOL", "QTY", "DURATION", "STARTDATE", "ENDDATE", "ROUTE" },
				new Object[] { 5L, "SUP-1", 51L, 1L, 7L, 4L, 500L, 0L, "2", "3", d - 10 * h, d - 2 * h, "R1" },
				new Object[] { 6L, "SUP-2", 61L, 0L, 9L, 4L, 800L, 0L, "1", "2", d, d, "" }));
		IMRPExecuteLogRecorder lr = env.createLogRecorder();
		lr.createStepLog(2, "bom");
		env.createBOMDatas(lr);
		DynamicObject[] eass = bills("mrp_eqeass");
		assertEquals(3, eass.length, "a pair, the unpaired supply, the unpaired demand");
		assertEquals("REQ-1", eass[0].getString("reqbillno"));
		assertEquals("SUP-1", eass[0].getString("supbillno"));
		assertEquals(600L, eass[0].getLong("scheme"));
		assertEquals(950L, eass[0].getLong("log"));
		assertEquals("SUP-2", eass[1].getString("supbillno"));
		// The unpaired supply is second and carries result D; the unpaired demand, entry 12, comes
		// last.
		assertEquals("D", eass[1].getString("result"));
		assertEquals(12L, eass[2].getLong("reqentryid"));
	}
}
