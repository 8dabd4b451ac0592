// Stand-in for the production order service: closes (removes, voiding an emptied bill) or reschedules unaudited production order entries
package kd.bd.mpdm.mservice;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MftOrderService {
	private static final String ENTRY = "treeentryentity";

	/** Per entry id: success "true"/"false" and a message. */
	public Map<Long, Map<String, Object>> closeOrInvalidOrderByOrderEntryId(Collection<Long> entryIds, String entity) {
		Map<Long, Map<String, Object>> result = new HashMap<>();
		for (DynamicObject bill : load(entryIds, entity)) {
			Iterator<DynamicObject> it = bill.getDynamicObjectCollection(ENTRY).iterator();
			while (it.hasNext()) {
				Long id = it.next().getLong("id");
				if (entryIds.contains(id) && put(result, id, bill)) {
					it.remove();
				}
			}
			if (bill.getDynamicObjectCollection(ENTRY).isEmpty()) {
				bill.set("billstatus", "D");
			}
			SaveServiceHelper.save(new DynamicObject[] { bill });
		}
		return result;
	}

	/** Sets the planned end time ("planendtime") of each entry. */
	public Map<Long, Map<String, Object>> xOrderByOrderEntryIdNew(Map<Long, Map<String, Object>> changes, String entity) {
		Map<Long, Map<String, Object>> result = new HashMap<>();
		for (DynamicObject bill : load(changes.keySet(), entity)) {
			for (DynamicObject row : bill.getDynamicObjectCollection(ENTRY)) {
				Map<String, Object> change = changes.get(row.getLong("id"));
				if (change != null && put(result, row.getLong("id"), bill)) {
					change.forEach(row::set);
				}
			}
			SaveServiceHelper.save(new DynamicObject[] { bill });
		}
		return result;
	}

	private static DynamicObject[] load(Collection<Long> entryIds, String entity) {
		return BusinessDataServiceHelper.load(entity, "id,billno,billstatus," + ENTRY + ".id," + ENTRY + ".planendtime",
				new QFilter[] { new QFilter(ENTRY + ".id", "in", entryIds) });
	}

	private static boolean put(Map<Long, Map<String, Object>> result, Long entryId, DynamicObject bill) {
		boolean ok = "A".equals(bill.getString("billstatus")) || "B".equals(bill.getString("billstatus"));
		Map<String, Object> r = new HashMap<>(2);
		r.put("success", String.valueOf(ok));
		r.put("message", ok ? "" : "Bill " + bill.getString("billno") + " is not in a saved or submitted state.");
		result.put(entryId, r);
		return ok;
	}
}
