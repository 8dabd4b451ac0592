/*
 * Exercises the fixed and direct lot-sizing processors on requirement mappings in a fresh calc
 * environment. setUp creates a calc log, a calendar for org 1 and a resource register for planned
 * orders, and builds a RequireDataModel on that register and environment. mapping fills one
 * RequireRowData with material 11, the base date and the given lot fields. After a processor runs,
 * each test reads the mapping's adjusted quantity and bill number, the surplus mappings the
 * environment keeps per material, and the queued lots, shown as qty@day offset. Later scenarios
 * call reset and setUp again before building new mappings.
 */
package kd.mmc.mrp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.ORM;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.mservice.batchpolicy.DirectBatchProcessor;
import kd.mmc.mrp.mservice.batchpolicy.FixedBatchProcessor;

/** Lot sizing (FixedBatchProcessor, DirectBatchProcessor) on requirement mappings of a calc environment. */
public class ServiceLotSizingTest extends JobFixture {
	/**
	 * Column layout of every test row; mapping gives each field its index in this order.
	 */
	static final RequireField[] COLS = { RequireField.MATERIAL, RequireField.MATERIALATTR, RequireField.__QUOTA_SUPPLIER__,
			RequireField.DATE, RequireField.PRODUCTIONORGUNIT, RequireField.SUPPLYORGUNIT, RequireField.BATCHINCREMENT,
			RequireField.BATCHINCQTY, RequireField.MINBATCHQTY, RequireField.MAXBATCHQTY, RequireField.PARTITIONQTY,
			RequireField.SEPARATORSYMBOL, RequireField.INTERVALPERIOD, RequireField.__BATCHPOLICY_BILLNUMBER__,
			RequireField.__PO_ID__, RequireField.BATCHPOLICYRICHQTY, RequireField.BATCHPOLICYRICHDATE };
	/**
	 * Milliseconds in one day, used to turn date differences into day offsets.
	 */
	static final long DAY = 86400000L;
	/**
	 * Base requirement date; queued reports each lot's date as whole days from it.
	 */
	static final long DATE = new java.util.GregorianCalendar(2027, 0, 4).getTimeInMillis();

	IMRPEnvProvider env;

	@BeforeEach
	void setUp() {
		accountContext();
		DynamicObject log = ORM.create().newDynamicObject("mrp_caculate_log");
		log.set("id", 1701L);
		log.set("number", "LOT");
		log.set("runtype", "A");
		log.set("mrpid", "lot-1701");
		env = MRPIntegrateFactory.createMRPEnv(log);
		// Org 1 is the production and supply org of every mapping.
		env.dateManager().setCalendarUtil("1", new OrgBasedCalendarModel("1"));
		DynamicObject register = new DynamicObject(EntityMetadataCache.getDataEntityType("mrp_resourceregister_cf"));
		register.set("id", 1702L);
		register.set("businessentity", DataStore.ref("bos_entityobject", "mrp_planorder"));
		DataStore.save(register);
		new RequireDataModel(1702L, null, env);
	}

	/** A mapping of material 11 in org 1 needing qty, with the lot fields given as pairs. */
	static RSMapping mapping(String qty, Object... lot) {
		// columns.size() is read before each put, so each name maps to its position in COLS.
		Map<String, Integer> columns = new HashMap<>();
		for (RequireField f : COLS) {
			columns.put(f.getName(), columns.size());
		}
		Object[] values = new Object[COLS.length];
		RequireRowData require = new RequireRowData(null, 0, columns, values);
		require.update(RequireField.MATERIAL.getName(), 11L);
		require.update(RequireField.DATE.getName(), DATE);
		require.update(RequireField.PRODUCTIONORGUNIT.getName(), 1L);
		require.update(RequireField.SUPPLYORGUNIT.getName(), 1L);
		for (RequireField f : new RequireField[] { RequireField.BATCHINCREMENT, RequireField.BATCHINCQTY, RequireField.MINBATCHQTY,
				RequireField.MAXBATCHQTY, RequireField.PARTITIONQTY }) {
			// The five quantity fields start at zero rather than null, so a lot field that a test
			// omits reads as 0.
			require.update(f.getName(), BigDecimal.ZERO);
		}
		for (int i = 0; i < lot.length; i += 2) {
			Object v = lot[i + 1];
			// Integer lot values become BigDecimal, except INTERVALPERIOD, which stays an Integer;
			// Long, String and null values pass through unchanged.
			require.update(((RequireField) lot[i]).getName(), v instanceof Integer && lot[i] != RequireField.INTERVALPERIOD
					? new BigDecimal((Integer) v) : v);
		}
		return mapping(require, qty);
	}

	List<String> queued() {
		List<String> out = new ArrayList<>();
		for (RSMapping m : env.calcBalanceDetails().getUnVisitedMappings()) {
			// The offset truncates toward zero: a lot two days after the base prints as 10@2, and
			// one two days before as 3@-2.
			out.add(m.getrQty().stripTrailingZeros().toPlainString() + "@"
					+ ((Long) m.getRequire().getValue(RequireField.DATE.getName()) - DATE) / DAY);
		}
		return out;
	}

	static String billNo(RSMapping m) {
		return m.getRequire().getString(RequireField.__BATCHPOLICY_BILLNUMBER__.getName());
	}

	/** The surplus mappings kept for material 11, as qty/billno. */
	List<String> surplus() {
		List<String> out = new ArrayList<>();
		// getOrDefault keeps the output empty when material 11 has no surplus list.
		for (RSMapping m : env.getRsMappings().getOrDefault(11L, new ArrayList<>())) {
			out.add(m.getrQty().stripTrailingZeros().toPlainString() + "/" + billNo(m));
		}
		return out;
	}

