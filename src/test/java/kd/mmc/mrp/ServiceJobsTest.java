package kd.mmc.mrp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** The services the host calls, run through the example host on examples/services.json. */
public class ServiceJobsTest extends JobFixture {
	static final String SEED = "examples/services.json";

	static Object service(String seed, String... command) throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList("service", "mmc", "mrp"));
		args.addAll(Arrays.asList(command));
		return host(seed, args.toArray(new String[0]));
	}

	static DynamicObject load(String entity, long id) {
		return BusinessDataServiceHelper.loadSingle(id, entity);
	}

	static Map<?, ?> map(Object o) {
		return (Map<?, ?>) JSON.toJSON(o);
	}

	@Test
	void dropPushesAuditedOrdersAndCancelTakesThemBack() throws Exception {
		Map<?, ?> result = map(service(SEED, "PlanOrderService", "dropPlanOrder", "[801,802,803]"));
		assertEquals("[801,802]", JSON.toJSONString(result.get("success")));
		assertEquals("[\"803\"]", JSON.toJSONString(((Map<?, ?>) result.get("error")).keySet()));
		assertEquals("C", load("mrp_planorder", 801).getString("dropstatus"));
		assertEquals(0, new BigDecimal(8).compareTo(load("mrp_planorder", 802).getBigDecimal("dropqty")));
		assertEquals("A", load("mrp_planorder", 803).getString("dropstatus"));
		DynamicObject apply = QueryServiceHelper.queryOne("pm_purapplybill", "billno,billentry.qty qty",
				new QFilter[] { new QFilter("billentry.srcbillid", "=", "801") });
		assertEquals("PO-801", apply.getString("billno"));
		assertEquals(0, new BigDecimal(5).compareTo(apply.getBigDecimal("qty")));
		assertTrue(QueryServiceHelper.exists("pom_mftorder", new QFilter[] { new QFilter("treeentryentity.sourceentryseq", "=", "802") }));

		Path empty = Files.createTempFile("empty", ".json");
		Files.write(empty, "{}".getBytes(StandardCharsets.UTF_8));
		service(empty.toString(), "PlanOrderService", "canelDropPlanOrder", "[801,802]");
		assertFalse(QueryServiceHelper.exists("pom_mftorder", new QFilter[] { new QFilter("treeentryentity.sourceentryseq", "=", "802") }));
		assertEquals(1, QueryServiceHelper.query("pm_purapplybill", "id", null).size(), "only the seeded apply bill is left");
		assertEquals("A", load("mrp_planorder", 801).getString("dropstatus"));
		assertEquals(0, load("mrp_planorder", 802).getBigDecimal("dropqty").signum());
	}

	@Test
	void backWriteMarksTheSourcePlanOrdersOfTheTargetBill() throws Exception {
		String args = "{\"targetid\":\"8401\",\"billtype\":\"pm_purapplybill\",\"errorInfo\":\"No supplier\",\"operatekey\":\"updatedropstatus\"}";
		assertEquals("{\"planorderid\":[841,843]}", service(SEED, "IBackWritePlanOrderService", "backWritePlanOrder", args));
		assertEquals("E", load("mrp_planorder", 841).getString("dropstatus"));
		assertEquals("No supplier", load("mrp_planorder", 841).getString("schedule"));
		assertEquals("C", load("mrp_planorder", 843).getString("dropstatus"), "a closed, fully dropped order keeps its state");
		assertEquals("", load("mrp_planorder", 843).getString("schedule"));
		assertEquals("", load("mrp_planorder", 842).getString("schedule"));

		// by given ids only the text is recorded, cut to 500
		DataStore.reset();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 60; i++) {
			text.append("0123456789");
		}
		args = "{\"targetid\":\"8401\",\"billtype\":\"pm_purapplybill\",\"errorInfo\":\"" + text
				+ "\",\"operatekey\":\"save\",\"planorderid\":[842]}";
		assertEquals("{}", service(SEED, "IBackWritePlanOrderService", "backWritePlanOrder", args));
		assertEquals(text.substring(0, 500), load("mrp_planorder", 842).getString("schedule"));
		assertEquals("C", load("mrp_planorder", 842).getString("dropstatus"));
		assertEquals("", load("mrp_planorder", 841).getString("schedule"));

		DataStore.reset();
		assertEquals("{}", service(SEED, "IBackWritePlanOrderService", "backWritePlanOrder", "{\"targetid\":\"0\"}"));
		assertEquals("", load("mrp_planorder", 841).getString("schedule"));
	}

	@Test
	void releaseForecastSavesOneBillPerPurchaseOrg() throws Exception {
		assertNull(service(SEED, "PurForecastReleaseService", "releaseForecast2pm", "[1111,1112,1113,1114]"));
		Map<Long, DynamicObject> byOrg = new HashMap<>();
		for (DynamicObject bill : BusinessDataServiceHelper.load("pm_forecastplan", "id", null)) {
			byOrg.put(bill.getLong("org_id"), bill);
		}
		assertEquals(2, byOrg.size(), "rows without a purchase org are skipped");
		DynamicObject org1 = byOrg.get(1L);
		assertEquals(1, org1.getDynamicObjectCollection("entryentity").size(), "only data type B rows");
		DynamicObject row = org1.getDynamicObjectCollection("entryentity").get(0);
		assertEquals(11L, row.getLong("material_id"));
		assertEquals(61L, row.getLong("operator_id"));
		assertEquals(31L, row.getLong("supplier_id"));
		assertEquals("1111", row.getString("srcbillentryid"));
		assertEquals(1110L, row.getLong("srcbillid"));
		assertEquals("RUN-1202", row.getString("srcbillno"));
		assertEquals("{\"d1\":5,\"d2\":0,\"w1\":2.5}", row.getString("date_qty_tag"));
		assertEquals(0L, byOrg.get(2L).getDynamicObjectCollection("entryentity").get(0).getLong("operator_id"));
		assertEquals(org1.getLong("forecastplanscheme_id"), byOrg.get(2L).getLong("forecastplanscheme_id"));
		assertEquals("D1x7;W1x4;", load("pm_forecastplanscheme", org1.getLong("forecastplanscheme_id")).getString("name"));

		// the periods default; bad quantities are rejected
		DataStore.reset();
		service(seedWith(SEED, "\"dataset\": 1100", "\"dataset\": 0"), "PurForecastReleaseService", "releaseForecast2pm", "[1111]");
		assertEquals("D1x28;W1x75;", QueryServiceHelper.queryOne("pm_forecastplanscheme", "name", null).getString("name"));

		DataStore.reset();
		InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> service(seedWith(SEED, "{\\\"d2\\\":3}", "d2=3"),
				"PurForecastReleaseService", "releaseForecast2pm", "[1111,1112]"));
		assertTrue(e.getCause() instanceof KDBizException);
		assertFalse(QueryServiceHelper.exists("pm_forecastplan", null), "nothing is sent to purchasing");
	}

	static Map<Long, String> splitFlags() {
		Map<Long, String> m = new HashMap<>();
		for (DynamicObject r : QueryServiceHelper.query("mrp_pur_fctdata", "entryentity.id id, entryentity.splited splited, entryentity.splittime t", null)) {
			m.put(r.getLong("id"), r.getString("splited") + (r.getDate("t") == null ? "" : "@"));
		}
		return m;
	}

	@Test
	void splitStatusReverseUpdatesPublishedEntriesOfTheLatestRun() throws Exception {
		Map<?, ?> result = map(service(SEED, "PurForecastReverseService", "splitStatusReverse", "{\"1211\":\"1\",\"1221\":\"1\",\"1224\":\"1\"}"));
		assertEquals(Boolean.FALSE, result.get("1211"), "an older run is left alone");
		assertEquals(Boolean.TRUE, result.get("1221"));
		assertEquals(Boolean.TRUE, result.get("1223"), "the same material of the same result follows");
		assertEquals(Boolean.FALSE, result.get("1224"), "not published");
		assertEquals(4, result.size());
		Map<Long, String> rows = splitFlags();
		assertEquals("1@", rows.get(1221L));
		assertEquals("1@", rows.get(1223L));
		assertEquals("0", rows.get(1211L));
		assertEquals("0", rows.get(1222L));
		assertEquals("0", rows.get(1224L));

		// an unknown run log changes nothing
		DataStore.reset();
		result = map(service(seedWith(SEED, "\"caculatelog\": \"RUN-1202\", \"entryentity\"", "\"caculatelog\": \"RUN-9\", \"entryentity\""),
				"PurForecastReverseService", "splitStatusReverse", "{\"1221\":\"1\"}"));
		assertEquals(Boolean.FALSE, result.get("1221"));
		assertEquals("0", splitFlags().get(1221L));
		DataStore.reset();
		assertTrue(map(service(SEED, "PurForecastReverseService", "splitStatusReverse", "{}")).isEmpty());
	}

	@Test
	void fetchDatasGroupsTheModelRowsByTheGivenColumns() throws Exception {
		@SuppressWarnings("unchecked")
		Map<String, List<Object[]>> result = (Map<String, List<Object[]>>) service(SEED, "FetchDataService", "fetchDatas", "\"1300\"",
				"[\"material\",\"org\"]");
		assertEquals("[\"material\",\"qty\",\"org\"]", JSON.toJSONString(result.get("MetaCols").get(0)));
		assertEquals(3, result.size());
		assertEquals(2, result.get("11\u00011").size());
		assertEquals("[12,4,1]", JSON.toJSONString(result.get("12\u00011").get(0)));
	}

	@Test
	void releaseAdjustSuggestionsClosesReschedulesAndPushesChangeBills() throws Exception {
		// 1535 fails on the same order entry that 1534 reschedules
		Map<?, ?> result = map(service(seedWith(SEED, "\"lineid\": \"1523\", \"qty\": 1", "\"lineid\": \"1522\", \"qty\": 1"),
				"AdjustSuggestService", "releaseData", "[1531,1532,1533,1534,1535,1536]"));
		Map<?, ?> error = (Map<?, ?>) result.get("error");
		assertEquals("[1531,1532,1533,1534]", JSON.toJSONString(sorted((List<?>) result.get("success"))));
		assertEquals("[\"1535\",\"1536\"]", JSON.toJSONString(new java.util.TreeSet<>(error.keySet())));
		assertTrue(((String) error.get("1535")).startsWith("供应单据实体【Production order】单据编号【MO-1520】"));
		assertTrue(load("mrp_adjustsuggest", 1531).getBoolean("releasestatus"));
		assertFalse(load("mrp_adjustsuggest", 1535).getBoolean("releasestatus"), "a failed suggestion is not stored as released");

		DynamicObject mo = load("pom_mftorder", 1520);
		assertEquals(2, mo.getDynamicObjectCollection("treeentryentity").size(), "entry 1521 is closed");
		assertEquals("2026-12-28", new java.text.SimpleDateFormat("yyyy-MM-dd")
				.format(mo.getDynamicObjectCollection("treeentryentity").get(0).getDate("planendtime")));

		Map<String, DynamicObject> byLine = new HashMap<>();
		for (DynamicObject x : BusinessDataServiceHelper.load("pm_xpurorderbill", "id", null)) {
			assertEquals(1, x.getDynamicObjectCollection("billentry").size(), "only the suggestion's line is kept");
			byLine.put(x.getDynamicObjectCollection("billentry").get(0).getString("srcentryid"), x);
		}
		assertEquals(2, byLine.size());
		DynamicObject change = byLine.get("1511");
		assertEquals("change", change.getString("changetype"));
		assertEquals("调整建议释放产生。", change.getString("changereason"));
		assertEquals("PUR-1510", change.getString("billno"));
		assertEquals("2026-12-27", new java.text.SimpleDateFormat("yyyy-MM-dd")
				.format(change.getDynamicObjectCollection("billentry").get(0).getDate("deliverdate")));
		assertEquals("B", byLine.get("1512").getDynamicObjectCollection("billentry").get(0).getString("rowclosestatus"));

		// production-order suggestions follow the order status
		DataStore.reset();
		String args = "[1533,1534,1535]";
		error = (Map<?, ?>) map(service(seedWith(SEED, "\"billno\": \"MO-1520\", \"billstatus\": \"A\"", "\"billno\": \"MO-1520\", \"billstatus\": \"D\""),
				"AdjustSuggestService", "releaseData", args)).get("error");
		assertTrue(((String) error.get("1533")).endsWith("作废单据不支持调整。"));
		assertTrue(((String) error.get("1535")).endsWith("生产工单不支持部分调整。"));
		assertEquals(3, error.size());

		DataStore.reset();
		result = map(service(seedWith(SEED, "\"billno\": \"MO-1520\", \"billstatus\": \"A\"", "\"billno\": \"MO-1520\", \"billstatus\": \"C\""),
				"AdjustSuggestService", "releaseData", args));
		error = (Map<?, ?>) result.get("error");
		assertTrue(((String) error.get("1533")).endsWith("调整建议释放配置未配置供应单据实体对应变更单实体。"), "an audited order goes to the change bills");
		assertTrue(((String) error.get("1534")).endsWith("调整建议释放配置未配置供应单据实体对应变更单实体。"));
		assertTrue(((List<?>) result.get("success")).isEmpty());
		assertEquals(3, load("pom_mftorder", 1520).getDynamicObjectCollection("treeentryentity").size());

		// missing configuration is reported
		DataStore.reset();
		result = map(service(seedWith(SEED, "\"enable\": \"1\"", "\"enable\": \"0\""), "AdjustSuggestService", "releaseData",
				"[1531,1532,1534]"));
		error = (Map<?, ?>) result.get("error");
		assertTrue(((String) error.get("1531")).endsWith("未获取可用调整建议释放配置。"), (String) error.get("1531"));
		assertEquals(2, error.size());
		assertEquals("[1534]", JSON.toJSONString(result.get("success")), "production orders need no release configuration");
		assertFalse(load("mrp_adjustsuggest", 1531).getBoolean("releasestatus"));

		DataStore.reset();
		error = (Map<?, ?>) map(service(seedWith(SEED, "\"releaseplugin\": 1501, ", ""), "AdjustSuggestService", "releaseData", "[1531]")).get("error");
		assertTrue(((String) error.get("1531")).endsWith("请设置调整建议释放配置释放插件。"));

		DataStore.reset();
		error = (Map<?, ?>) map(service(seedWith(SEED, "\"changebill\": \"pm_xpurorderbill\"", "\"changebill\": \"pom_mftorder\""), "AdjustSuggestService",
				"releaseData", "[1531]")).get("error");
		assertTrue(((String) error.get("1531")).endsWith("数据的供应单据实体到对应变更单未找到转换规则。"));
		assertFalse(QueryServiceHelper.exists("pm_xpurorderbill", null));
	}

	static List<Object> sorted(List<?> l) {
		List<Object> s = new ArrayList<>(l);
		s.sort((a, b) -> Long.compare(((Number) a).longValue(), ((Number) b).longValue()));
		return s;
	}
}
