/*
 * Runs the MRP save path on a seeded store. Each test builds a fresh run environment with env(...)
 * and turns requirement rows from row(...) into balance mappings. It then checks the plan-order
 * maps the mapping saver returns, the records read back through BusinessDataServiceHelper, and the
 * bill stamps written onto requirement and supply rows. The field env is assigned at the start of
 * every test, and again after a midway DataStore.reset, so that row(...) appends to the current
 * run's requirement table. The clear tests layer clear.json over env.json and check which seeded
 * old orders and collaborative bills are left.
 */
package kd.mmc.mrp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPDataSaveResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.mq.event.MRPCollaboratePlanBillClearEvent;
import kd.mmc.mrp.framework.mq.event.MRPPlanOrderClearEvent;
import kd.mmc.mrp.framework.runner.MRPCalcManager;
import kd.mmc.mrp.integrate.DispatchMRPSavePlanOrderDataEvent;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.utils.MRPClearDataUtil;

/**
 * Plan orders and collaborative bills saved from balance mappings, calc details saved by the calc node, and old plan orders cleared, run on
 * a run-type A environment built from src/test/resources/save/env.json.
 */
public class PlanOrderSaveJobsTest extends JobFixture {
	/**
	 * Prefix for the seed files passed to env(...).
	 */
	static final String DIR = "src/test/resources/save/";
	/**
	 * Column names resolved once from RequireField and used as keys in the kv pairs of row(...).
	 */
	static final String MATERIAL = RequireField.MATERIAL.getName();
	static final String QTY = RequireField.QTY.getName();
	static final String ORG = RequireField.PRODUCTIONORGUNIT.getName();

	/**
	 * Current run environment; row(...), purchased(...) and fabricated() all read its requirement
	 * table, so env(...) must be assigned first.
	 */
	IMRPEnvProvider env;

	/**
	 * Loads the seeds and builds the calc environment of run log 8001 under a fresh context id, registered as the
	 * runner registers it, so the calc node resolves its events with it.
	 */
	static IMRPEnvProvider env(String... seeds) throws Exception {
		// Seeds are loaded in argument order, so clear.json is applied after env.json.
		for (String seed : seeds) {
			seed(DIR + seed);
		}
		accountContext();
		DynamicObject log = BusinessDataServiceHelper.loadSingle(8001L, "mrp_caculate_log");
		// The log is saved back with the new mrpid, so later loads of run log 8001 in the same
		// test see the id the environment was built with.
		log.set("mrpid", "save-" + UUID.randomUUID());
		SaveServiceHelper.save(new DynamicObject[] { log });
		IMRPEnvProvider env = MRPIntegrateFactory.createMRPEnv(log);
		// Runtime settings are initialised before the environment is registered, so anything that
		// looks it up through MRPCalcManager gets a prepared environment.
		env.initRuntimeEnv();
		MRPCalcManager.setContext(env);
		return env;
	}

	/** A requirement row added to the run's requirement table. */
	RequireRowData row(Object... kv) {
		RequirementDataTable t = env.requireDatas();
		// The value array is as wide as the table's column index; any column not named in kv stays
		// null.
		Object[] v = new Object[t.getColIdx().size()];
		// kv alternates a column name and its value, so (MATERIAL, 5001L, QTY, 10) sets two cells.
		// A name missing from the index gives a null Integer, and unboxing it throws
		// NullPointerException; an odd-length kv throws on the last index.
		for (int i = 0; i < kv.length; i += 2) {
			v[t.getColIdx().get((String) kv[i])] = kv[i + 1];
		}
		// fill returns the position the row was stored at, and the row is fetched back from it.
		// Rows therefore follow call order: in fabricated() the parent and child 6101 come before
		// child 6102, which a later test reads back as row 2.
		return t.fetchRow(t.fill(new RowData(t.getSrcDatas(), t.getColIdx(), v, -1, ResType.REQUIRE)));
	}

