/*
 * Checks two things by direct calls: DataSourceUtil.checkExpr lists field names an entity lacks
 * and throws AlgoException on unparsable input, and the MRP work-calendar manager builds one
 * calendar per requiring org from seeded plan calendars. env seeds the CALENDARS store, builds the
 * calc environment from run log 9 and gives it a plan with fixed periods. Each calendar test calls
 * initWorkCalendars before its date lookups. DataStore.reset clears the store between scenarios so
 * env can seed it again.
 */
package kd.mmc.mrp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.algo.AlgoException;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.utils.DataSourceUtil;
import kd.mmc.mrp.utils.SqlExprParser;

/** The SQL-expression check and the work calendars, run by direct calls. */
public class SqlCheckAndCalendarJobsTest extends JobFixture {

	// SQL-expression check

	@Test
	void sqlExpressionCheckReportsUnknownFields() {
		// Every name exists on mrp_caculate_log or under its plangram reference, so nothing is
		// reported.
		assertEquals(Collections.emptyList(), DataSourceUtil.checkExpr(
				"mrp_caculate_log.runtype = 'A' and plangram.number like 'PP%' and startdate is not null", "mrp_caculate_log"));
		// Unknown names come back in the order they appear, a dotted path included; literals and
		// operators are never listed.
		assertEquals(Arrays.asList("nofield", "plangram.nope"), DataSourceUtil.checkExpr(
				"(nofield + 1) * 2 > 3 or plangram.nope in ('a', 'b')", "mrp_caculate_log"));

		// invalid expressions are rejected
		AlgoException e = assertThrows(AlgoException.class, () -> DataSourceUtil.checkExpr("runtype = ", "mrp_caculate_log"));
		// A trailing operator with no right operand fails, and the message quotes the whole input.
		assertTrue(e.getMessage().startsWith("Parser 'runtype = ' error:"), e.getMessage());
		e = assertThrows(AlgoException.class, () -> new SqlExprParser().parseExpr("qty 2"));
		// Two operands with no operator between them fail at the second one.
		assertTrue(e.getMessage().endsWith("unexpected '2'"), e.getMessage());
		// An unclosed function call and an unterminated string literal are also rejected.
		assertThrows(AlgoException.class, () -> DataSourceUtil.checkFunCall("round(qty,"));
		assertThrows(AlgoException.class, () -> new SqlExprParser().parseExpr("'open"));
	}

	// work calendars

	static final String CALENDARS = "{\"entities\": {"
			+ "\"bos_org\": [{\"id\": 1, \"number\": \"O1\", \"name\": \"Org one\"}, {\"id\": 2, \"number\": \"O2\", \"name\": \"Org two\"},"
			+ " {\"id\": 3, \"number\": \"O3\", \"name\": \"Org three\"}],"
			+ "\"mrp_caculate_log\": [{\"id\": 9, \"runtype\": \"A\", \"mrpid\": \"lib-cal\", \"plandate\": \"2026-03-04 10:30:00\"}],"
			+ "\"mrp_plancalendar\": ["
			// org 1: the 4th is a holiday, the 5th a half working day; a second, non-default calendar is ignored
			+ "{\"id\": 10, \"createorg\": 1, \"enable\": \"1\", \"status\": \"C\", \"isfault\": false, \"dateentry\": ["
			+ "  {\"workdate\": \"2026-03-04\", \"datetype\": 1}]},"
			+ "{\"id\": 11, \"createorg\": 1, \"enable\": \"1\", \"status\": \"C\", \"isfault\": true, \"dateentry\": ["
			+ "  {\"workdate\": \"2026-03-02\", \"datetype\": 1}, {\"workdate\": \"2026-03-03\", \"datetype\": 1},"
			+ "  {\"workdate\": \"2026-03-04\", \"datetype\": 3}, {\"workdate\": \"2026-03-05\", \"datetype\": 2},"
			+ "  {\"workdate\": \"2026-03-06\", \"datetype\": 1}, {\"workdate\": \"2026-03-07\", \"datetype\": 4}]},"
			+ "{\"id\": 12, \"createorg\": 2, \"enable\": \"1\", \"status\": \"C\", \"isfault\": true, \"dateentry\": ["
			+ "  {\"workdate\": \"2026-03-03\", \"datetype\": 1}, {\"workdate\": \"2026-03-04\", \"datetype\": 1},"
			+ "  {\"workdate\": \"2026-03-05\", \"datetype\": 1}]},"
			// org 3: only a disabled and an unaudited calendar
			+ "{\"id\": 13, \"createorg\": 3, \"enable\": \"0\", \"status\": \"C\", \"isfault\": true, \"dateentry\": ["
			+ "  {\"workdate\": \"2026-03-04\", \"datetype\": 1}]},"
			+ "{\"id\": 14, \"createorg\": 3, \"enable\": \"1\", \"status\": \"A\", \"isfault\": true, \"dateentry\": ["
			+ "  {\"workdate\": \"2026-03-04\", \"datetype\": 1}]}"
			+ "]}}";

