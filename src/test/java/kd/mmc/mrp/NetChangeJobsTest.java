/*
 * Drives net change handling on business events, the reserve sync service and the plan-order
 * auto-drop plugin against examples/netchange.json, and checks the net change record table after
 * each step. Most tests load the seed through the host's start and then feed events to
 * NetChangeCommonPlugin through event(), or call NetChangeSynServiceImpl directly. records()
 * renders the table as id=base_qty in id order, so each state is compared as a single string
 * against SEEDED or a variant of it. Tests that need another configuration empty the store and
 * start the host again on a seedWith copy with one row rewritten.
 */
package kd.mmc.mrp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.mservice.fetch.NetChangeSynServiceImpl;
import kd.mmc.mrp.mservice.netchange.businessevent.NetChangeCommonPlugin;
import kd.mmc.mrp.mservice.planorder.businessevent.PlanOrderAutoDropPlugin;

/** Net change on business events, net change sync and plan-order auto-drop, on examples/netchange.json. */
public class NetChangeJobsTest extends JobFixture {
	static final String SEED = "examples/netchange.json";
	static final String RECORD = "msplan_net_change_record";

	/** Loads the seed through the host's start. */
	static void seed() throws Exception {
		host(SEED, "start");
	}

	/**
	 * The event calls the plugin directly rather than through the host, passing the ids as decimal
	 * strings.
	 */
	static void event(String entity, String operation, Long... ids) throws Exception {
		new NetChangeCommonPlugin().handleEvent(new EntityEvent(entity, operation,
				Arrays.stream(ids).map(String::valueOf).collect(Collectors.toList())));
	}

	/** Net change records as id=base_qty, ordered by id. */
	static String records() {
		Map<Long, Integer> m = new TreeMap<>();
		for (DynamicObject r : BusinessDataServiceHelper.load(RECORD, "id,base_qty", null)) {
			// Each record must carry a base_qty, and intValue drops any fraction, so 2.5 shows as
			// 2.
			m.put(r.getLong("id"), r.getBigDecimal("base_qty").intValue());
		}
		return m.toString();
	}

	/**
	 * The record table right after seeding, before any event runs.
	 */
	static final String SEEDED = "{101=10, 102=2, 105=6, 106=4, 999=1}";

	@Test
	void eventWithTwoIdsResyncsTheirRecordsAndOneWithoutKeysDoesNothing() throws Exception {
		// With no ids the event changes nothing, so the table stays as seeded.
		host(SEED, "plugin", "NetChangeCommonPlugin", "sm_salorder", "audit");
		assertEquals(SEEDED, records());
		DataStore.reset();
		host(SEED, "plugin", "NetChangeCommonPlugin", "sm_salorder", "audit", "1001,1002");
		// 999 has no reserve record: gone; 103 (bill 1002) added; 101, 102 already there: kept as they are
		assertEquals("{101=10, 102=2, 103=4, 105=6, 106=4}", records());
		// The record added for bill 1002 is top level, with parent id 0, and carries the source
		// bill number and creator 1.
		DynamicObject added = BusinessDataServiceHelper.loadSingle(103L, RECORD);
		assertEquals(0L, added.getLong("parent_id"));
		assertEquals("MO-3", added.getString("s_billnum"));
		assertEquals(1L, added.getLong("creater.id"));
	}