	/**
	 * Epoch milliseconds of local midnight, offset days from today. day(0) is the date the saver
	 * is expected to use when no date is given or a past one is raised.
	 */
	static long day(int offset) {
		return java.sql.Date.valueOf(LocalDate.now().plusDays(offset)).getTime();
	}

	/**
	 * One string gives both the row quantity and the mapping quantity. purchased(5001L, "0")
	 * therefore yields a zero-quantity mapping, and "10000000000000" an oversized one.
	 */
	RSMapping purchased(long material, String qty) {
		return mapping(row(MATERIAL, material, RequireField.MATERIALATTR.getName(), "10040", QTY, new BigDecimal(qty),
				RequireField.DATE.getName(), day(5), ORG, 100L, RequireField.BASEUNIT.getName(), 7L), qty);
	}

	/** A fabricated part of 50 with BOM 9001, children 6101 (100, standard 98) and 6102, co-product 6201 (quota 0.2). */
	RSMapping fabricated() {
		RSMapping m = mapping(row(MATERIAL, 6001L, RequireField.MATERIALATTR.getName(), "10030", QTY, new BigDecimal("50"),
				RequireField.DATE.getName(), day(5), ORG, 100L, RequireField.BILLNUMBER.getName(), "SO-2"), "50");
		// The BOM is a one-column row whose BOMID sits at index 0; its 9001 comes back as the
		// order's bom.
		m.setBom(new RowData(null, Collections.singletonMap(BOMField.BOMID.getName(), 0), new Object[] { 9001L }, -1, ResType.BOM));
		// Child 6101 needs 100 against a standard 98, which the saver turns into an entry loss
		// quantity of 2 (100 - 98). Child 6102 needs exactly its standard 50, so it has no loss.
		m.addChild(row(MATERIAL, 6101L, QTY, new BigDecimal("100"), RequireField.STAND_QTY.getName(), new BigDecimal("98")));
		m.addChild(row(MATERIAL, 6102L, QTY, new BigDecimal("50"), RequireField.STAND_QTY.getName(), new BigDecimal("50")));
		// Co-product quota 0.2 of the parent's 50 gives the 10 checked on the co-product entry and
		// on the supply row the save adds.
		m.setCops(Arrays.asList(row(MATERIAL, 6201L, RequireField.__REAL_QUATA__.getName(), new BigDecimal("0.2"),
				RequireField.__COPTYPE__.getName(), "C")));
		return m;
	}

	/**
	 * Keyed by billno, so orders that share a bill number collapse into one entry; every seeded
	 * and generated order here has its own number.
	 */
	static Map<String, DynamicObject> planOrders() {
		Map<String, DynamicObject> out = new HashMap<>();
		for (DynamicObject d : BusinessDataServiceHelper.load("mrp_planorder", "id", null)) {
			out.put(d.getString("billno"), d);
		}
		return out;
	}