	/** The calc environment of a seeded run log, with a plan of the given requiring orgs and periods. */
	static IMRPEnvProvider env(String... orgs) {
		// Seeds three orgs, run log 9 planned on 4 March at 10:30, and five plan calendars.
		DataStore.loadSeed(CALENDARS);
		IMRPEnvProvider env = MRPIntegrateFactory.createMRPEnv(BusinessDataServiceHelper.loadSingle(9L, "mrp_caculate_log"));
		// Fixes the require delay at 1, the supply delay at 2 and the outlook at 3 periods, so the
		// window dates below are predictable.
		PlanModel plan = new PlanModel(env) {
			@Override
			public int requireDelayPeriod() {
				return 1;
			}

			@Override
			public int supplyDelayPeriod() {
				return 2;
			}

			@Override
			public int getPlanOutLook() {
				return 3;
			}
		};
		// Org ids go in as strings, the same keys the calendar lookups take.
		plan.getRequirorgs().addAll(Arrays.asList(orgs));
		return env;
	}

	@Test
	void workCalendarsOfTwoOrgsGiveTheirPlanWindows() throws Exception {
		IMRPEnvProvider env = env("1", "2");
		MRPWorkCalendarManager calendars = env.dateManager();
		// One calendar per requiring org; for org 1 the default calendar 11 is used rather than
		// calendar 10.
		assertEquals(2, calendars.initWorkCalendars());
		// org 1 plans on a holiday: it counts as the 3rd, and the windows step over working days only
		assertEquals(at("2026-03-02"), calendars.getBeginDateRequire("1", null));
		// Stepping back from the 3rd reaches the 2nd and then 1 March, which lies before the first
		// calendar date.
		assertEquals(at("2026-03-01"), calendars.getBeginDateSupply("1", null), "before the calendar: natural days");
		assertEquals(at("2026-03-08"), calendars.getEndDateOutLook("1", null), "after the calendar: natural days");
		assertEquals(2, calendars.getPlanDatePeriod("1", null));
		// For org 2 the 4th is a working day, so one period back gives the 3rd.
		assertEquals(at("2026-03-03"), calendars.getBeginDateRequire("2", null));
		// From the 4th, the 5th is the last calendar day, then the 6th and 7th count as natural
		// days.
		assertEquals(at("2026-03-07"), calendars.getEndDateOutLook("2", null));
		assertEquals(2, calendars.getPlanDatePeriod("2", null));
		// Moving forward from the holiday on the 4th lands on the half working day, the 5th.
		assertEquals(at("2026-03-05"), calendars.get("1").getDate(at("2026-03-04"), false).getTime());
		// Org 3 has no calendar, so the lookup returns org 2's calendar object itself.
		assertSame(calendars.get("2"), calendars.get("3", "2"), "falls back to the second org");

		// missing calendars fail the run and the lookup
		DataStore.reset();
		// Org 3 has only a disabled calendar and one with status A, and neither is taken.
		MRPWorkCalendarManager missing = env("1", "3").dateManager();
		MRPBizException e = assertThrows(MRPBizException.class, missing::initWorkCalendars);
		assertTrue(e.getMessage().endsWith("Org three(O3)"), e.getMessage());

		KDBizException notFound = assertThrows(KDBizException.class, () -> missing.get("3", "2"));
		// The lookup message gives number then name plus the fallback org id, while the init
		// message gives name then number.
		assertTrue(notFound.getMessage().contains("O3(Org three)") && notFound.getMessage().contains("id: 2"), notFound.getMessage());
	}

	@Test
	void datesBeyondTheCalendarCountNaturalDays() throws Exception {
		MRPWorkCalendarManager calendars = env("2").dateManager();
		assertEquals(1, calendars.initWorkCalendars());
		// org 2 works 3 to 5 March; before and after, every day counts
		assertEquals(at("2026-03-13"), calendars.get("2").getDate(at("2026-03-10"), false, 3).getTime());
		// Before the calendar, stepping back one day from 27 February gives the 26th.
		assertEquals(at("2026-02-26"), calendars.get("2").getDate(at("2026-02-27"), true, 1).getTime());
		// A date before the calendar's first day has work-day sequence 0.
		assertEquals(0, calendars.get("2").getWorkDaySeq(at("2026-03-02")));
	}
}