	@Test
	void syncByRecordIdsAndInboundReleaseAndUnrelease() throws Exception {
		host(SEED, "service", "mmc", "mrp", "INetChangeSynService", "syncReserveDatasByIds", "[102]");
		// Syncing record 102 raises it from 2 to 5 and leaves every other record as it was.
		assertEquals("{101=10, 102=5, 105=6, 106=4, 999=1}", records());
		DataStore.reset();
		// The arguments are the supply entity, its bill ids and true, which runs the release that
		// the unrelease below undoes.
		host(SEED, "service", "mmc", "mrp", "INetChangeSynService", "syncReserveDatasBySupplyBill", "\"im_purinbill\"", "[3001]", "true");
		// 4 of record 101 move to a new top record 201 on the inbound bill; 101's rest is written by raw SQL
		DynamicObject moved = BusinessDataServiceHelper.loadSingle(201L, RECORD);
		assertEquals(4, moved.getBigDecimal("base_qty").intValue());
		assertEquals("im_purinbill", moved.getString("bal_obj.id"));
		assertEquals(3001L, moved.getLong("bal_id"));
		assertEquals(0L, moved.getLong("parent_id"));
		// The transfer row found by the new record 201 points back to record 101 and to inbound
		// entry 30011.
		DynamicObject trans = QueryServiceHelper.queryOne("msplan_netchange_trans", "bfrecordid,billentryid,transtype",
				new QFilter[] { new QFilter("afrecordid", "=", 201L) });
		assertEquals(101L, trans.getLong("bfrecordid"));
		assertEquals(30011L, trans.getLong("billentryid"));
		// The total is kept: 101 drops from 10 to 6 and 201 holds the 4 taken from it.
		assertEquals("{101=6, 102=2, 105=6, 106=4, 201=4, 999=1}", records());
		// Unreleasing the same bill removes 201 and restores 101 to 10, which brings back the
		// seeded table.
		new NetChangeSynServiceImpl().syncReserveDatasBySupplyBill("im_purinbill", new ArrayList<>(Arrays.asList(3001L)), false);
		assertEquals(SEEDED, records());
	}

	@Test
	void inboundReleaseTakesTheDemandFromThreeRecords() throws Exception {
		// The variant raises inbound entry 30011 to 12 and inserts records 107 and 108, each of 1,
		// as children of 101 ahead of record 999, so the release needs 10 + 1 + 1 = 12.
		host(seedWith(SEED, "\"bal_entryid\": 30011, \"s_entryseq\": 1, \"ori_qty\": 4, \"qty\": 4, \"base_qty\": 4}",
				"\"bal_entryid\": 30011, \"s_entryseq\": 1, \"ori_qty\": 12, \"qty\": 12, \"base_qty\": 12}", "{\"id\": 999,",
				"{\"id\": 107, \"parent_id\": 101, \"bill_obj\": \"sm_salorder\", \"qty\": 1, \"base_qty\": 1}, "
						+ "{\"id\": 108, \"parent_id\": 101, \"bill_obj\": \"sm_salorder\", \"qty\": 1, \"base_qty\": 1}, {\"id\": 999,"), "start");
		new NetChangeSynServiceImpl().syncReserveDatasBySupplyBill("im_purinbill", Arrays.asList(3001L), true);
		// 201 takes 10 of 101 as the top piece; the 1 of 107 and of 108 go to new pieces under 201
		String r = records();
		// The two new pieces get ids above 999 that the test does not fix, so only the prefix and
		// the final "=1" are pinned.
		assertTrue(r.startsWith("{101=0, 102=2, 105=6, 106=4, 107=0, 108=0, 201=10, 999=1, ") && r.endsWith("=1}"), r);
		assertEquals(2, QueryServiceHelper.query(RECORD, "id", new QFilter[] { new QFilter("parent_id", "=", 201L) }).size());
	}