	@Test
	void fixedLotRoundsUpToOneLotAndKeepsTheSurplus() throws Exception {
		// 25 rounded up to one lot of 30 leaves 5, recorded both as a surplus mapping under the
		// lot's bill number and in BATCHPOLICYRICHQTY.
		RSMapping m = mapping("25", RequireField.BATCHINCQTY, 30);
		new FixedBatchProcessor(env).splitOrdersByFixedLotPolicy(m, new HashMap<>());
		assertEquals(0, new BigDecimal(30).compareTo(m.getrQty()));
		assertTrue(billNo(m).startsWith("LOT-"), billNo(m));
		assertEquals("[5/" + billNo(m) + "]", surplus().toString());
		assertEquals(0, new BigDecimal(5).compareTo(m.getRequire().getBigDecimal(RequireField.BATCHPOLICYRICHQTY.getName())));

		// split by the partition base with the interval
		reset();
		setUp();
		// 25 with lots of 10 needs three lots (30). With partition base 10, separator 'A' and
		// interval 2, the test expects three orders at 0, 2 and 4 days.
		m = mapping("25", RequireField.BATCHINCQTY, 10, RequireField.PARTITIONQTY, 10,
				RequireField.SEPARATORSYMBOL, "A", RequireField.INTERVALPERIOD, 2);
		// m is queued before the split; afterwards the unvisited list holds exactly three lots of
		// 10.
		env.calcBalanceDetails().getUnVisitedMappings().add(m);
		new FixedBatchProcessor(env).splitOrdersByFixedLotPolicy(m, new HashMap<>());
		assertEquals("[10@0, 10@2, 10@4]", queued().toString());
		List<RSMapping> lots = env.calcBalanceDetails().getUnVisitedMappings();
		assertEquals(3, new HashSet<>(List.of(billNo(lots.get(0)), billNo(lots.get(1)), billNo(lots.get(2)))).size());
		assertEquals("[5/" + billNo(lots.get(2)) + "]", surplus().toString(), "the last lot carries the surplus");

		// with no partition base the lots stay one order; with no batch quantity the mapping is left
		reset();
		setUp();
		m = mapping("25", RequireField.BATCHINCQTY, 10);
		new FixedBatchProcessor(env).splitOrdersByFixedLotPolicy(m, new HashMap<>());
		RSMapping none = mapping("25");
		new FixedBatchProcessor(env).splitOrdersByFixedLotPolicy(none, new HashMap<>());
		// Material 13 keeps this surplus out of the material-11 list checked below; a null
		// PARTITIONQTY still yields one order of 30.
		RSMapping noBase = mapping("25", RequireField.MATERIAL, 13L, RequireField.BATCHINCQTY, 10, RequireField.PARTITIONQTY, null);
		new FixedBatchProcessor(env).splitOrdersByFixedLotPolicy(noBase, new HashMap<>());
		assertEquals(0, new BigDecimal(30).compareTo(m.getrQty()), "no partition base: one order of three lots");
		assertEquals("[5/" + billNo(m) + "]", surplus().toString());
		assertEquals(0, new BigDecimal(30).compareTo(noBase.getrQty()));
		// With BATCHINCQTY left at zero, the processor leaves the mapping at 25 and gives it no
		// bill number.
		assertEquals(0, new BigDecimal(25).compareTo(none.getrQty()));
		assertNull(billNo(none));
	}

	@Test
	void directLotRoundsToTheIncrementAndRaisesToTheMinimum() throws Exception {
		// 23 rounded up to the increment of 10 gives 30, with 7 surplus.
		RSMapping m = mapping("23", RequireField.BATCHINCQTY, 10);
		new DirectBatchProcessor(env).splitOrdersByDirectLotPolicy(m, new HashMap<>());
		assertEquals(0, new BigDecimal(30).compareTo(m.getrQty()));
		assertEquals("[7/" + billNo(m) + "]", surplus().toString());

		// Material 12 keeps its surplus apart: 23 is raised to the minimum of 50, so the surplus
		// for 12 is 50 - 23 = 27, under a different bill number.
		RSMapping min = mapping("23", RequireField.MATERIAL, 12L, RequireField.BATCHINCQTY, 10, RequireField.MINBATCHQTY, 50);
		new DirectBatchProcessor(env).splitOrdersByDirectLotPolicy(min, new HashMap<>());
		assertEquals(0, new BigDecimal(50).compareTo(min.getrQty()));
		assertNotEquals(billNo(m), billNo(min));
		assertEquals(0, new BigDecimal(27).compareTo(env.getRsMappings().get(12L).get(0).getrQty()));
		RSMapping noBase = mapping("23", RequireField.MATERIAL, 13L, RequireField.BATCHINCQTY, 10, RequireField.PARTITIONQTY, null);
		new DirectBatchProcessor(env).splitOrdersByDirectLotPolicy(noBase, new HashMap<>());
		assertEquals(0, new BigDecimal(30).compareTo(noBase.getrQty()), "no partition base: one lot");

		// split by the maximum backwards
		reset();
		setUp();
		// With only a maximum of 10, separator 'B' and interval 1, 23 splits into 10, 10 and 3,
		// dated 0, -1 and -2 days from the base.
		m = mapping("23", RequireField.MAXBATCHQTY, 10, RequireField.SEPARATORSYMBOL, "B", RequireField.INTERVALPERIOD, 1);
		env.calcBalanceDetails().getUnVisitedMappings().add(m);
		new DirectBatchProcessor(env).splitOrdersByDirectLotPolicy(m, new HashMap<>());
		assertEquals("[10@0, 10@-1, 3@-2]", queued().toString());
		assertTrue(surplus().isEmpty(), "no surplus without an increment");
		assertEquals(0, m.getBeforeMergedQty().signum(), "the pre-merge quantity is used up by the lots");
	}
}
