/*
 * Tests the MRP balancing rules by calling the balance, quota, substitute, reserve and
 * inventory-plan utilities directly on a BalanceEnv built from seeded run log 9101. setUp maps the
 * require material and supply org onto the supply side, builds both tables indexed on those mapped
 * fields, and registers every column. The require and supply helpers then fill rows, and the tests
 * check quantities, flags and index entries by row index. Each test starts from empty tables.
 * Tests that call DataStore.reset() and setUp() again mid-test count on row indexes restarting at
 * 0.
 */
package kd.mmc.mrp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.framework.fomula.Expr;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.struct.InvSupplyStruct;
import kd.mmc.mrp.model.struct.ReplaceMaterialStruct;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.enums.strategy.BillAdjustStrategy;
import kd.mmc.mrp.utils.QuotaAllocationUtil;
import kd.mmc.mrp.utils.ReserveUtil;
import kd.mmc.mrp.model.table.AdjustParameter;
import kd.mmc.mrp.model.table.AdjustSuggestTable;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.DataBalanceTable.MatchType;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.table.utils.DataMatchUtils;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.model.table.utils.ReplaceUtil;
import kd.mmc.mrp.model.wrapper.FieldMapping;

/** The balancing rules run directly on a calc environment built from a seeded run log. */
public class BalancingRulesJobsTest extends JobFixture {
	/**
	 * One org for both demand orgs, the supply org and the calendar. It is a string because
	 * calendar lookups are keyed by it; row fields take Long.valueOf(ORG).
	 */
	static final String ORG = "100";
	/**
	 * Material ids. M2 doubles as the substitute of M1 in the replace tests.
	 */
	static final long M1 = 5001L, M2 = 5002L;

	/** The module's env with the require/supply tables and the r2s mapping the data models would hold. */
	static class BalanceEnv extends KDCloudMRPEnv {
		/**
		 * Null until setUp assigns them. The overrides below hand these tables and r2s to the
		 * utilities under test, so they see exactly the rows the helpers fill.
		 */
		RequirementDataTable req;
		SupplymentDataTable sup;
		/**
		 * Require field to supply field pairs. setUp puts material at position 0 and supply org at
		 * 1, and matchingComparesMappedFieldsLoosely edits them by those positions.
		 */
		final List<FieldMapping> r2s = new ArrayList<>();

		BalanceEnv(DynamicObject runLog) {
			super(runLog);
		}

		@Override
		public RequirementDataTable requireDatas() {
			return req;
		}

		@Override
		public SupplymentDataTable supplyDatas() {
			return sup;
		}

		@Override
		public List<FieldMapping> r2s() {
			return r2s;
		}
	}

	/**
	 * Replaced on every setUp call, so a test that resets the store and calls setUp again works on
	 * new empty tables.
	 */
	BalanceEnv env;

	@BeforeEach
	void setUp() throws Exception {
		// Seeding has to come first because loadSingle reads run log 9101 from the seeded store.
		seed("src/test/resources/balance/seed.json");
		env = new BalanceEnv(BusinessDataServiceHelper.loadSingle(9101L, "mrp_caculate_log"));
		env.preLoadSysConfiguration();
		((CacheDatas) env.getService(CacheDatas.class)).init();
		((PlanModel) env.getService(PlanModel.class)).init();
		// Gives ORG a work calendar for the date rules. adjustSuggestionsAndParameters reads it
		// back under the pair (ORG, ORG).
		env.dateManager().setCalendarUtil(ORG, new OrgBasedCalendarModel(ORG));
		for (String[] m : new String[][] { { RequireField.MATERIAL.getName(), SupplyField.MATERIAL.getName() },
				{ RequireField.SUPPLYORGUNIT.getName(), SupplyField.SUPPLYORGUNIT.getName() } }) {
			FieldMapping fm = new FieldMapping();
			fm.setFrom(m[0]);
			fm.setTo(m[1]);
			env.r2s.add(fm);
		}
		// The supply index also holds the supply date. The loop adds the mapped fields, so getCol
		// lookups by material or org (as in the substitute and plan-info tests) have an index to
		// read.
		Set<String> reqIdx = new HashSet<>(), supIdx = new HashSet<>(Arrays.asList(SupplyField.DATE.getName()));
		for (FieldMapping fm : env.r2s) {
			reqIdx.add(fm.getFrom());
			supIdx.add(fm.getTo());
		}
		env.req = new RequirementDataTable(env, reqIdx);
		env.sup = new SupplymentDataTable(env, supIdx);
		// The id and model columns are registered first. col skips names already present, so a
		// field named twice keeps its first position.
		for (String c : new String[] { CommonField.ID.name(), CommonField.__MODEL_ID__.name(), CommonField.__MODEL_NUMBER__.name() }) {
			col(env.req.getColIdx(), c);
			col(env.sup.getColIdx(), c);
		}
		for (RequireField f : RequireField.values())
			col(env.req.getColIdx(), f.getName());
		for (SupplyField f : SupplyField.values())
			col(env.sup.getColIdx(), f.getName());
	}

	/**
	 * Gives a new name the next free position, which keeps positions dense: with {ID=0}, adding X
	 * gives X=1, and adding ID again changes nothing.
	 */
	static void col(Map<String, Integer> idx, String name) {
		idx.putIfAbsent(name, idx.size());
	}