	@Test
	void auditDropsTheAutoDropOrdersAndMessagesThePlannersOfTheFailedOnes() throws Exception {
		// The three plan orders are audited in one event.
		host(SEED, "plugin", "PlanOrderAutoDropPlugin", "mrp_planorder", "audit", "1,2,3");
		// Order 1 is dropped, with status C, into manufacturing order PO-1.
		assertEquals("C", BusinessDataServiceHelper.loadSingle(1L, "mrp_planorder").getString("dropstatus"));
		assertEquals(1, BusinessDataServiceHelper.load("pom_mftorder", "id,billno", new QFilter[] { new QFilter("billno", "=", "PO-1") }).length);
		assertEquals("A", BusinessDataServiceHelper.loadSingle(2L, "mrp_planorder").getString("dropstatus"), "not audited: fails");
		assertEquals("A", BusinessDataServiceHelper.loadSingle(3L, "mrp_planorder").getString("dropstatus"), "not auto-drop");
		// Only order 2's failure is messaged, since order 3 is not auto-drop; the message carries
		// run RUN-9, receiver 11 and org 1.
		DynamicObject[] messages = BusinessDataServiceHelper.load("bos_message", "type,planoperatenum,org,receivers", null);
		assertEquals(1, messages.length);
		assertEquals("RUN-9", messages[0].getString("planoperatenum"));
		assertEquals("11", messages[0].getString("receivers"));
		assertEquals(1L, messages[0].getLong("org.id"));

		// no message without the program flag or a planner
		DataStore.reset();
		seed();
		// Clearing order 2's planner leaves the message with no receiver.
		DynamicObject order = BusinessDataServiceHelper.loadSingle(2L, "mrp_planorder");
		order.set("planpersonid", null);
		SaveServiceHelper.save(new DynamicObject[] { order });
		new PlanOrderAutoDropPlugin().handleEvent(new EntityEvent("mrp_planorder", "audit", Arrays.asList("2")));
		// Turning off program 500's fail-message flag and restoring planner 11 checks the other
		// condition on its own.
		DynamicObject program = BusinessDataServiceHelper.loadSingle(500L, "mrp_planprogram");
		program.set("senddropfailmsg", "0");
		SaveServiceHelper.save(new DynamicObject[] { program });
		order.set("planpersonid", 11L);
		SaveServiceHelper.save(new DynamicObject[] { order });
		new PlanOrderAutoDropPlugin().handleEvent(new EntityEvent("mrp_planorder", "audit", Arrays.asList("2")));
		// The count covers both audits above, so neither of them sent a message.
		assertEquals(0, BusinessDataServiceHelper.load("bos_message", "id", null).length);
	}

	@Test
	void groupsFollowTheEntityAndTheOperationOfTheEvent() throws Exception {
		seed();
		// A submit of a sales order and an unaudit of a manufacturing order both leave the table
		// as seeded.
		event("sm_salorder", "submit", 1001L);
		event("pom_mftorder", "unaudit", 2001L);
		assertEquals(SEEDED, records(), "disabled configuration; entity without configuration");
		event("sm_salorder", "unaudit", 1001L);
		// Unauditing sales order 1001 removes every record except 105 and 106.
		assertEquals("{105=6, 106=4}", records());
	}

	@Test
	void transferMovesTheLinkedQtyOnceAndDeletingTheTargetGivesItBack() throws Exception {
		seed();
		event("sm_delivernotice", "save", 5001L);
		// The repeated save finds the target's own record and moves nothing a second time.
		event("sm_delivernotice", "save", 5001L);
		DynamicObject[] moved = BusinessDataServiceHelper.load(RECORD, "id,parent_id,change_type,transfertype,bill_obj,bill_id,billentry_id,bill_no,base_qty",
				new QFilter[] { new QFilter("bill_id", "=", 5001L) });
		assertEquals(1, moved.length, "the second event finds the target's record and moves nothing");
		assertEquals(101L, moved[0].getLong("parent_id"));
		// The moved record has change type 2 and transfer type 0, and takes 3 from 101, so 101
		// falls from 10 to 7.
		assertEquals("2/0/sm_delivernotice/50011/DN-1/3", String.join("/", moved[0].getString("change_type"), moved[0].getString("transfertype"),
				moved[0].getString("bill_obj.id"), moved[0].getString("billentry_id"), moved[0].getString("bill_no"), "" + moved[0].getBigDecimal("base_qty").intValue()));
		assertTrue(records().startsWith("{101=7, 102=2,"));
		// Unauditing the target deletes the moved record and returns its 3 to 101.
		event("sm_delivernotice", "unaudit", 5001L);
		assertEquals(SEEDED, records());

		// a demand bill made from the plan-order template keeps what its transferred demand took
		event("sm_delivernotice", "save", 5001L);
		// These design rows make sm_salorder's design refer to T3, and T3's refer to T1, which is
		// mrp_planordertpl.
		DB.execute(DBRoute.meta, "INSERT INTO T_META_ENTITYDESIGN VALUES ('T1', 'mrp_planordertpl', ''), ('T2', 'sm_salorder', 'T3'), ('T3', 'x', 'T1')");
		event("sm_delivernotice", "unaudit", 5001L);
		// With that chain in place the moved record is still deleted, but 101 stays at 7.
		assertEquals("{101=7, 102=2, 105=6, 106=4, 999=1}", records());
	}

