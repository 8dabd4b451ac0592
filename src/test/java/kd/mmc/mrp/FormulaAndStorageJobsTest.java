/*
 * Exercises the formula engine and the row stores by calling them directly. The formula tests put
 * a requireData and a supplyData map into an ExprContext through the row and eval helpers, run an
 * Expr and check its value: branches, operator precedence, comparisons, list and text operators,
 * parse and arithmetic errors, and ElasticMetricCmp against a seeded calc log. The storage tests
 * fill GridData grids past the JVM-wide heap quota while counting spill files, query ColumnDatas
 * value indexes through filters and removed rows, and check the bit-set match that joins a value
 * index with a formula. Grids that share the quota are cleared in finally blocks so that later
 * checks find the quota and the spill directory as they were.
 */
package kd.mmc.mrp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.fomula.Expr;
import kd.mmc.mrp.framework.fomula.ExprContext;
import kd.mmc.mrp.framework.fomula.ParseException;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.GridData;
import kd.mmc.mrp.model.table.store.spill.DataSpillDiskResolver;
import kd.mmc.mrp.utils.bitset.BitSetFactory;
import kd.mmc.mrp.utils.bitset.IntBitSet;
import kd.mmc.mrp.utils.bitset.impl.FilterRoaringIntBitSet;
import kd.mmc.mrp.utils.bitset.impl.RoaringIntBitSet;

/** The formula and the row storage, run by direct calls. */
public class FormulaAndStorageJobsTest extends JobFixture {