	/**
	 * Midnight of the given day in the default time zone, as epoch millis, the form the date
	 * fields hold.
	 */
	static long day(String d) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd").parse(d).getTime();
	}

	/**
	 * Builds a detached row (index -1, one slot per column), sets material, quantity, date and
	 * both orgs, appends it with fill, and returns the table's own row at the new index. Tests
	 * keep updating fields on that returned row.
	 */
	RequireRowData require(long material, String qty, String date) throws Exception {
		RowData r = new RowData(env.req.getSrcDatas(), env.req.getColIdx(), new Object[env.req.getColIdx().size()], -1, ResType.REQUIRE);
		r.update(RequireField.MATERIAL.getName(), material);
		r.update(RequireField.QTY.getName(), new BigDecimal(qty));
		r.update(RequireField.DATE.getName(), day(date));
		r.update(RequireField.SUPPLYORGUNIT.getName(), Long.valueOf(ORG));
		r.update(RequireField.PRODUCTIONORGUNIT.getName(), Long.valueOf(ORG));
		int idx = env.req.fill(r);
		return env.req.fetchRow(idx);
	}

	/**
	 * Returns the row index rather than the row. ORIGINQTY starts equal to QTY, and both flags
	 * false mean the supply starts free and is not storage data.
	 */
	int supply(long material, String qty, String date, String billEntity) throws Exception {
		RowData s = new RowData(env.sup.getSrcDatas(), env.sup.getColIdx(), new Object[env.sup.getColIdx().size()], -1, ResType.SUPPLY);
		s.update(SupplyField.MATERIAL.getName(), material);
		s.update(SupplyField.QTY.getName(), new BigDecimal(qty));
		s.update(SupplyField.ORIGINQTY.getName(), new BigDecimal(qty));
		s.update(SupplyField.DATE.getName(), day(date));
		s.update(SupplyField.SUPPLYORGUNIT.getName(), Long.valueOf(ORG));
		s.update(SupplyField.BILL_ENTITY.getName(), billEntity);
		s.update(SupplyField.__IS_OCCUPIED__.getName(), false);
		s.update(SupplyField.ISSTORAGEDATA.getName(), false);
		return env.sup.fill(s);
	}

	/**
	 * Current quantity at an index, used to see what a pass left on a bill after splitting it.
	 */
	BigDecimal supQty(int idx) {
		return (BigDecimal) env.sup.getValue(SupplyField.QTY.getName(), idx);
	}

	/**
	 * compareTo ignores scale, so "6" matches 6.00. A non-BigDecimal actual fails with a
	 * ClassCastException.
	 */
	static void eq(String expected, Object actual) {
		assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
	}

	Object sv(SupplyField f, int idx) {
		return env.sup.getValue(f.getName(), idx);
	}

	/** 10 of M1 against a PO of 4 on the day and a work order of 8 a day later, then a quota supplier's surplus. */
	@Test
	void requirementBalancedAgainstTwoSuppliesAndAQuotaSurplus() throws Exception {
		// Demand of 10. The PO of 4 is on the same day; the work order of 8 is a day later.
		RequireRowData r = require(M1, "10", "2030-01-10");
		int po = supply(M1, "4", "2030-01-10", "pm_purorderbill");
		int mo = supply(M1, "8", "2030-01-11", "pom_mftorder");
		// The same-period pass takes only the same-day PO, leaving 10 - 4 = 6 open.
		List<Integer> same = DataBalanceUtil.singleSamePeriodOccupy(r, env);
		assertEquals(Arrays.asList(po), same);
		eq("6", r.getNewQrequireQty());
		// Marks the PO as taken by r, as the balance pass does between its passes, so the shortage
		// pass cannot take it again.
		env.sup.lock(same, r.getRowIdx());
		List<RowData> used = new ArrayList<>();
		// The work order covers the open 6: it is split into an occupied copy of 6 and an original
		// that keeps 8 - 6 = 2 and stays free.
		assertEquals(MatchType.EQUAL, DataBalanceUtil.singleModifyOccupy(r, env, used));
		env.calcBalanceDetails().addMapping(r, used, MatchType.EQUAL);
		RSMapping m = env.calcBalanceDetails().getMappingByRequireRowIdx(r.getRowIdx());
		// The PO first, then the split copy. The copy is flagged ADVANCE_OCCUPY and points back to
		// r's row index.
		assertEquals(2, m.getSupplys().size());
		int copy = m.getSupplys().get(1).getRowIdx();
		eq("4", m.getSupplys().get(0).getValue(SupplyField.QTY.getName()));
		eq("6", sv(SupplyField.QTY, copy));
		assertEquals(BillAdjustStrategy.ADVANCE_OCCUPY.getValue(), sv(SupplyField.__ADJUST_FLAG__, copy));
		eq("2", supQty(mo));
		assertFalse((Boolean) sv(SupplyField.__IS_OCCUPIED__, mo));
		assertEquals(r.getRowIdx(), sv(SupplyField.__REQUIRE_IDX__, copy));
		// The demand's QTY drops to 0 and its supply quantity reaches 4 + 6 = 10.
		eq("0", r.getValue(RequireField.QTY.getName()));
		eq("10", r.getValue(RequireField.__SUPPLY_QTY__.getName()));
		assertTrue(env.calcBalanceDetails().getUnVisitedMappings().contains(m));

		// a second demand of 5 meets a quota supplier's batch surplus of 3: 2 stay open, 3 go on as a queued detail
		RequireRowData r2 = require(M1, "5", "2030-01-10");
		// The surplus demand of 3 carries quota supplier 7001 and a batch bill number, which the
		// queued detail must inherit.
		RequireRowData rich = require(M1, "3", "2030-01-10");
		rich.update(RequireField.__QUOTA_SUPPLIER__.getName(), 7001L);
		rich.update(RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), "PO-7001");
		// Mutable because richMappingSupply removes a surplus it uses up, as the isEmpty check
		// shows.
		List<RSMapping> surplus = new ArrayList<>(Arrays.asList(mapping(rich, "3")));
		RSMapping m2 = mapping(r2, "5");
		// 5 - 3 = 2 is returned as still open.
		eq("2", QuotaAllocationUtil.richMappingSupply(env, m2, surplus, new HashMap<>()));
		assertTrue(surplus.isEmpty());
		// Position 1, because m from the first part is still the first unvisited mapping.
		RSMapping queued = env.calcBalanceDetails().getUnVisitedMappings().get(1);
		eq("3", queued.getrQty());
		assertEquals(7001L, queued.getRequire().getValue(RequireField.__QUOTA_SUPPLIER__.getName()));
		assertEquals("PO-7001", queued.getRequire().getValue(RequireField.__BATCHPOLICY_BILLNUMBER__.getName()));
		assertFalse(queued.isGenPlanOrder());
		eq("2", m2.getBeforeMergedQty());
	}

	/**
	 * Same-period rules: zero and earlier demands take nothing, surplus on a PART bill is split,
	 * and a whole bill serving a past demand is kept as one row.
	 */
	@Test
	void samePeriodPassTakesOnlySupplyOfTheDemandsDay() throws Exception {
		// A demand of 0 takes nothing and stays at 0 open.
		RequireRowData zero = require(M1, "0", "2030-01-10");
		supply(M1, "5", "2030-01-10", "pm_purorderbill");
		assertTrue(DataBalanceUtil.singleSamePeriodOccupy(zero, env).isEmpty());
		eq("0", zero.getNewQrequireQty());

		// A demand a day before the supply's day takes nothing in this pass and keeps all 3 open.
		RequireRowData later = require(M1, "3", "2030-01-09");
		assertTrue(DataBalanceUtil.singleSamePeriodOccupy(later, env).isEmpty());
		eq("3", later.getNewQrequireQty());
		assertFalse(later.isBalanced());

		// over-supply on a PART bill: the taken 3 are split off and the copy is occupied; 2 stay on the bill
		RequireRowData r = require(M1, "3", "2030-01-10");
		// The demand of 3 on the supply's day is given a copy of 3; the original at index 0 keeps
		// 5 - 3 = 2.
		List<Integer> occ = DataBalanceUtil.singleSamePeriodOccupy(r, env);
		assertEquals(1, occ.size());
		eq("3", supQty(occ.get(0)));
		eq("2", supQty(0));
		assertTrue(r.isBalanced());
		eq("0", r.getNewQrequireQty());

		// whole bills are kept; past demands move to the plan date
		DataStore.reset();
		// Resets the store and rebuilds the tables, so the work order below gets index 0.
		setUp();
		int mo = supply(M1, "9", "2030-01-07", "pom_mftorder");
		RequireRowData past = require(M1, "4", "2030-01-02");
		// Returned without a split although 9 exceeds the 4 needed: the table still holds one row
		// and the order keeps its 9.
		assertEquals(Arrays.asList(mo), DataBalanceUtil.singleSamePeriodOccupy(past, env));
		eq("9", supQty(mo));
		assertEquals(1, env.sup.size());
		assertEquals(day("2030-01-07"), past.getValue(RequireField.DATE.getName()));
	}

	/**
	 * Shortage-pass reach: outside the advance window nothing is taken; inside it, bills get
	 * occupation flags or reschedule suggestions.
	 */
	@Test
	void shortagePassWindowAndRescheduleSuggestions() throws Exception {
		// beyond the advance window (demand date + 5) the supply is not used
		RequireRowData r = require(M1, "5", "2030-01-10");
		supply(M1, "5", "2030-01-20", "pm_purorderbill");
		List<RowData> used = new ArrayList<>();
		// LESS leaves the demand short, and used stays empty because no row was taken.
		assertEquals(MatchType.LESS, DataBalanceUtil.singleModifyOccupy(r, env, used));
		assertTrue(used.isEmpty());

		// a NONE bill that would need rescheduling is skipped; a PART bill gets the suggestion
		DataStore.reset();
		setUp();
		r = require(M1, "5", "2030-01-08");
		// A work order three days after a demand of 5 is left free and the result is LESS.
		int mo = supply(M1, "5", "2030-01-11", "pom_mftorder");
		assertEquals(MatchType.LESS, DataBalanceUtil.singleModifyOccupy(r, env, new ArrayList<>()));
		assertFalse((Boolean) sv(SupplyField.__IS_OCCUPIED__, mo));
		// A same-sized PO on the same later day is taken whole. It gets ADVANCE, IS_ADJUST 1 and
		// the demand's day as its new plan date.
		int po = supply(M1, "5", "2030-01-11", "pm_purorderbill");
		assertEquals(MatchType.EQUAL, DataBalanceUtil.singleModifyOccupy(r, env, new ArrayList<>()));
		assertEquals(BillAdjustStrategy.ADVANCE.getValue(), sv(SupplyField.__ADJUST_FLAG__, po));
		assertEquals(1, sv(SupplyField.__IS_ADJUST__, po));
		assertEquals(day("2030-01-08"), sv(SupplyField.__ADJUST_PLAN_DATE__, po));
		assertTrue((Boolean) sv(SupplyField.__IS_OCCUPIED__, po));

		// the window is the demand's: a supply a day after a demand two weeks out is in reach
		RequireRowData far = require(M1, "5", "2030-01-20");
		// One day after the demand gives ADVANCE_OCCUPY, with no reschedule, and counts as a
		// period match. Three days after gave ADVANCE with a new plan date.
		int next = supply(M1, "5", "2030-01-21", "pm_purorderbill");
		assertEquals(MatchType.EQUAL, DataBalanceUtil.singleModifyOccupy(far, env, new ArrayList<>()));
		assertEquals(BillAdjustStrategy.ADVANCE_OCCUPY.getValue(), sv(SupplyField.__ADJUST_FLAG__, next));
		assertTrue(DataBalanceUtil.isPeriodMatch(env, far, env.sup.fetchRow(next)));
	}

	@Test
	void adjustSuggestionsAndParameters() throws Exception {
		RequireRowData r = require(M1, "5", "2030-01-10");
		// The calendar setUp registered, used to turn the demand's day into the work-day sequence
		// rp.
		OrgBasedCalendarModel cal = env.dateManager().get(ORG, ORG);
		int po = supply(M1, "5", "2030-01-09", "pm_purorderbill");
		int rp = cal.getWorkDaySeq(new java.util.Date(day("2030-01-10")));
		// Passing rp - 1 gives DELAY_OCCUPY without adjustment; rp - 3 gives DELAY, with the
		// demand's day as the adjusted plan date.
		AdjustSuggestTable within = DataBalanceUtil.getAdjustSuggestTable(env, r, env.sup.fetchRow(po), rp, rp - 1, 1, 1, cal);
		assertEquals(BillAdjustStrategy.DELAY_OCCUPY.getValue(), within.getAdjustFlag());
		assertFalse(within.isAdjust());
		AdjustSuggestTable delay = DataBalanceUtil.getAdjustSuggestTable(env, r, env.sup.fetchRow(po), rp, rp - 3, 1, 1, cal);
		assertEquals(BillAdjustStrategy.DELAY.getValue(), delay.getAdjustFlag());
		assertEquals(day("2030-01-10"), delay.getAdjustPlanDate().getTime());

		// plan values apply only when the demand row has none, unless the plan says "B"
		AdjustParameter p = DataBalanceUtil.getAdjustParameter(env, r);
		// The demand row sets nothing, so plan values apply: advance 5, forward tolerance 1.
		assertEquals(5, p.getAdvanceAdjust());
		assertEquals(1, p.getTolerOfForward());
		// A row value of 2 replaces the plan's advance period. The delay period comes out as 0.
		r.update(RequireField.ADVANCE_ADJUST_PERIOD.getName(), 2);
		p = DataBalanceUtil.getAdjustParameter(env, r);
		assertEquals(2, p.getAdvanceAdjust());
		assertEquals(0, p.getDelayAdjust());
	}

	/**
	 * DataBalanceTable bookkeeping: open quantity per mapping, quota-based reduction of children,
	 * cloning and finish.
	 */
	@Test
	void balanceTableKeepsTheRemainderAndReducesChildrenByQuota() throws Exception {
		DataBalanceTable tbl = env.calcBalanceDetails();
		RequireRowData p = require(M1, "10", "2030-01-10");
		int po = supply(M1, "3", "2030-01-10", "pm_purorderbill");
		int zero = supply(M1, "0", "2030-01-10", "pm_purorderbill");
		// The zero-quantity supply is left out, so one supply is kept and the demand QTY becomes
		// 10 - 3 = 7.
		tbl.addMapping(p, new ArrayList<>(env.sup.fetchRow(Arrays.asList(po, zero))), MatchType.LESS);
		RSMapping m = tbl.getMappingByRequireRowIdx(p.getRowIdx());
		assertEquals(1, m.getSupplys().size());
		eq("7", p.getValue(RequireField.QTY.getName()));
		int more = supply(M1, "2", "2030-01-10", "pm_purorderbill");
		// A second call for the same demand appends to the same mapping: QTY 7 - 2 = 5, supply
		// quantity 10, and the match type becomes EQUAL.
		tbl.addMapping(p, new ArrayList<>(env.sup.fetchRow(Arrays.asList(more))), MatchType.EQUAL);
		assertEquals(2, m.getSupplys().size());
		eq("5", p.getValue(RequireField.QTY.getName()));
		eq("10", p.getValue(RequireField.__SUPPLY_QTY__.getName()));
		assertEquals(MatchType.EQUAL, m.getMt());
		// The next new require row would follow p directly.
		assertEquals(p.getRowIdx() + 1, tbl.getNewRequireIndex());

		// a child needing 2 per parent: reducing the parent by 3 takes 6 off the child and off its own mapping
		RequireRowData c = require(M2, "20", "2030-01-09");
		c.update(RequireField.__REAL_QUATA__.getName(), new BigDecimal("2"));
		tbl.addMapping(c, null, MatchType.LESS);
		RSMapping cm = tbl.getMappingByRequireRowIdx(c.getRowIdx());
		// Starts the parent mapping at 10 and the child's at 20. Reducing by 3 gives the parent 10
		// - 3 = 7 and the child 20 - 3 × 2 = 14, on both the child row and its mapping.
		cm.setrQty(new BigDecimal("20"));
		m.setrQty(new BigDecimal("10"));
		m.addChild(c);
		m.reduce(env, new BigDecimal("3"));
		eq("7", m.getrQty());
		eq("14", c.getValue(RequireField.QTY.getName()));
		eq("14", cm.getrQty());

		// The source is marked copied and the clone is not. The clone gets a require row of its
		// own.
		RSMapping copy = tbl.cloneMapping(m);
		assertTrue(m.isCopied());
		assertFalse(copy.isCopied());
		assertTrue(copy.getRequire() != m.getRequire());
		tbl.finish();
		// Three mappings: p's, c's and the clone.
		assertEquals(3, tbl.getMappings().size());
	}

	/**
	 * Matching of demand to supply through the r2s mappings, loose equality and value formulas.
	 */
	@Test
	void matchingComparesMappedFieldsLoosely() throws Exception {
		// Loose equality: null, "" and 0L match one another, Integer and Long of the same value
		// match, and so does the number's string. null against 5 does not.
		assertTrue(DataBalanceUtil.isEqual(null, ""));
		assertTrue(DataBalanceUtil.isEqual(0L, null));
		assertTrue(DataBalanceUtil.isEqual(100, 100L));
		assertTrue(DataBalanceUtil.isEqual(100L, "100"));
		assertFalse(DataBalanceUtil.isEqual(100L, 101L));
		assertFalse(DataBalanceUtil.isEqual(null, 5L));

		RequireRowData r = require(M1, "5", "2030-01-10");
		int other = supply(M1, "5", "2030-01-10", "pm_purorderbill");
		// Moves this supply to org 200, so it differs from the demand only in org. The M2 row
		// below differs only in material.
		env.sup.setValue(SupplyField.SUPPLYORGUNIT.getName(), 200L, other);
		int own = supply(M1, "5", "2030-01-10", "pm_purorderbill");
		supply(M2, "5", "2030-01-10", "pm_purorderbill");
		assertEquals(Arrays.asList(own), DataMatchUtils.findSupplysUtil(false, r, env));
		// a differing org with a formula that says the difference does not matter
		env.r2s.get(1).setValueFormula(new Expr("1 > 2"));
		// With the false formula on the org mapping, the org difference no longer excludes other.
		// Results come back in row order.
		assertEquals(Arrays.asList(other, own), DataMatchUtils.findSupplysUtil(false, r, env));

		// without a material mapping every row is checked; rows already taken are left out
		env.r2s.remove(0);
		// Takes other for r. With the material mapping removed, the M2 row at own + 1 now matches
		// too.
		env.sup.lock(Arrays.asList(other), r.getRowIdx());
		List<Integer> found = DataMatchUtils.findSupplysUtil(false, r, env);
		assertEquals(Arrays.asList(own, own + 1), found);
	}

	@Test
	void supplyOrderFollowsPriorityThenDate() throws Exception {
		int late = supply(M1, "1", "2030-01-12", "pm_purorderbill");
		int early = supply(M1, "1", "2030-01-08", "pm_purorderbill");
		int high = supply(M1, "1", "2030-01-13", "pm_purorderbill");
		// Priority 5 puts the latest row first; the rest follow in date order.
		env.sup.setValue(SupplyField.__PRIORITY_LEVEL__.getName(), 5, high);
		List<Integer> rows = new ArrayList<>(Arrays.asList(late, early, high));
		rows.sort(new DataMatchUtils.SupplySortComparator(env));
		assertEquals(Arrays.asList(high, early, late), rows);
	}

	@Test
	void substituteSuppliesComeAfterTheMainMaterialByPriority() throws Exception {
		// Filled in this order, so indexes run 0 to 3 from 5003 to 5004.
		int m3 = supply(5003L, "1", "2030-01-10", "pm_purorderbill");
		int m2 = supply(M2, "1", "2030-01-10", "pm_purorderbill");
		int m1 = supply(M1, "1", "2030-01-10", "pm_purorderbill");
		int m4 = supply(5004L, "1", "2030-01-10", "pm_purorderbill");
		ReplaceStruct rs = new ReplaceStruct();
		rs.setMainReplaceM(new ReplaceMaterialStruct(0, String.valueOf(M1), 0L, null, new HashMap<>()));
		// 5003 gets priority 2 and M2 priority 1; 5004 has no entry. The sort puts the main
		// material first, then substitutes by ascending priority, then unlisted materials.
		rs.setReplaceMs(new ArrayList<>(Arrays.asList(new ReplaceMaterialStruct(2, "5003", 0L, null, new HashMap<>()),
				new ReplaceMaterialStruct(1, String.valueOf(M2), 0L, null, new HashMap<>()))));
		List<Integer> rows = new ArrayList<>(Arrays.asList(m4, m3, m2, m1));
		assertEquals(Arrays.asList(m1, m2, m3, m4), ReplaceUtil.sortByReplace(env.sup, rows, rs));

		// 10 of the main material at 3 per unit, the substitute at 1 per unit, unit rounds up at 2 places
		RequireRowData rep = require(M2, "0", "2030-01-10");
		rep.update(RequireField.__CHILDQTY__.getName(), BigDecimal.ONE);
		rep.update(RequireField.BASEUNIT.getName(), 401L);
		// 10 × 1 ÷ 3 = 3.333…, rounded up to 3.34.
		eq("3.34", ReplaceUtil.calcReplaceMaterialQty(new BigDecimal("10"), new BigDecimal("3"), rep, env));
	}

	@Test
	void quotaSurplusCoversWholeDemandsAndSplitsChildren() throws Exception {
		RequireRowData r = require(M1, "4", "2030-01-10");
		RequireRowData rich = require(M1, "10", "2030-01-10");
		rich.update(RequireField.__QUOTA_SUPPLIER__.getName(), 7002L);
		RSMapping surplus = mapping(rich, "10");
		List<RSMapping> list = new ArrayList<>(Arrays.asList(surplus));
		RSMapping m = mapping(r, "4");
		// The surplus of 10 covers the whole demand of 4: 0 is returned, 10 - 4 = 6 stays on the
		// surplus, the demand takes supplier 7002, and no dependent require is created.
		eq("0", QuotaAllocationUtil.richMappingSupply(env, m, list, new HashMap<>()));
		eq("6", surplus.getrQty());
		assertEquals(7002L, r.getValue(RequireField.__QUOTA_SUPPLIER__.getName()));
		assertFalse(m.isCreateDepentRequire());
		// A demand with a different material attribute is not served from this surplus, so its 4
		// come back unchanged.
		RequireRowData otherAttr = require(M1, "4", "2030-01-10");
		otherAttr.update(RequireField.MATERIALATTR.getName(), 10030);
		eq("4", QuotaAllocationUtil.richMappingSupply(env, mapping(otherAttr, "4"), list, new HashMap<>()));

		// merged children 3 and 5 get 6 of a supplier: the first whole, the second split 3 + 2 left
		RSMapping parent = mapping(require(M1, "8", "2030-01-10"), "8");
		RSMapping c1 = mapping(require(M1, "3", "2030-01-11"), "3"), c2 = mapping(require(M1, "5", "2030-01-12"), "5");
		parent.setChildMappings(new ArrayList<>(Arrays.asList(c1, c2)));
		// Of the 6: c1 takes 3 whole and leaves the child list. c2 gives 3 to a new queued mapping
		// with no supplies and keeps 5 - 3 = 2.
		QuotaAllocationUtil.setSupplierChildMappings(env, parent, new BigDecimal("6"), 7003L, 88L, "PO-88");
		assertEquals(Arrays.asList(c2), parent.getChildMappings());
		assertEquals(7003L, c1.getRequire().getValue(RequireField.__QUOTA_SUPPLIER__.getName()));
		eq("2", c2.getrQty());
		RSMapping split = env.calcBalanceDetails().getUnVisitedMappings().get(0);
		eq("3", split.getrQty());
		assertEquals("PO-88", split.getRequire().getValue(RequireField.__BATCHPOLICY_BILLNUMBER__.getName()));
		assertTrue(split.getSupplys().isEmpty());

		// A mapping for 2 with the clear-require flag set, no children, and 2 as its before-merged
		// quantity.
		RSMapping rest = QuotaAllocationUtil.createRichEmptyRequire(env, parent, new BigDecimal("2"), 7004L, true);
		assertTrue(rest.isClearRequire());
		assertNull(rest.getChildMappings());
		eq("2", rest.getBeforeMergedQty());
	}

	@Test
	void reserveRecordsAreCreatedForTheDemandBill() throws Exception {
		// The demand is plan order 11, raised for sales order 21, entry 22. The supply is balance
		// 31, entry 32; the quantity is 4.
		Map<String, Object> p = new HashMap<>();
		p.put("bill_obj", "mrp_planorder");
		p.put("bill_id", 11L);
		p.put("bill_no", "PLO-11");
		p.put("ori_bill_obj", "sm_salorder");
		p.put("ori_bill_id", 21L);
		p.put("ori_billentry_id", 22L);
		p.put("ori_bill_no", "SO-21");
		p.put("bal_obj", "im_inv_realbalance");
		p.put("bal_id", 31L);
		p.put("bal_entryid", 32L);
		p.put("s_materiel", M1);
		p.put("base_qty", new BigDecimal("4"));
		p.put("isgenreserve", true);
		p.put("ocp_weak_qty", new BigDecimal("4"));
		// a weak record of another demand on the same supply gives up the 4
		String weak = "[{\"id\": 900, \"bill_id\": 41, \"billentry_id\": 42, \"bal_id\": 31, \"bal_entryid\": 32, \"isweak\": true, \"base_qty\": 5}]";
		// Seeds record 900 with 5 on the same balance entry into both record entities.
		DataStore.loadSeed("{\"entities\": {\"msplan_net_change_record\": " + weak + ", \"msmod_reserve_record\": " + weak + "}}");
		// Keyed as the bill entity and bill id joined by a dash, matching bill_obj and bill_id
		// above.
		Set<String> removed = new HashSet<>(Arrays.asList("mrp_planorder-11"));
		// One record is created, and the weak record drops from 5 to 5 - 4 = 1 in both entities.
		assertEquals(1, ReserveUtil.createReserveRecord(env, new ArrayList<>(Arrays.asList(p)), removed));
		eq("1", BusinessDataServiceHelper.loadSingle(900L, "msplan_net_change_record").getBigDecimal("base_qty"));
		eq("1", BusinessDataServiceHelper.loadSingle(900L, "msmod_reserve_record").getBigDecimal("qty"));
		// Excludes record 900 so only the records created here are loaded.
		QFilter[] mine = { new QFilter("id", "!=", 900L) };
		DynamicObject[] recs = BusinessDataServiceHelper.load("msplan_net_change_record", "id,bill_no,bill_id,isdepend,base_qty", mine);
		assertEquals(1, recs.length);
		// The new record takes the origin bill's number and is marked dependent.
		assertEquals("SO-21", recs[0].getString("bill_no"));
		assertTrue(recs[0].getBoolean("isdepend"));
		// The detail points at the new record, with the 4 required and the seeded run log's
		// number.
		DynamicObject[] details = BusinessDataServiceHelper.load("mrp_net_change_detail", "id,record_id,req_qty,type,runlog", null);
		assertEquals(recs[0].getLong("id"), details[0].getLong("record_id"));
		eq("4", details[0].getBigDecimal("req_qty"));
		assertEquals("RUN-BAL", details[0].getString("runlog"));
		// The reserve names origin bill 21, not plan order 11, and is not a prediction.
		DynamicObject[] reserves = BusinessDataServiceHelper.load("msmod_reserve_record", "id,bill_id,ispredict,bill_source", mine);
		assertEquals(1, reserves.length);
		assertEquals(21L, reserves[0].getLong("bill_id"));
		assertFalse(reserves[0].getBoolean("ispredict"));
	}

	@Test
	void reserveMappingRefreshedOnTheSameRecordsCountsEachReserveOnce() throws Exception {
		RequireRowData r = require(M1, "10", "2030-01-10");
		r.update(RequireField.BILLID.getName(), 21L);
		r.update(RequireField.BILLENTRYID.getName(), 22L);
		// Supply of 6 whose entry id 32 matches the record's bal_entryid.
		env.sup.setValue(SupplyField.BILLENTRYID.getName(), 32L, supply(M1, "6", "2030-01-10", "pm_purorderbill"));
		// The record is an array laid out by the reserve column index, with only the fields the
		// mapping needs set.
		Map<String, Integer> cols = ReserveUtil.getReserveColIndex();
		Object[] rec = new Object[cols.size()];
		rec[cols.get("bill_id")] = 21L;
		rec[cols.get("billentry_id")] = 22L;
		rec[cols.get("bal_entryid")] = 32L;
		rec[cols.get("base_qty")] = new BigDecimal("4");
		rec[cols.get("isweak")] = false;
		// Init followed by refresh on the same record must leave 4, not 8, on both the demand key
		// and the supply key.
		env.sup.initReserveMapping(env.req, Collections.singletonList(rec));
		env.sup.refreshReserveMapping(env.req, Collections.singletonList(rec));
		eq("4", env.sup.getR2Reserve().get("21-22").getReserveQty());
		eq("4", env.sup.getS2Reserve().get("0-32").getReserveQty());
	}

	@Test
	void inventoryPlanShortageRows() throws Exception {
		// Builds a detached row: index -1 and not added to the table, which stays at size 0.
		RequireRowData r = InvPlanUtil.createEmptyRequire(env, new BigDecimal("7"), 0L, 100L, M1, day("2030-01-15"), 61L, 62L, 3, "msplan_invlevel");
		assertEquals(-1, r.getRowIdx().intValue());
		assertEquals("ORG-100_M-1_3_2030-01-15", r.getValue(RequireField.BILLNUMBER.getName()));
		assertEquals(401L, r.getValue(RequireField.BASEUNIT.getName()));
		assertEquals(Boolean.TRUE, r.getValue(RequireField.IS_INV_WATER_LEVEL.getName()));
		assertEquals(0, env.req.size().intValue());
		// Not an inventory demand until PLANMODE is "A"; a DEMAND_PLANMODE of "D" makes it false
		// again.
		assertFalse(InvPlanUtil.isInvRequire(r));
		r.update(RequireField.PLANMODE.getName(), "A");
		assertTrue(InvPlanUtil.isInvRequire(r));
		r.update(RequireField.DEMAND_PLANMODE.getName(), "D");
		assertFalse(InvPlanUtil.isInvRequire(r));
		// no inventory level set in the plan: the row is left as it is
		InvPlanUtil.updateInvRequireFields(env, r, 100L, M1);
		// BILL_ENTITY is still the entity passed to createEmptyRequire.
		assertEquals("msplan_invlevel", r.getValue(RequireField.BILL_ENTITY.getName()));
	}

	/** 10 of M1 (4 on a PO) with M2 (12 on a PO) as its substitute, replaced by the given strategy. */
	List<RequireRowData> replace(String strategy) throws Exception {
		// Method "A", with the substitute's demand row attached.
		return replace(strategy, "A", true);
	}

	/**
	 * Supplies get indexes 0 (M1, 4) and 1 (M2, 12) because each caller starts from setUp's empty
	 * tables. subRow false leaves the substitute struct without a demand row. The struct is
	 * serialized onto the main row, and replaceOp returns the resulting demand rows.
	 */
	List<RequireRowData> replace(String strategy, String method, boolean subRow) throws Exception {
		RequireRowData r = require(M1, "10", "2030-01-10");
		RequireRowData sub = require(M2, "0", "2030-01-10");
		for (RequireRowData x : Arrays.asList(r, sub))
			x.update(RequireField.__CHILDQTY__.getName(), BigDecimal.ONE);
		sub.update(RequireField.REPLACEPRIORITY.getName(), 1);
		r.getOccupys().add(supply(M1, "4", "2030-01-10", "pm_purorderbill"));
		r.getOccupys().add(supply(M2, "12", "2030-01-10", "pm_purorderbill"));
		env.sup.lock(r.getOccupys(), r.getRowIdx()); // as the balance pass leaves them
		ReplaceStruct rs = new ReplaceStruct();
		rs.setReplaceStra(strategy);
		rs.setReplaceMethod(method);
		rs.setMainReplaceM(new ReplaceMaterialStruct(0, String.valueOf(M1), 0L, r, new HashMap<>()));
		rs.setReplaceMs(new ArrayList<>(Arrays.asList(new ReplaceMaterialStruct(1, String.valueOf(M2), 0L, subRow ? sub : null, new HashMap<>()))));
		r.update(RequireField.__REPLACE_STRUCT__.getName(), new kd.mmc.mrp.integrate.DataTranslator().serialize(rs));
		return ReplaceUtil.replaceOp(new ArrayList<>(), env.sup, r, env);
	}

	@Test
	void substituteChoiceByStrategy() throws Exception {
		// whole: the main material cannot cover 10, the substitute can, so all 10 go to M2
		List<RequireRowData> res = replace("1001");
		// One M2 row for 10, balanced on a split copy of 10. The M2 bill at index 1 keeps 12 - 10
		// = 2, and the M1 supply at index 0 is released.
		assertEquals(1, res.size());
		assertEquals(M2, res.get(0).getValue(RequireField.MATERIAL.getName()));
		eq("10", res.get(0).getValue(RequireField.QTY.getName()));
		assertTrue(res.get(0).isBalanced());
		int split = res.get(0).getOccupyList().get(0);
		eq("10", supQty(split));
		eq("2", supQty(1));
		assertFalse((Boolean) sv(SupplyField.__IS_OCCUPIED__, 0));
		assertEquals(Arrays.asList(0), env.sup.getCol(SupplyField.MATERIAL.getName()).get(M1), "the freed supply is found again");
		// One replace log row: 10 of M2.
		DynamicObject[] log = BusinessDataServiceHelper.load("mrp_replace_log", "id,material,repmaterial,repqty,runlogno", null);
		assertEquals(1, log.length);
		assertEquals(M2, log[0].getLong("repmaterial"));
		eq("10", log[0].getBigDecimal("repqty"));

		// mix: the main material's 4 first, the substitute gives the other 6
		DataStore.reset();
		setUp();
		res = replace("1002");
		// The M1 row keeps its 4 on supply 0, and the M2 row takes a split copy of 6, leaving 12 -
		// 6 = 6 on index 1.
		assertEquals(2, res.size());
		assertEquals(M1, res.get(0).getValue(RequireField.MATERIAL.getName()));
		eq("4", res.get(0).getValue(RequireField.QTY.getName()));
		assertEquals(Arrays.asList(0), res.get(0).getOccupyList());
		eq("6", res.get(1).getValue(RequireField.QTY.getName()));
		eq("6", supQty(res.get(1).getOccupyList().get(0)));
		eq("6", supQty(1));
	}

	@Test
	void substituteWithNoSubstituteLeftKeepsTheShortageOnTheMainMaterial() throws Exception {
		// the substitute has no demand row and is dropped: whole and mix both plan all 10 on M1
		for (String strategy : new String[] { "1001", "1002" }) {
			DataStore.reset();
			setUp();
			List<RequireRowData> res = replace(strategy, "B", false);
			assertEquals(1, res.size(), strategy);
			assertEquals(M1, res.get(0).getValue(RequireField.MATERIAL.getName()));
			eq("10", res.get(0).getValue(RequireField.QTY.getName()));
		}
	}

	@Test
	void planInfoAppliedToAnIndexedColumnMovesItsIndexEntry() throws Exception {
		// a demand without a supply org gets it from the material plan info
		RowData r = new RowData(env.req.getSrcDatas(), env.req.getColIdx(), new Object[env.req.getColIdx().size()], -1, ResType.REQUIRE);
		r.update(RequireField.MATERIAL.getName(), M1);
		int idx = env.req.fill(r);
		String org = RequireField.SUPPLYORGUNIT.getName();
		// Setting the org through applyColValues moves the row's index entry to 100 and leaves the
		// null entry as an empty list.
		env.req.applyColValues(Collections.singletonMap(idx, Collections.singletonMap(org, (Object) 100L)));
		assertEquals(Arrays.asList(idx), env.req.getCol(org).get(100L));
		assertTrue(env.req.getCol(org).get(null).isEmpty());
	}

	@Test
	void centerWarehouseSharedWithALaterInventoryStructMatches() throws Exception {
		// the demand org's center warehouse W1 is the supply org's second one
		env.getPriorityRelations().put(ORG, centers("W1"));
		env.getPriorityRelations().put("200", centers("W2", "W1"));
		RowData s = env.sup.fetchRow(supply(M1, "5", "2030-01-10", "pm_purorderbill"));
		s.update(SupplyField.SUPPLYORGUNIT.getName(), 200L);
		assertTrue(DataBalanceUtil.isCenterWarehouseCycleMatch(env, require(M1, "5", "2030-01-10"), s));
	}

	/**
	 * One inventory struct per warehouse under keys k0, k1 and so on, each flagged as containing
	 * its center warehouse.
	 */
	static SupplyStruct centers(String... warehouses) {
		SupplyStruct ss = new SupplyStruct();
		for (int i = 0; i < warehouses.length; i++) {
			InvSupplyStruct inv = new InvSupplyStruct();
			inv.setContainsCenterWarehouse(true);
			inv.setCenterWarehouseId(warehouses[i]);
			ss.getInvSupplys().put("k" + i, inv);
		}
		return ss;
	}
}