	@Test
	void alterLowersTheRecordsToTheBillQtyAndNeedsAFieldMapping() throws Exception {
		seed();
		event("sm_salorder", "change", 1001L);
		assertEquals("{101=8, 102=2, 105=6, 106=4, 999=1}", records(), "entry 10011 holds 8; entry 10012 holds 5 > 2: kept");

		// the same quantity as a formula that adds fields
		DataStore.reset();
		// The variant swaps the plain qty mapping for a formula, qty+qty-qty, marked by
		// selectvalue 1; it evaluates to qty, so the result is the same 8.
		host(seedWith(SEED, "\"billentry\"}, {\"targetobjcol\": \"bill_entry.base_qty\", \"sourcebillcol\": \"billentry.qty\"}",
				"\"billentry\"}, {\"targetobjcol\": \"bill_entry.base_qty\", \"selectvalue\": \"1\", \"formula_tag\": \"{\\\"expression\\\": \\\"qty+qty-qty\\\"}\"}"), "start");
		event("sm_salorder", "change", 1001L);
		assertEquals("{101=8, 102=2, 105=6, 106=4, 999=1}", records());
		// Once field mapping 1 is deleted, the change event throws instead of lowering the
		// records.
		DeleteServiceHelper.delete("sbs_billfieldmapping", new QFilter[] { new QFilter("id", "=", 1L) });
		KDBizException e = assertThrows(KDBizException.class, () -> event("sm_salorder", "change", 1001L));
		assertTrue(e.getMessage().contains("sales order"), e.getMessage());
	}

	@Test
	void outboundReleaseTakesFromTheRecordsAndUnreleaseGivesItBack() throws Exception {
		seed();
		// Outbound bill 4001 takes 7 from record 101, leaving 10 - 7 = 3, and writes one release
		// record for entry 40011.
		event("im_saloutbill", "audit", 4001L);
		assertEquals("{101=3, 102=2, 105=6, 106=4, 999=1}", records());
		DynamicObject release = QueryServiceHelper.queryOne("msplan_release_record", "reserve_record,entryid,qty,release_type",
				new QFilter[] { new QFilter("billid", "=", 4001L) });
		assertEquals(101L, release.getLong("reserve_record"));
		assertEquals(40011L, release.getLong("entryid"));
		assertEquals(7, release.getBigDecimal("qty").intValue());
		// Unauditing 4001 and 4002 restores 101 to 10, raises 102 to 5 and deletes every release
		// record.
		event("im_saloutbill", "unaudit", 4001L, 4002L);
		assertEquals("{101=10, 102=5, 105=6, 106=4, 999=1}", records());
		assertEquals(0, QueryServiceHelper.query("msplan_release_record", "id", null).size());

		// a release larger than the demand's record runs on into its children
		SaveServiceHelper.save(new DynamicObject[] { releaseOf(105L, 4003L, 7) });
		event("im_saloutbill", "audit", 4003L);
		String r = records();
		// 105 and 106 hold 6 + 4 = 10, so 3 remain after the 7, in whichever record is taken last;
		// either order of taking is accepted.
		assertTrue(r.endsWith("105=3, 106=0, 999=1}") || r.endsWith("105=0, 106=3, 999=1}"), r);
		assertEquals(2, QueryServiceHelper.query("msplan_release_record", "id", new QFilter[] { new QFilter("billid", "=", 4003L) }).size());
	}