	/**
	 * Builds a map from alternating key/value arguments; an odd count fails with
	 * ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps its last value. The
	 * keys are upper case, and the first formula test expects #MaterialAttr and #Qty to find
	 * MATERIALATTR and QTY.
	 */
	static Map<String, Object> row(Object... kv) {
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static Object eval(String formula, Map<String, Object> require, Map<String, Object> supply) throws ParseException {
		ExprContext ctx = new ExprContext();
		ctx.addPreDefinedParam("requireData", require);
		ctx.addPreDefinedParam("supplyData", supply);
		return new Expr(formula).execute(ctx);
	}

	static Object eval(String formula) throws ParseException {
		// Default inputs: required QTY 10 and ATTR '10030', supplied QTY 4. For example,
		// @requireData.#QTY - @supplyData.#QTY * 2 gives 10 - 8 = 2.
		return eval(formula, row("QTY", new BigDecimal("10"), "ATTR", "10030"), row("QTY", new BigDecimal("4")));
	}

	// formula

	@Test
	void formulaPicksItsBranchFromRequireAndSupplyFields() throws Exception {
		// One parsed Expr is reused across four contexts. With attr 10030 and supply 12 > 10 it
		// returns '001'. With supply 9 the first test fails and, because supply is not 0, the
		// second fails too, so the list is returned. Attr 10040 gives '002', and attr 10050 falls
		// to the list.
		Expr expr = new Expr("if (@requireData.#MaterialAttr = '10030' AND @supplyData.#Qty > @requireData.#Qty) return '001'; "
				+ "else if (@requireData.#MaterialAttr = '10040' OR @supplyData.#Qty = 0) return '002'; else return ['003', '004'];");
		String[] attrs = {"10030", "10030", "10040", "10050"};
		Object[] supplyQty = {new BigDecimal("12"), new BigDecimal("9"), new BigDecimal("9"), new BigDecimal("9")};
		Object[] expected = {"001", new Object[] {"003", "004"}, "002", new Object[] {"003", "004"}};
		for (int i = 0; i < attrs.length; i++) {
			ExprContext ctx = new ExprContext();
			ctx.addPreDefinedParam("requireData", row("MATERIALATTR", attrs[i], "QTY", new BigDecimal("10")));
			ctx.addPreDefinedParam("supplyData", row("QTY", supplyQty[i]));
			Object result = expr.execute(ctx);
			// A list result comes back as Object[], and assertEquals would compare arrays by
			// identity, so arrays go through assertArrayEquals.
			if (expected[i] instanceof Object[]) {
				assertArrayEquals((Object[]) expected[i], (Object[]) result, "case " + i);
			} else {
				assertEquals(expected[i], result, "case " + i);
			}
			// The test expects the context's stack to be empty after each execute.
			assertTrue(ctx.getStack().isEmpty());
		}
	}

	@Test
	void elseIfChainsLineBreaksAndSignedBracketsEvaluate() throws Exception {
		// The newline between branches must parse as whitespace; QTY 1 to 3 each select their own
		// branch, and 4 falls through to the final else.
		String chain = "if (@requireData.#QTY = 1) return 'a'; else if (@requireData.#QTY = 2) return 'b';\n"
				+ "else if (@requireData.#QTY = 3) return 'c'; else return 'd';";
		for (String[] c : new String[][] {{"1", "a"}, {"2", "b"}, {"3", "c"}, {"4", "d"}}) {
			assertEquals(c[1], eval(chain, row("QTY", new BigDecimal(c[0])), row()), c[0]);
		}
		// The signed-bracket forms run under a preemptive five-second limit, so evaluation that
		// never finishes fails the test rather than hanging the run.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			assertEquals(new BigDecimal("-6"), eval("-(1 + 2) * 2"));
			// With supply QTY 4 the divisor is -(4 - 2) = -2, so 8 / -2 = -4; compareTo ignores
			// the scale that the quotient may carry.
			assertEquals(0, new BigDecimal("-4").compareTo((BigDecimal) eval("8 / -(@supplyData.#QTY - 2)")));
		});
	}

	@Test
	void arithmeticBindsByPrecedenceAndReadsDecimals() throws Exception {
		assertEquals(new BigDecimal("7"), eval("2 * 3 + 1"));
		assertEquals(new BigDecimal("7"), eval("1 + 2 * 3"));
		// Left association gives (10 - 2) - 3 = 5; grouping from the right would give 11.
		assertEquals(new BigDecimal("5"), eval("10 - 2 - 3"));
		assertEquals(0, new BigDecimal("4").compareTo((BigDecimal) eval("8 * 2 / 4")));
		// Traced as 1 - 6 + 2 - 1 = -4; this result contains a division, so it is compared by
		// value.
		assertEquals(0, new BigDecimal("-4").compareTo((BigDecimal) eval("1 - 2 * 3 + 4 / 2 - 1")));
		assertEquals(new BigDecimal("9"), eval("(1 + 2) * 3"));
		assertEquals(new BigDecimal("2.5"), eval("1.5 + 1"));
		// assertEquals on BigDecimal also compares scale, so the product must come out as -4.50
		// with two decimals, not -4.5.
		assertEquals(new BigDecimal("-4.50"), eval("3 * -1.50"));
		assertEquals(new BigDecimal("2"), eval("@requireData.#QTY - @supplyData.#QTY * 2"));
		assertEquals(new BigDecimal("1"), eval("7 % 3"));
		// Arithmetic binds tighter than '=', so both sides are computed before they are compared.
		assertEquals(Boolean.TRUE, eval("2 * 3 + 1 = 7"));
		assertEquals(Boolean.TRUE, eval("1 = 2 * 3 - 5"));
	}

	@Test
	void comparisonsAreNumericForNumbersAndTextOtherwise() throws Exception {
		assertEquals(Boolean.TRUE, eval("9 < 10"));
		assertEquals(Boolean.TRUE, eval("9 <= 10"));
		assertEquals(Boolean.TRUE, eval("10 >= 9"));
		assertEquals(Boolean.TRUE, eval("10 > 9"));
		assertEquals(Boolean.TRUE, eval("@requireData.#QTY > @supplyData.#QTY"));
		assertEquals(Boolean.FALSE, eval("@requireData.#QTY <= @supplyData.#QTY"));
		assertEquals(Boolean.TRUE, eval("'b' >= 'a'"));
		assertEquals(Boolean.TRUE, eval("@requireData.#NOPE < 1"), "null sorts first");
		assertEquals(Boolean.TRUE, eval("@requireData.#ATTR = 10030"), "equality on the text form");
		assertEquals(Boolean.TRUE, eval("@requireData.#ATTR <> '10040'"));
	}

	@Test
	void connectorsListsAndTextOperators() throws Exception {
		// ATTR matches, but supply 4 > 5 does not, so AND is false; in the next check OR holds
		// through 4 < 5.
		assertEquals(Boolean.FALSE, eval("@requireData.#ATTR = '10030' AND @supplyData.#QTY > 5"));
		assertEquals(Boolean.TRUE, eval("@requireData.#ATTR = '10040' OR @supplyData.#QTY < 5"));
		// The bracketed OR is TRUE, and the test expects TRUE <> 1 to be false, so a boolean
		// compares equal to 1.
		assertEquals(Boolean.FALSE, eval("(@requireData.#ATTR = '10030' or @supplyData.#QTY = 1) <> 1"));
		assertEquals(Boolean.TRUE, eval("@requireData.#ATTR in ['10040', '10030']"));
		assertEquals(Boolean.FALSE, eval("@requireData.#ATTR not in ['10040', '10030']"));
		assertEquals("y", eval("if (@requireData.#ATTR in ['10040', '10030']) return 'y'; else return 'n';"));
		// '%' is a wildcard: '100%' matches any text starting with 100, and '%40' requires text
		// ending in 40.
		assertEquals(Boolean.TRUE, eval("@requireData.#ATTR like '100%'"));
		assertEquals(Boolean.FALSE, eval("@requireData.#ATTR like '%40'"));
		assertEquals(Boolean.TRUE, eval("@requireData.#NOPE is null"));
		assertEquals(Boolean.TRUE, eval("@supplyData.#QTY is not null"));
	}

	@Test
	void listsEndAtTheirBracketNumbersEqualByValueAndDivisionKeepsTheFraction() throws Exception {
		Map<String, Object> require = row("QTY", new BigDecimal("120")), supply = row("QTY", new BigDecimal("45.5"));
		// The list literal must close at its bracket inside a larger expression.
		assertEquals(Boolean.TRUE, eval("@requireData.#QTY in [100, 120]", require, supply));
		assertArrayEquals(new Object[] {new BigDecimal("1"), new BigDecimal("45.5")}, (Object[]) eval("[1, @supplyData.#QTY]", require, supply));
		// 45.5 * 2 = 91 and 120 in [120.0, 1] hold only if numbers compare by value, unlike
		// BigDecimal.equals, which also weighs scale.
		assertEquals(Boolean.TRUE, eval("@supplyData.#QTY * 2 = 91 AND 120 in [120.0, 1]", require, supply));
		assertEquals(Boolean.FALSE, eval("0.5 * 4 <> 2"));
		// 7 / 2 gives 3.5 rather than 3, and 1.5 / 2 gives 0.75, so division keeps the fraction.
		assertEquals(0, new BigDecimal("3.5").compareTo((BigDecimal) eval("7 / 2")));
		assertEquals(0, new BigDecimal("0.75").compareTo((BigDecimal) eval("1.5 / 2")));
	}

	@Test
	void malformedFormulasFail() {
		// An unknown operator fails while the constructor parses, but division by zero and
		// subtraction of text fail only on execute. Their exceptions reach the caller unwrapped.
		assertThrows(ParseException.class, () -> new Expr("1 $ 2"));
		assertThrows(ArithmeticException.class, () -> eval("1 / 0"));
		assertThrows(NumberFormatException.class, () -> eval("@requireData.#ATTR - 'x'"));
	}

	@Test
	void elasticMetricMatchesLevelByLevelThroughTheDefinedReplacements() throws Exception {
		// The nanoTime suffix gives each run its own mrpid.
		String ctxId = "lib-flex-" + System.nanoTime();
		// Seeds calc log 9 and a flexible-metric definition GRADE whose source 1 may be replaced
		// by target 3 with priority 2 and target 2 with priority 1.
		DataStore.loadSeed("{\"entities\": {\"mrp_caculate_log\": [{\"id\": 9, \"runtype\": \"A\", \"mrpid\": \"" + ctxId + "\"}],"
				+ "\"msplan_flexmetricdefine\": [{\"id\": 21, \"number\": \"GRADE\", \"entryentity\": [{\"source_bd_id\": 1, "
				+ "\"subentryentity\": [{\"target_bd_id\": 3, \"priority\": 2}, {\"target_bd_id\": 2, \"priority\": 1}]}]}]}}");
		IMRPEnvProvider env = MRPIntegrateFactory.createMRPEnv(BusinessDataServiceHelper.loadSingle(9L, "mrp_caculate_log"));
		try {
			// Arguments: the required and supplied values, the metric names in part order, and the
			// separator that splits each value into those parts.
			Expr expr = new Expr("ElasticMetricCmp(@requireData.#FLEX, @supplyData.#FLEX, ['GRADE', 'COLOR'], '-')");
			// Against demand '1-red': grades 2 and 3 match as replacements of 1, grade 4 is not a
			// defined replacement, blue differs on COLOR, and '1-red-x' has three parts for two
			// names.
			String[] supplies = {"1-red", "2-red", "3-red", "4-red", "1-blue", "1-red-x"};
			boolean[] matches = {true, true, true, false, false, false};
			for (int i = 0; i < supplies.length; i++) {
				ExprContext ctx = new ExprContext();
				ctx.addPreDefinedParam("__MRP_CTX_ID__", env);
				ctx.addPreDefinedParam("requireData", row("FLEX", "1-red"));
				ctx.addPreDefinedParam("supplyData", row("FLEX", supplies[i]));
				// The result has three elements: the match flag, then the separator and the metric
				// names passed in.
				Object[] result = (Object[]) expr.execute(ctx);
				assertEquals(matches[i], result[0], supplies[i]);
				assertEquals("-", result[1]);
				assertArrayEquals(new Object[] {"GRADE", "COLOR"}, (Object[]) result[2]);
			}
			// Targets come back in priority order, so 2 (priority 1) precedes 3 (priority 2)
			// although the seed lists 3 first.
			assertEquals(Arrays.asList("2", "3"), kd.mmc.mrp.framework.fomula.token.MethodToken.getRelations(env, "GRADE").get("1"),
					"replacements by priority");
			// This context sets cycle count 2 and passes no environment; the test expects no match
			// even for identical values.
			ExprContext later = new ExprContext();
			later.addPreDefinedParam("__MRP_CYCLE_CNT__", "2");
			later.addPreDefinedParam("requireData", row("FLEX", "1-red"));
			later.addPreDefinedParam("supplyData", row("FLEX", "1-red"));
			assertEquals(Boolean.FALSE, ((Object[]) expr.execute(later))[0], "later cycles do not match");
		} finally {
			// Runs even when an assertion fails, so the cached GRADE relations of this environment
			// are always dropped.
			MRPCacheManager.clearCache(env);
		}
	}

	// row storage

	/** The JVM-wide heap quota of RandomAccessStore, as MRPHeapLimitPolicy sizes it from the max heap. */
	static int heapQuota() {
		// The heap size is truncated to whole GiB with a floor of 1: a 4 GiB max heap gives
		// 2,000,000 rows, and anything under 1 GiB gives 500,000.
		return 500000 * Math.max((int) (Runtime.getRuntime().maxMemory() / 1024.0 / 1024.0 / 1024.0), 1);
	}

	static int spillFiles() {
		// File.list returns null when the spill directory does not exist yet, which counts as zero
		// files.
		String[] names = new File(DataSpillDiskResolver.MRP_TMP_DIR).list((d, n) -> n.endsWith(".dat"));
		return names == null ? 0 : names.length;
	}

	@Test
	void memDiskGridSpillsPastTheHeapQuotaAndReadsBackInOrder() {
		// Three rows past the quota force a spill; on a 2 GiB heap that is 1,000,003 rows.
		int total = heapQuota() + 3;
		int filesBefore = spillFiles();
		// clear in finally runs even when a check fails, so this grid's spill file and quota share
		// do not carry into the later checks.
		GridData.Grid rows = new GridData("MEM-DISK").getDatas();
		try {
			fillAndReadBack(rows, total, filesBefore);
		} finally {
			rows.clear();
		}
		assertTrue(rows.isEmpty());
		assertEquals(filesBefore, spillFiles(), "clear removes the spill file");

		GridData small = new GridData("MEM-DISK");
		small.getDatas().addAll(Arrays.asList(new Object[] {"a"}, new Object[] {"x"}));
		// update replaces row 1 in place, and iteration yields rows in insertion order.
		small.getDatas().update(1, new Object[] {"b"});
		List<Object> read = new ArrayList<>();
		for (Object[] r : small.getDatas()) {
			read.add(r[0]);
		}
		assertEquals(Arrays.asList("a", "b"), read);
		// Clearing the first grid released its quota share, so these two rows stay in memory and
		// no new spill file appears.
		assertEquals(filesBefore, spillFiles(), "the freed quota holds new rows on the heap again");
		small.getDatas().clear();

		// spilled rows iterate in order after the heap rows, an updated one in its place
		GridData filler = new GridData("MEM-DISK");
		// filler takes the whole JVM-wide quota, so every row of the next grid goes straight to
		// disk.
		int quota = heapQuota();
		for (int i = 0; i < quota; i++) {
			filler.getDatas().add(new Object[] {i});
		}
		GridData spilled = new GridData("MEM-DISK");
		try {
			for (int i = 0; i < 5; i++) {
				spilled.getDatas().add(new Object[] {"s" + i, new BigDecimal(i)});
			}
			// The update of a spilled row, including a null cell, must be visible where iteration
			// reaches that index.
			spilled.getDatas().update(1, new Object[] {"u1", null});
			List<Object> spilledRead = new ArrayList<>();
			for (Object[] r : spilled.getDatas()) {
				spilledRead.add(r[0] + "=" + r[1]);
			}
			assertEquals(Arrays.asList("s0=0", "u1=null", "s2=2", "s3=3", "s4=4"), spilledRead);
			spilled.getDatas().add(new Object[] {"s5", null});
			// The add after the update must land at index 5, so the update must not shift the
			// append position.
			assertArrayEquals(new Object[] {"s5", null}, spilled.getDatas().get(5), "a write after an update keeps the index");
			assertArrayEquals(new Object[] {"s0", new BigDecimal(0)}, spilled.getDatas().get(0));
		} finally {
			spilled.getDatas().clear();
			filler.getDatas().clear();
		}
	}

	/**
	 * Expects exactly one new spill file for the overflow, then reads by index, iterates from 0,
	 * and updates the next-to-last row while checking that the last row is unchanged.
	 */
	static void fillAndReadBack(GridData.Grid rows, int total, int filesBefore) {
		for (int i = 0; i < total; i++) {
			rows.add(new Object[] {i, "r" + i});
		}
		assertEquals(total, rows.size());
		assertEquals(filesBefore + 1, spillFiles(), "the rows past the quota went to a spill file");
		// With total = quota + 3, these five indexes run from quota - 2 to quota + 2, so the first
		// two reads come from the heap and the last three from the spill file.
		for (int i = total - 5; i < total; i++) {
			assertArrayEquals(new Object[] {i, "r" + i}, rows.get(i));
		}
		int n = 0;
		for (Object[] r : rows) {
			assertEquals(n++, r[0]);
		}
		assertEquals(total, n);
		// Index total - 2 is quota + 1, a spilled row, so this update writes to disk.
		rows.update(total - 2, new Object[] {-1, "changed"});
		assertArrayEquals(new Object[] {-1, "changed"}, rows.get(total - 2));
		assertArrayEquals(new Object[] {total - 1, "r" + (total - 1)}, rows.get(total - 1));
	}

	@Test
	void memOnlyGridAddsAcrossBuffersAndRejectsUnknownTypes() {
		GridData.Grid rows = new GridData("MEM-ONLY").getDatas();
		assertTrue(rows.isEmpty());
		// 6002 rows are added so that the reads and the update near the end check that indexes
		// stay continuous as the memory-only grid grows.
		for (int i = 0; i < 6002; i++) {
			rows.add(new Object[] {i});
		}
		assertEquals(6002, rows.size());
		assertEquals(5999, rows.get(5999)[0]);
		assertEquals(6001, rows.get(6001)[0]);
		rows.update(6000, new Object[] {"x"});
		int n = 0;
		for (Object[] r : rows) {
			assertEquals(n == 6000 ? "x" : (Object) n, r[0]);
			n++;
		}
		assertEquals(6002, n);
		rows.clear();
		assertTrue(rows.isEmpty());
		// The test expects a null grid for the type name MEM-REDIS and an IllegalArgumentException
		// for the name MEM.
		assertNull(new GridData("MEM-REDIS").getDatas());
		assertThrows(IllegalArgumentException.class, () -> new GridData("MEM"));
	}

	/**
	 * Row i holds values[i]. The tests show the first value setting the key type: a Long first
	 * makes later text parse as a number, and a String first turns later numbers into text.
	 */
	static ColumnDatas column(Object... values) {
		ColumnDatas col = new ColumnDatas();
		for (int i = 0; i < values.length; i++) {
			col.put((Comparable<?>) values[i], i);
		}
		return col;
	}

	static IntBitSet bits(int... rows) {
		IntBitSet set = BitSetFactory.createIntBitSet();
		for (int r : rows) {
			set.set(r);
		}
		return set;
	}

	@Test
	void columnIndexFindsRowsByValueWithinFilterAndRemovedRows() {
		// Rows: 0=5L, 1="7", 2=null, 3=5, 4=7.9, 5=9L, which gives keys 5 (rows 0 and 3), 7 (rows
		// 1 and 4), null (row 2) and 9 (row 5).
		ColumnDatas col = column(5L, "7", null, 5, new BigDecimal("7.9"), 9L);
		assertEquals(Arrays.asList(0, 3), col.get(5L), "Integer 5 is keyed as Long 5");
		assertEquals(Arrays.asList(1, 4), col.get(7), "\"7\" and 7.9 are keyed as Long 7");
		assertEquals(Arrays.asList(2), col.get(null));
		assertEquals(Integer.valueOf(1), col.getFirstNoCheck("7"));
		assertEquals(Integer.valueOf(-1), col.getFirstNoCheck(8L));
		assertEquals(3, col.size());
		// over(7, true) is expected to return the rows keyed 5 and 7 in row order, and less(7,
		// false) the rows keyed 9 or null.
		assertEquals(Arrays.asList(0, 1, 3, 4), col.over(7L, true));
		assertEquals(Arrays.asList(2, 5), col.less(7L, false), "keys above 7 and the nulls");

		// With filter {0, 1, 3} and removed {3}, only row 0 of the key-5 rows remains. mergeFilter
		// then adds row 4, so both key-7 rows show, and lockRows hides row 4 again.
		col.setFilter(new HashSet<>(Arrays.asList(0, 1, 3)));
		col.setRemovedRows(new HashSet<>(Arrays.asList(3)));
		assertEquals(Arrays.asList(0), col.get(5L));
		col.mergeFilter(new HashSet<>(Arrays.asList(4)));
		assertEquals(Arrays.asList(1, 4), col.get(7L));
		col.lockRows(new HashSet<>(Arrays.asList(4)));
		assertEquals(Arrays.asList(1), col.get(7L));
		col.setFilter(new HashSet<>());
		assertTrue(col.get(5L).isEmpty(), "an empty filter hides every row");

		RoaringIntBitSet host = (RoaringIntBitSet) bits(1, 2);
		// The clone gets one set and one remove, so either change reaching the host would show in
		// the host's list.
		IntBitSet copy = new FilterRoaringIntBitSet(null, null, host).clone();
		copy.set(3);
		copy.remove(1);
		assertEquals(Arrays.asList(1, 2), ColumnDatas.toList(host), "a filtered set's copy leaves its host alone");

		ColumnDatas text = column("b", "a", 3);
		assertEquals(Arrays.asList(2), text.get(3), "a String column keys 3 as \"3\"");
		// A Boolean is rejected as a key type, and a Long column fails on text that does not parse
		// as a number.
		assertThrows(MRPBizException.class, () -> column(Boolean.TRUE));
		assertThrows(NumberFormatException.class, () -> column(1L, "x"));
	}

	@Test
	void bitSetMatchKeepsValueMatchesAndRowsTheFormulaDoesNotExclude() throws Exception {
		// Rows 0 to 4 hold A, B, null, empty text and C, paired by index with supply QTY 1, 8, 9,
		// 9 and 2.
		ColumnDatas col = column("A", "B", null, "", "C");
		List<Map<String, Object>> supplies = Arrays.asList(row("QTY", new BigDecimal("1")), row("QTY", new BigDecimal("8")),
				row("QTY", new BigDecimal("9")), row("QTY", new BigDecimal("9")), row("QTY", new BigDecimal("2")));
		IntBitSet all = bits(0, 1, 2, 3, 4);
		// A row whose value differs from the wanted one is dropped when this formula holds, that
		// is, when its supply is below the requirement.
		Expr excludeSmall = new Expr("@supplyData.#QTY < @requireData.#QTY");
		Map<String, Object> require = row("QTY", new BigDecimal("5"));

		IntBitSet kept = col.getAsBitSet(require, all, "A", excludeSmall, false, supplies::get);
		assertEquals(Arrays.asList(0, 1, 2, 3), ColumnDatas.toList(kept), "row 4 differs and the formula holds for it");
		kept = col.getAsBitSet(require, bits(1, 4), "A", excludeSmall, false, supplies::get);
		assertEquals(Arrays.asList(1), ColumnDatas.toList(kept));
		// With required QTY 10, every row other than row 0 has QTY below 10, so rows 2 and 3 (QTY
		// 9) survive only because the true flag counts null and empty as matches.
		kept = col.getAsBitSet(row("QTY", new BigDecimal("10")), all, "A", excludeSmall, true, supplies::get);
		assertEquals(Arrays.asList(0, 2, 3), ColumnDatas.toList(kept), "null and empty count as matches");
		kept = col.getAsBitSet(require, all, "B", null, false, supplies::get);
		assertEquals(Arrays.asList(1), ColumnDatas.toList(kept), "no formula: value matches only");
		// An empty candidate set yields an empty result even with a formula.
		assertEquals(0, col.getAsBitSet(require, bits(), "A", excludeSmall, false, supplies::get).cardinate());

		// {1, 3, 5} and {3, 5, 7} gives {3, 5}; or {9} gives {3, 5, 9}; removing 5 leaves {3, 9}.
		IntBitSet a = bits(1, 3, 5);
		a.and(bits(3, 5, 7));
		a.or(bits(9));
		a.remove(5);
		assertEquals(Arrays.asList(3, 9), ColumnDatas.toList(a));
		assertFalse(a.get(5));
		// The clone gets 4 while the original's cardinality stays 2, so the clone does not share
		// its bits.
		IntBitSet copy = a.clone();
		copy.set(4);
		assertEquals(2, a.cardinate());
	}
}