	@Test
	void saveMappingTurnsAFabricatedMappingIntoAnOrderWithEntriesAndCoProducts() throws Exception {
		env = env("env.json");
		List<Map<String, Object>> pos = env.createMappingSaver().saveMapping(env, Arrays.asList(fabricated()));
		assertEquals(1, pos.size());
		Map<String, Object> po = pos.get(0);
		assertEquals(10030, po.get("ordertype"));
		assertEquals(9001L, po.get("bom"));
		assertEquals("6001", po.get("material"));
		assertEquals(100L, po.get("org"));
		assertEquals("801", po.get("planprogram"));
		assertTrue(String.valueOf(po.get("billno")).startsWith("SAVE-RUN-1-"));
		// Start date falls back to the plan date, day(0), because the mapping carries no dates.
		assertEquals(day(0), po.get("startdate"), "no dates given and past dates not allowed: the plan date");
		assertEquals("SO-2", po.get("remark"), "output mapping of type 0");
		assertEquals("calc", po.get("planremark"), "output mapping of type 3");
		List<?> entries = (List<?>) po.get("entryentity");
		Map<?, ?> first = (Map<?, ?>) entries.get(0);
		assertEquals(2, entries.size());
		assertEquals("6101", first.get("entrymaterial"));
		// A loss of 2 equals 100 - 98 for child 6101.
		assertEquals(new BigDecimal("2"), first.get("entrylossqty"));
		assertEquals(2, ((Map<?, ?>) entries.get(1)).get("seq"));
		// Row 2 is child 6102, added after the parent and 6101. Its reserve bill number, entry seq
		// 2 and entry id must match the order's second entry.
		RequireRowData child = env.requireDatas().fetchRow(2);
		assertEquals(po.get("billno"), child.getValue(RequireField.RESERVE_BILLNO.getName()), "reserve plan: children stamped");
		assertEquals(2, child.getValue(RequireField.RESERVE_BILLENTRYSEQ.getName()));
		assertEquals(((Map<?, ?>) entries.get(1)).get("id"), child.getValue(RequireField.RESERVE_BILLENTRYID.getName()));
		Map<?, ?> cop = (Map<?, ?>) ((List<?>) po.get("copentry")).get(0);
		// compareTo ignores scale, so 10 and 10.0000 both pass; 10 = 50 x 0.2.
		assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) cop.get("copentryallqty")));
		// Saving the co-product adds row 0 of the run's supply table for 6201, and that row points
		// back to the order through BILLID.
		RowData supply = env.supplyDatas().fetchRow(0);
		assertEquals(6201L, supply.getValue(SupplyField.MATERIAL.getName()));
		assertEquals(0, new BigDecimal("10").compareTo((BigDecimal) supply.getValue(SupplyField.QTY.getName())));
		assertEquals(po.get("id"), supply.getValue(SupplyField.BILLID.getName()));
	}

	@Test
	void batchesWrittenToRedisAreDispatchedAndSavedByTheCalcNode() throws Exception {
		env = env("env.json");
		// One fabricated and three purchased mappings, so four orders are expected overall.
		List<RSMapping> ms = new ArrayList<>(Arrays.asList(fabricated(), purchased(5001L, "10"), purchased(5001L, "11"),
				purchased(5001L, "12")));
		IMRPDataSaveResolver saver = env.createMappingSaver();
		// The saver only counts the orders here; they are read from mrp_planorder only after the
		// dispatch event has run.
		saver.saveMappingAndWriteRedis(env, ms);
		assertEquals(4, saver.getCreatePoCount());
		// Dispatch runs with require materials 5001, 6001 and 7001 recorded and a step log open,
		// the same setup saveCalcDetails gets in the next test.
		env.bomDatas().getRequireMaterials().addAll(Arrays.asList("5001", "6001", "7001"));
		env.createLogRecorder().createStepLog(1, "save");
		// dispatchEvent returns 4, one for each mapping queued above.
		assertEquals(4, new DispatchMRPSavePlanOrderDataEvent(env, "po").dispatchEvent());

		Map<String, DynamicObject> saved = planOrders();
		assertEquals(4, saved.size());
		// A TreeSet sorts the three purchased quantities, so the order in which records are loaded
		// does not affect the check.
		TreeSet<BigDecimal> qtys = new TreeSet<>();
		for (DynamicObject d : saved.values()) {
			// Material 5001 marks the purchased orders; the remaining one is the fabricated 6001
			// order, with both entries and co-product 6201.
			if (d.getDynamicObject("material").getLong("id") == 5001L) {
				qtys.add(d.getBigDecimal("orderqty"));
			} else {
				assertEquals(2, d.getDynamicObjectCollection("entryentity").size());
				assertEquals(6201L, d.getDynamicObjectCollection("copentry").get(0).getLong("copentrymaterial"));
				assertEquals("10030", d.getString("ordertype"));
			}
		}
		assertEquals("[10, 11, 12]", qtys.toString(), "three orders in batches of two, all read back");
	}

	@Test
	void calcDetailsCachedPerMaterialAreSavedAsRowsOfTheRunsDetail() throws Exception {
		env = env("env.json");
		// Two detail maps are cached for material 5001. saveCalcDetails returns 2, and both land
		// in cache order as entries of one mrp_calcdetail record.
		MRPCacheManager.getInst().setMaterialDetails(env, "5001",
				Arrays.asList(Collections.singletonMap("billno", "SO-1"), Collections.singletonMap("billno", "SO-2")));
		env.bomDatas().getRequireMaterials().add("5001");
		env.createLogRecorder().createStepLog(1, "save");
		assertEquals(2, env.saveCalcDetails());
		DynamicObject[] details = BusinessDataServiceHelper.load("mrp_calcdetail", "id,caculatelog,entryentity.billno", null);
		assertEquals(1, details.length);
		List<Object> billnos = new ArrayList<>();
		details[0].getDynamicObjectCollection("entryentity").forEach(r -> billnos.add(r.get("billno")));
		assertEquals("[SO-1, SO-2]", billnos.toString());
	}

	@Test
	void collaborativeBillsAreSavedForPositiveRequirements() throws Exception {
		env = env("env.json");
		env.initWorkCalendars();
		// Three requirements from org 100 to supply org 200: 7001 of 20, 7002 of zero, and 7003 of
		// one with plan tag 5. One pair comes back per requirement, index 1 being the supply row,
		// but only 7001 yields a stored bill.
		List<RowData[]> pairs = env.createCollaborateSupply(Arrays.asList(
				row(MATERIAL, 7001L, QTY, new BigDecimal("20"), RequireField.DATE.getName(), day(3), ORG, 100L,
						RequireField.SUPPLYORGUNIT.getName(), 200L, RequireField.BILLNUMBER.getName(), "SO-3"),
				row(MATERIAL, 7002L, QTY, BigDecimal.ZERO, RequireField.DATE.getName(), day(3), ORG, 100L,
						RequireField.SUPPLYORGUNIT.getName(), 200L),
				row(MATERIAL, 7003L, QTY, BigDecimal.ONE, RequireField.DATE.getName(), day(3), ORG, 100L,
						RequireField.SUPPLYORGUNIT.getName(), 200L, RequireField.__PLAN_TAG__.getName(), 5L)));
		assertEquals(3, pairs.size());
		DynamicObject[] bills = BusinessDataServiceHelper.load("mrp_collaborativeorder", "id", null);
		assertEquals(1, bills.length);
		DynamicObject bill = bills[0];
		assertEquals("SO-3", bill.getString("demandbill"));
		assertEquals(0, new BigDecimal("20").compareTo(bill.getBigDecimal("demandqty")));
		assertEquals(200L, bill.getLong("supplyorgunitid"));
		assertEquals(100L, bill.getLong("inwarorg"), "no in-storage org: the requiring org");
		// The requested day 3 comes back as day 2, the earlier workday, so initWorkCalendars must
		// run before createCollaborateSupply.
		assertEquals(day(2), bill.getLong("demanddate"), "day 3 is a rest day of org 100's calendar: the workday before");
		RowData supply = pairs.get(0)[1];
		assertEquals(bill.get("id"), supply.getValue(SupplyField.BILLID.getName()));
		assertEquals(bill.get("billno"), supply.getValue(SupplyField.BILLNUMBER.getName()));
		assertNull(pairs.get(1)[1].getValue(SupplyField.BILLID.getName()), "zero quantity: no bill");
		assertTrue(pairs.get(2)[1].getValue(SupplyField.BILLID.getName()) != null, "a tag the plan has not: numbered, not saved");

		// numbered but not saved when the run says so
		DataStore.reset();
		env = env("env.json");
		env.initWorkCalendars();
		// The local param is set after calendar setup and before the supply is created. The supply
		// row still gets a SAVE-RUN-1- number, but no bill is stored.
		env.putLocalParam("immediately_save_collaborate_bills", Boolean.FALSE);
		pairs = env.createCollaborateSupply(Arrays.asList(row(MATERIAL, 7001L, QTY, new BigDecimal("20"),
				RequireField.DATE.getName(), day(5), ORG, 100L, RequireField.SUPPLYORGUNIT.getName(), 200L)));
		assertEquals(0, BusinessDataServiceHelper.load("mrp_collaborativeorder", "id", null).length);
		assertTrue(String.valueOf(pairs.get(0)[1].getValue(SupplyField.BILLNUMBER.getName())).startsWith("SAVE-RUN-1-"));
	}

	@Test
	void theMaterialAttributeDecidesTheOrderType() throws Exception {
		env = env("env.json");
		List<RSMapping> ms = new ArrayList<>();
		// Attributes 10020, 10050, 10060 and 10010, in that order. Only the first mapping gets a
		// BOM, the fabricated one's 9001. The 10010 mapping yields no order, so pos 0 to 2 line up
		// with ms 0 to 2.
		for (String attr : new String[] { "10020", "10050", "10060", "10010" }) {
			RSMapping m = purchased(5001L, "10");
			m.getRequire().update(RequireField.MATERIALATTR.getName(), attr);
			ms.add(m);
		}
		ms.get(0).setBom(fabricated().getBom());
		List<Map<String, Object>> pos = env.createMappingSaver().saveMapping(env, ms);
		assertEquals(3, pos.size(), "a schedule part makes no order");
		assertEquals(10030, pos.get(0).get("ordertype"), "a phantom part is stored as fabricated");
		assertEquals(10050, pos.get(1).get("ordertype"));
		assertEquals(10060, pos.get(2).get("ordertype"));
		assertTrue(pos.get(0).containsKey("entryentity") && !pos.get(1).containsKey("entryentity"));
		// Mapping 1 has no BOM: its order has no entries, the mapping is flagged as exception
		// data, and its unfold-BOM date falls back to day(0).
		assertTrue(!ms.get(0).isExceptionData() && ms.get(1).isExceptionData(), "no BOM: a purchase-style order, flagged");
		assertEquals(day(0), pos.get(1).get("unfoldbomdate"));
		// Each mapping keeps the orders made from it; for mapping 2, its first order's number is
		// the saved billno.
		assertEquals(pos.get(2).get("billno"), ms.get(2).getPoList().get(0).getNumber());
		assertTrue(ms.get(3).getPoList() == null || ms.get(3).getPoList().isEmpty());
	}

	@Test
	void exceptionRowsCopiesZeroQuantitiesAndUnmarkedMappingsMakeNoOrder() throws Exception {
		env = env("env.json");
		// Six mappings, each with one reason to be skipped except the last: an exception number,
		// the copied flag, quantity 0, a null mapping quantity, and genPlanOrder false. Only the
		// 5002 mapping saves.
		RSMapping exception = purchased(5001L, "10");
		exception.getRequire().update(RequireField.EXCEPTIONNUMBER.getName(), "E01");
		RSMapping copied = purchased(5001L, "10");
		copied.setCopied(true);
		RSMapping zero = purchased(5001L, "0");
		RSMapping noQty = purchased(5001L, "10");
		noQty.setrQty(null);
		RSMapping unmarked = purchased(5001L, "10");
		unmarked.setGenPlanOrder(false);
		List<Map<String, Object>> pos = env.createMappingSaver().saveMapping(env,
				Arrays.asList(exception, copied, zero, noQty, unmarked, purchased(5002L, "10")));
		assertEquals(1, pos.size());
		assertEquals("5002", pos.get(0).get("material"));
		// A null mapping quantity is set to zero during the save rather than left null.
		assertEquals(BigDecimal.ZERO, noQty.getrQty());
	}

	@Test
	void outputMappingsCopyReferencedValuesConstantsAndLiterals() throws Exception {
		env = env("env.json");
		Map<String, Object> po = env.createMappingSaver().saveMapping(env, Arrays.asList(purchased(5001L, "10"))).get(0);
		assertEquals("M-5001", po.get("materialnumber"), "base-data property of the requirement's material");
		assertEquals("fixed", po.get("note"));
		// assertEquals compares types too, so the literals must come out as a Long, an Integer and
		// a BigDecimal of scale 1.
		assertEquals(1234567890L, po.get("bigno"));
		assertEquals(12, po.get("smallno"));
		assertEquals(new BigDecimal("1.5"), po.get("rate"));
		assertTrue(!po.containsKey("entryentity.x") && !po.containsKey("x"), "entry targets are not written to the header");

		// conditional output mappings take the first condition that holds and has a formula
		DataStore.reset();
		env = env("env.json");
		List<RSMapping> ms = new ArrayList<>();
		// Bill numbers SO-1, SO-7 and SO-9 each steer the mapping into a different branch of the
		// conditional output mappings seeded in env.json.
		for (String billNo : new String[] { "SO-1", "SO-7", "SO-9" }) {
			RSMapping m = purchased(5001L, "10");
			m.getRequire().update(RequireField.BILLNUMBER.getName(), billNo);
			ms.add(m);
		}
		List<Map<String, Object>> pos = env.createMappingSaver().saveMapping(env, ms);
		assertEquals("matched", pos.get(0).get("route"), "the second row of an or");
		assertEquals("big", pos.get(0).get("size"), "10 > 9 compares numbers");
		assertEquals("listed", pos.get(1).get("route"), "a condition without a formula is passed over");
		// SO-9 meets no condition that has a formula, so no route key value is written.
		assertNull(pos.get(2).get("route"));
	}

	@Test
	void orderDatesAreKeptOffThePast() throws Exception {
		env = env("env.json");
		// All three dates lie ahead, so they are kept as given: order day 1, start day 3, end day
		// 6.
		RSMapping future = purchased(5001L, "10");
		future.getRequire().update(RequireField.__START_DATE__.getName(), day(3));
		future.getRequire().update(RequireField.__END_DATE__.getName(), day(6));
		future.getRequire().update(RequireField.__ORDER_DATE__.getName(), day(1));
		// A start two days back is raised to today, and the order date follows to day(0); the end
		// at day 2 is kept.
		RSMapping started = purchased(5001L, "10");
		started.getRequire().update(RequireField.__START_DATE__.getName(), day(-2));
		started.getRequire().update(RequireField.__END_DATE__.getName(), day(2));
		// An order date four days back is raised to day(0); start day 1 and end day 2 are
		// untouched.
		RSMapping late = purchased(5001L, "10");
		late.getRequire().update(RequireField.__ORDER_DATE__.getName(), day(-4));
		late.getRequire().update(RequireField.__START_DATE__.getName(), day(1));
		late.getRequire().update(RequireField.__END_DATE__.getName(), day(2));
		List<Map<String, Object>> pos = env.createMappingSaver().saveMapping(env, Arrays.asList(future, started, late));
		assertEquals(Arrays.asList(day(1), day(3), day(6)), Arrays.asList(pos.get(0).get("orderdate"), pos.get(0).get("startdate"),
				pos.get(0).get("enddate")));
		assertEquals(Arrays.asList(day(0), day(0), day(2)), Arrays.asList(pos.get(1).get("orderdate"), pos.get(1).get("startdate"),
				pos.get(1).get("enddate")));
		assertEquals(Arrays.asList(day(0), day(1), day(2)), Arrays.asList(pos.get(2).get("orderdate"), pos.get(2).get("startdate"),
				pos.get(2).get("enddate")));
	}

	@Test
	void anOverLimitQuantityAbortsTheSave() throws Exception {
		env = env("env.json");
		// A quantity of 10^13 makes saveMapping throw MRPBizException, and the message must quote
		// the quantity.
		MRPBizException e = assertThrows(MRPBizException.class,
				() -> env.createMappingSaver().saveMapping(env, Arrays.asList(purchased(5001L, "10000000000000"))));
		assertTrue(e.getMessage().contains("10000000000000"), e.getMessage());
	}

	@Test
	void originOrgAndOriginBillAreUsedForTheOrderAndRestoredOnTheRow() throws Exception {
		env = env("env.json");
		// The requirement names origin org 300 and origin bill ORIG-9 beside its own org 100 and
		// bill SO-9.
		RSMapping origin = purchased(5001L, "10");
		RequireRowData r = origin.getRequire();
		r.update(RequireField.__ORIGIN_REQUIRE_ORG__.getName(), 300L);
		r.update(RequireField.BILLNUMBER.getName(), "SO-9");
		r.update(RequireField.ORIGIN_BILLNUMBER.getName(), "ORIG-9");
		// The order uses the origin org and origin bill, and output mappings read ORIG-9.
		// Afterwards the row holds 100 and SO-9 again and keeps its origin fields, and the
		// following 5002 mapping still uses org 100.
		List<Map<String, Object>> pos = env.createMappingSaver().saveMapping(env, Arrays.asList(origin, purchased(5002L, "10")));
		assertEquals(300L, pos.get(0).get("org"));
		assertEquals(300L, pos.get(0).get("proorpurorg"));
		assertEquals("ORIG-9", pos.get(0).get("demandbill"));
		assertEquals("ORIG-9", pos.get(0).get("remark"), "output mappings read the origin bill");
		assertEquals(100L, r.getValue(ORG));
		assertEquals(300L, r.getValue(RequireField.__ORIGIN_REQUIRE_ORG__.getName()));
		assertEquals("SO-9", r.getValue(RequireField.BILLNUMBER.getName()));
		assertEquals("ORIG-9", r.getValue(RequireField.ORIGIN_BILLNUMBER.getName()));
		assertEquals(100L, pos.get(1).get("org"), "the next mapping is not swapped back");
	}

	@Test
	void replacementChildrenShareTheirPlanByPriority() throws Exception {
		env = env("env.json");
		String plan = RequireField.REPLACEPLAN.getName();
		String main = RequireField.ISREPLACEPLANMM.getName();
		String priority = RequireField.REPLACEPRIORITY.getName();
		String stand = RequireField.STAND_QTY.getName();
		// 6101 and 6102 are main materials of replace plan 1 with priorities 1 and 2, 6103 is a
		// non-main substitute, and 6104 is outside any plan. The expected ratios match 30 / (30 +
		// 70) x 100 and 70 / (30 + 70) x 100 at four decimals, 0 for the substitute and 100 for
		// the lone child.
		List<RequireRowData> children = Arrays.asList(
				row(MATERIAL, 6101L, QTY, new BigDecimal("30"), stand, BigDecimal.ONE, plan, 1L, main, Boolean.TRUE, priority, 1),
				row(MATERIAL, 6102L, QTY, new BigDecimal("70"), stand, BigDecimal.ONE, plan, 1L, main, Boolean.TRUE, priority, 2),
				row(MATERIAL, 6103L, QTY, new BigDecimal("5"), stand, BigDecimal.ONE, plan, 1L, main, Boolean.FALSE, priority, 3),
				row(MATERIAL, 6104L, QTY, new BigDecimal("10"), stand, BigDecimal.ONE));
		Map<String, Object> po = new HashMap<>();
		List<Map<String, Object>> entries = new ArrayList<>();
		// One empty entry is already in the list, so new entries start at index 1 with seq 2.
		entries.add(new HashMap<>());
		env.createMappingSaver().createFabPOEntry(env, po, entries, children);
		assertEquals(new BigDecimal("30.0000"), entries.get(1).get("entryuseratio"));
		assertEquals(new BigDecimal("70.0000"), entries.get(2).get("entryuseratio"));
		assertEquals(BigDecimal.ZERO, entries.get(3).get("entryuseratio"));
		assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) entries.get(4).get("entryuseratio")));
		assertEquals(2, entries.get(1).get("seq"), "seq goes on after the entries already there");
	}

	@Test
	void clearHisDataDeletesCalcCreatedUnauditedOrdersInScope() throws Exception {
		env = env("env.json", "clear.json");
		// Clear scope: org 100 and production/purchase org 100, combined by MRPClearDataUtil with
		// the run's own history filters.
		List<QFilter> filters = MRPClearDataUtil.getMRPClearHistoryDataFilter(env, new QFilter("org", "in", Arrays.asList(100L)),
				new QFilter("proorpurorg", "in", Arrays.asList(100L)));
		env.createLogRecorder().createStepLog(1, "clear");
		DataSet ds = QueryServiceHelper.queryDataSet("save", "mrp_planorder", "id", filters.toArray(new QFilter[0]), null);
		// The returned array holds the deleted header count first and the deleted entry count
		// second: 4 orders and 5 entries here.
		int[] counts = MRPClearDataUtil.clearHisData(ds, env, "mrp_planorder", "po-clear", MRPPlanOrderClearEvent.class);
		assertEquals(4, counts[0]);
		assertEquals(5, counts[1], "entries of OLD-1 (2) and OLD-7 (3)");
		assertEquals(new TreeSet<>(Arrays.asList("OLD-3", "OLD-4", "OLD-5", "OLD-6", "OLD-10")), new TreeSet<>(planOrders().keySet()),
				"audited, manual, MPS plan and other org stay");
	}

	@Test
	void finishedCollaborativeBillsAreClearedWithTheirOwnEvent() throws Exception {
		env = env("env.json", "clear.json");
		List<QFilter> filters = MRPClearDataUtil.getMRPClearHistoryDataFilter(env, new QFilter("org", "in", Arrays.asList(100L)),
				new QFilter("supplyorg", "in", Arrays.asList(200L)));
		// The bill-status filter is appended to the same list, so it narrows the query that
		// follows.
		MRPClearDataUtil.addCollaborativeorderBillStatusFilter(filters);
		env.createLogRecorder().createStepLog(1, "clear");
		DataSet ds = QueryServiceHelper.queryDataSet("save", "mrp_collaborateplanbill", "id", filters.toArray(new QFilter[0]), null);
		// One collaborative bill is deleted; COL-2 is left, and all 9 plan orders are untouched.
		assertEquals(1, MRPClearDataUtil.clearHisData(ds, env, "mrp_collaborateplanbill", "colbill-clear",
				MRPCollaboratePlanBillClearEvent.class)[0]);
		DynamicObject[] left = BusinessDataServiceHelper.load("mrp_collaborateplanbill", "id,billno", null);
		assertEquals(1, left.length);
		assertEquals("COL-2", left[0].getString("billno"));
		assertEquals(9, planOrders().size(), "plan orders untouched");
	}

	@Test
	void auditedOrdersAreClearedByTheAuditFilterOnly() throws Exception {
		env = env("env.json", "clear.json");
		List<QFilter> filters = MRPClearDataUtil.getMRPClearHistoryDataFilter(env, new QFilter("org", "in", Arrays.asList(100L)),
				new QFilter("proorpurorg", "in", Arrays.asList(100L)));
		// The list is passed as both arguments along with attribute 10040. Its last filter is
		// still billstatus afterwards, so the audit filters come back as a separate list.
		List<QFilter> audit = MRPClearDataUtil.getDeleteAuditBillFilters(filters, filters, Arrays.asList("10040"));
		assertEquals("billstatus", filters.get(filters.size() - 1).getProperty(), "the caller's list is left as it was");
		env.createLogRecorder().createStepLog(1, "clear");
		Set<Long> ids = new HashSet<>();
		for (DynamicObject d : QueryServiceHelper.query("mrp_planorder", "id", audit.toArray(new QFilter[0]))) {
			ids.add(d.getLong("id"));
		}
		// The id-set overload with a trailing true deletes the single audited order OLD-3 in
		// scope, so 8 of the 9 seeded orders remain.
		int[] counts = MRPClearDataUtil.clearHisData(ids, env, "mrp_planorder", "po-clear", MRPPlanOrderClearEvent.class, true);
		assertEquals(1, counts[0]);
		assertEquals(8, planOrders().size(), "OLD-10 is dropped already");
		assertNull(planOrders().get("OLD-3"));
	}
}