	/**
	 * The release record's id is the bill id, and its entry id is bill * 10 + 1, so bill 4003 gets
	 * entry 40031, in the same pattern as entry 40011 of bill 4001.
	 */
	static DynamicObject releaseOf(long record, long bill, int qty) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject("msmod_release_record");
		o.set("id", bill);
		o.set("reserve_record", record);
		o.set("bill_obj", "im_saloutbill");
		o.set("billid", bill);
		o.set("entryid", bill * 10 + 1);
		o.set("qty", qty);
		return o;
	}

	@Test
	void inboundUnreleaseGivesTheChildQtyBackToItsParent() throws Exception {
		seed();
		// A sales order is neither an inbound nor an outbound bill, so the sync leaves every
		// record as it was.
		new NetChangeSynServiceImpl().syncReserveDatasBySupplyBill("sm_salorder", Arrays.asList(1001L), true);
		assertEquals(SEEDED, records(), "neither inbound nor outbound");
		// Unauditing inbound bill 3002 removes 106 and adds its 4 to 105 (6 + 4 = 10), leaving no
		// transfer rows.
		event("im_purinbill", "unaudit", 3002L);
		assertEquals("{101=10, 102=2, 105=10, 999=1}", records());
		assertEquals(0, QueryServiceHelper.query("msplan_netchange_trans", "id", null).size());
	}

	@Test
	void reserveAndConfigEventsRebuildTheRecords() throws Exception {
		seed();
		// Reserve record events for 102 and 105 raise 102 to 5 and delete 105 together with 106.
		event("msmod_reserve_record", "save", 102L, 105L);
		// 105 has no reserve record: gone, and its transfer child with it
		assertEquals("{101=10, 102=5, 999=1}", records());
		// Saving service config 7 drops 999 and adds records 103 and 201, each of 4.
		event("msmod_reserve_service_cfg", "save", 7L);
		assertEquals("{101=10, 102=5, 103=4, 201=4}", records());
	}

	@Test
	void configSyncKeepsTheRecordsUnlessInitialising() throws Exception {
		seed();
		NetChangeSynServiceImpl syn = new NetChangeSynServiceImpl();
		QFilter[] none = { new QFilter("status", "=", "X") };
		QFilter[] salOrders = { new QFilter("billobject", "=", "sm_salorder") };
		// Without initialising, records 103 and 201 are added and every existing record is kept as
		// it was.
		syn.syncCfgDatas(none, null, salOrders, false);
		assertEquals("{101=10, 102=2, 103=4, 105=6, 106=4, 201=4, 999=1}", records());
		// With initialising, the table is rebuilt to 101, 102, 103 and 201, and 102 becomes 5.
		syn.syncCfgDatas(none, null, salOrders, true);
		assertEquals("{101=10, 102=5, 103=4, 201=4}", records());
	}

	@Test
	void batchesHoldAtMostTheShareOfEachPart() {
		List<Integer> ids = IntStream.range(0, 2500).boxed().collect(Collectors.toList());
		// 2500 ids split into 3 parts: the first part takes the remainder, so the sizes are 834,
		// 833 and 833, and flattening the parts gives back the original order.
		List<List<Integer>> parts = new PlanOrderAutoDropPlugin().averageAssign(ids, 3);
		assertEquals("[834, 833, 833]", parts.stream().map(List::size).collect(Collectors.toList()).toString());
		assertEquals(ids, parts.stream().flatMap(List::stream).collect(Collectors.toList()));
		// Two ids split into five parts give only two parts, with no empty ones.
		assertEquals(2, new PlanOrderAutoDropPlugin().averageAssign(Arrays.asList(1, 2), 5).size());
	}
}
