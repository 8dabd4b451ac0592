package kd.mmc.mrp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.ExampleHost;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.mservice.netchange.businessevent.NetChangeCommonPlugin;
import kd.mmc.mrp.mservice.planorder.businessevent.PlanOrderAutoDropPlugin;

/** Net change on business events (J6), net change sync (J7) and plan-order auto-drop (J9), on examples/netchange.json. */
public class NetChangeJobsTest {
	static final String SEED = "examples/netchange.json";
	static final String RECORD = "msplan_net_change_record";

	@BeforeEach
	void reset() {
		DataStore.reset();
	}

	static Object host(String... command) throws Exception {
		String[] args = new String[command.length + 1];
		args[0] = SEED;
		System.arraycopy(command, 0, args, 1, command.length);
		return ExampleHost.run(args);
	}

	/** Loads the seed (through the host's start) and runs the event on it. */
	static void event(String entity, String operation, Long... ids) throws Exception {
		new NetChangeCommonPlugin().handleEvent(new EntityEvent(entity, operation,
				Arrays.stream(ids).map(String::valueOf).collect(Collectors.toList())));
	}

	/** Net change records as id=base_qty, ordered by id. */
	static String records() {
		Map<Long, Integer> m = new TreeMap<>();
		for (DynamicObject r : BusinessDataServiceHelper.load(RECORD, "id,base_qty", null)) {
			m.put(r.getLong("id"), r.getBigDecimal("base_qty").intValue());
		}
		return m.toString();
	}

	static final String SEEDED = "{101=10, 102=2, 105=6, 106=4, 999=1}";

	@Test
	void j6EventWithTwoIdsResyncsTheirRecordsAndOneWithoutKeysDoesNothing() throws Exception {
		host("plugin", "NetChangeCommonPlugin", "sm_salorder", "audit");
		assertEquals(SEEDED, records());
		DataStore.reset();
		host("plugin", "NetChangeCommonPlugin", "sm_salorder", "audit", "1001,1002");
		// 999 has no reserve record: gone; 103 (bill 1002) added; 101, 102 already there: kept as they are
		assertEquals("{101=10, 102=2, 103=4, 105=6, 106=4}", records());
		DynamicObject added = BusinessDataServiceHelper.loadSingle(103L, RECORD);
		assertEquals(0L, added.getLong("parent_id"));
		assertEquals("MO-3", added.getString("s_billnum"));
		assertEquals(1L, added.getLong("creater.id"));
	}

	@Test
	void j7SyncByRecordIdsAndInboundRelease() throws Exception {
		host("service", "mmc", "mrp", "INetChangeSynService", "syncReserveDatasByIds", "[102]");
		assertEquals("{101=10, 102=5, 105=6, 106=4, 999=1}", records());
		DataStore.reset();
		host("service", "mmc", "mrp", "INetChangeSynService", "syncReserveDatasBySupplyBill", "\"im_purinbill\"", "[3001]", "true");
		// 4 of record 101 move to a new top record 201 on the inbound bill; 101's rest goes by raw SQL (H2)
		DynamicObject moved = BusinessDataServiceHelper.loadSingle(201L, RECORD);
		assertEquals(4, moved.getBigDecimal("base_qty").intValue());
		assertEquals("im_purinbill", moved.getString("bal_obj.id"));
		assertEquals(3001L, moved.getLong("bal_id"));
		assertEquals(0L, moved.getLong("parent_id"));
		DynamicObject trans = QueryServiceHelper.queryOne("msplan_netchange_trans", "bfrecordid,billentryid,transtype",
				new QFilter[] { new QFilter("afrecordid", "=", 201L) });
		assertEquals(101L, trans.getLong("bfrecordid"));
		assertEquals(30011L, trans.getLong("billentryid"));
		assertEquals(6, sqlQty(101L));
		assertEquals(2, sqlQty(102L));
	}

	static int sqlQty(long id) {
		try (DataSet ds = DB.queryDataSet("test", new DBRoute("scm"), "select f_qty from t_msplan_change_record where fid = ?", new Object[] { id })) {
			Row row = ds.next();
			return row.getBigDecimal("f_qty").intValue();
		}
	}

	@Test
	void j9DropsTheAutoDropOrdersAndMessagesThePlannersOfTheFailedOnes() throws Exception {
		host("plugin", "PlanOrderAutoDropPlugin", "mrp_planorder", "audit", "1,2,3");
		assertEquals("C", BusinessDataServiceHelper.loadSingle(1L, "mrp_planorder").getString("dropstatus"));
		assertEquals(1, BusinessDataServiceHelper.load("pom_mftorder", "id,billno", new QFilter[] { new QFilter("billno", "=", "PO-1") }).length);
		assertEquals("A", BusinessDataServiceHelper.loadSingle(2L, "mrp_planorder").getString("dropstatus"), "not audited: fails");
		assertEquals("A", BusinessDataServiceHelper.loadSingle(3L, "mrp_planorder").getString("dropstatus"), "not auto-drop");
		DynamicObject[] messages = BusinessDataServiceHelper.load("bos_message", "type,planoperatenum,org,receivers", null);
		assertEquals(1, messages.length);
		assertEquals("RUN-9", messages[0].getString("planoperatenum"));
		assertEquals("11", messages[0].getString("receivers"));
		assertEquals(1L, messages[0].getLong("org.id"));
	}
}
