// Stand-in for the planning app's plan-order drop service: pushes audited plan orders into their target bills (by order type) and sets the drop status; cancel deletes them again
package kd.mpscmm.msplan.mservice.drop;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.common.cache.PlanOrderCacheMrg;

public class PlanOrderDropService {
	private static final String FIELDS = "id,billno,billstatus,dropstatus,ordertype,orderqty,dropqty,schedule";
	/** order type (material attribute) -> target bill: purchased -> purchase apply, made -> production order, outsourced -> outsourcing order */
	private static final Map<String, String> TARGETS = new HashMap<>();

	static {
		TARGETS.put("10040", "pm_purapplybill");
		TARGETS.put("10030", "pom_mftorder");
		TARGETS.put("10050", "om_mftorder");
	}

	/** Result: "error" (order id -> message) and "success" (dropped order ids). */
	public Map<String, Object> dropPlanOrder(List<Long> orderIds, String entityNumber, Object option, Object extend) {
		Map<Long, String> error = new HashMap<>();
		List<Long> success = new ArrayList<>();
		Map<String, Object> result = new HashMap<>(2);
		result.put("error", error);
		result.put("success", success);
		String cacheType = PlanOrderCacheMrg.getType4PlanOrderDropStatus();
		if (!PlanOrderCacheMrg.mark(cacheType, orderIds)) {
			orderIds.forEach(id -> error.put(id, "The plan order is being dropped."));
			return result;
		}
		try {
			DynamicObject[] orders = BusinessDataServiceHelper.load(entityNumber, FIELDS, new QFilter[] { new QFilter("id", "in", orderIds) });
			Map<Object, DynamicObject> byId = new HashMap<>();
			Map<String, List<Object>> byTarget = new LinkedHashMap<>();
			for (DynamicObject o : orders) {
				String target = TARGETS.get(o.getString("ordertype"));
				if (!"C".equals(o.getString("billstatus"))) {
					error.put(o.getLong("id"), "The plan order is not audited.");
				} else if ("C".equals(o.getString("dropstatus"))) {
					error.put(o.getLong("id"), "The plan order is dropped already.");
				} else if (target == null) {
					error.put(o.getLong("id"), "No target bill for order type " + o.getString("ordertype") + ".");
				} else {
					byId.put(o.getPkValue(), o);
					byTarget.computeIfAbsent(target, k -> new ArrayList<>()).add(o.getPkValue());
				}
			}
			List<DynamicObject> changed = new ArrayList<>();
			for (Map.Entry<String, List<Object>> t : byTarget.entrySet()) {
				List<ConvertRuleElement> rules = ConvertMetaServiceHelper.loadRules(entityNumber, t.getKey());
				PushArgs args = new PushArgs();
				args.setSourceEntityNumber(entityNumber);
				args.setTargetEntityNumber(t.getKey());
				args.setRuleId(rules.isEmpty() ? null : rules.get(0).getId());
				List<ListSelectedRow> rows = new ArrayList<>();
				for (Object pk : t.getValue()) {
					ListSelectedRow row = new ListSelectedRow();
					row.setPrimaryKeyValue(pk);
					rows.add(row);
				}
				args.setSelectedRows(rows);
				ConvertOperationResult r = ConvertServiceHelper.push(args);
				Map<Object, String> failed = new HashMap<>();
				if (r.getMessage() != null) {
					t.getValue().forEach(pk -> failed.put(pk, r.getMessage()));
				}
				for (SourceBillReport report : r.getBillReports()) {
					if (!report.isFullSuccess()) {
						failed.put(report.getBillId(), report.buildSummary());
					}
				}
				SaveServiceHelper.save(r.getTargets().toArray(new DynamicObject[0]));
				for (Object pk : t.getValue()) {
					DynamicObject o = byId.get(pk);
					String msg = failed.get(pk);
					if (msg == null) {
						o.set("dropqty", o.get("orderqty"));
						o.set("dropstatus", "C");
						o.set("schedule", null);
						success.add(o.getLong("id"));
					} else {
						o.set("dropstatus", "E");
						o.set("schedule", msg);
						error.put(o.getLong("id"), msg);
					}
					changed.add(o);
				}
			}
			SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
		} finally {
			PlanOrderCacheMrg.unmark(cacheType, orderIds);
		}
		return result;
	}

	/** Deletes the bills pushed from the plan orders (and their links) and sets the orders back to not dropped. */
	public void canelDropPlanOrder(List<Long> orderIds, String entityNumber) {
		Map<String, Set<Long>> targets = new HashMap<>();
		for (BFRow row : BFTrackerServiceHelper.loadTargetRowIds(entityNumber, orderIds.toArray(new Long[0]))) {
			targets.computeIfAbsent(ConvertMetaServiceHelper.loadTableDefine(row.getId().getTableId()).getEntityNumber(), k -> new TreeSet<>())
					.add(row.getId().getBillId());
		}
		for (Map.Entry<String, Set<Long>> t : targets.entrySet()) {
			DeleteServiceHelper.delete(t.getKey(), new QFilter[] { new QFilter("id", "in", t.getValue()) });
			BFTrackerServiceHelper.removeLinks(t.getKey(), t.getValue());
		}
		DynamicObject[] orders = BusinessDataServiceHelper.load(entityNumber, FIELDS, new QFilter[] { new QFilter("id", "in", orderIds) });
		for (DynamicObject o : orders) {
			o.set("dropqty", BigDecimal.ZERO);
			o.set("dropstatus", "A");
		}
		SaveServiceHelper.save(orders);
	}
}
