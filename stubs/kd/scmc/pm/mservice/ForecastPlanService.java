// Stand-in for the purchase app's forecast plan service: finds or creates the forecast plan scheme of a period layout and saves forecast plan bills (pm_forecastplan)
package kd.scmc.pm.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ForecastPlanService {
	private static final String SCHEME = "pm_forecastplanscheme";
	private static final String BILL = "pm_forecastplan";
	private static final String[] UNIT_FIELDS = { "timeunit", "step", "periods" };

	/** params.entryentity: rows of timeunit, step, periods. */
	@SuppressWarnings("unchecked")
	public Long getForecastPlanSchemeId(Map<String, Object> params) {
		List<Map<String, Object>> units = (List<Map<String, Object>>) params.get("entryentity");
		String layout = layout(units);
		for (DynamicObject scheme : BusinessDataServiceHelper.load(SCHEME, "id,entryentity.timeunit,entryentity.step,entryentity.periods", new QFilter[0])) {
			List<Map<String, Object>> rows = new ArrayList<>();
			for (DynamicObject e : scheme.getDynamicObjectCollection("entryentity")) {
				Map<String, Object> row = new HashMap<>();
				for (String f : UNIT_FIELDS) {
					row.put(f, e.get(f));
				}
				rows.add(row);
			}
			if (layout.equals(layout(rows))) {
				return scheme.getLong("id");
			}
		}
		DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject(SCHEME);
		scheme.set("id", ID.genLongId());
		scheme.set("number", "FPS-" + scheme.getPkValue());
		scheme.set("name", layout);
		for (Map<String, Object> unit : units) {
			DynamicObject e = scheme.getDynamicObjectCollection("entryentity").addNew();
			for (String f : UNIT_FIELDS) {
				e.set(f, unit.get(f));
			}
		}
		SaveServiceHelper.save(new DynamicObject[] { scheme });
		return scheme.getLong("id");
	}

	private static String layout(List<Map<String, Object>> units) {
		StringBuilder sb = new StringBuilder();
		for (Map<String, Object> u : units) {
			sb.append(u.get("timeunit")).append(u.get("step")).append('x').append(u.get("periods")).append(';');
		}
		return sb.toString();
	}

	/** Saves one bill per head map (entry rows in "entryentity", their "entry_date_qty" map kept as JSON); result per head: indexkey, issuccess, message, id. */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> saveForecastPlanBill(List<Map<String, Object>> heads) {
		List<Map<String, Object>> results = new ArrayList<>(heads.size());
		for (Map<String, Object> head : heads) {
			Map<String, Object> r = new HashMap<>(4);
			r.put("indexkey", head.get("indexkey"));
			results.add(r);
			List<Map<String, Object>> entries = (List<Map<String, Object>>) head.get("entryentity");
			if (head.get("org") == null || head.get("forecastplanscheme") == null || entries == null || entries.isEmpty()) {
				r.put("issuccess", Boolean.FALSE);
				r.put("message", "A forecast plan needs an org, a scheme and entries.");
				continue;
			}
			DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
			bill.set("id", ID.genLongId());
			bill.set("billno", "FP-" + bill.getPkValue());
			bill.set("billstatus", "A");
			for (Map.Entry<String, Object> h : head.entrySet()) {
				if (!"entryentity".equals(h.getKey()) && !"indexkey".equals(h.getKey()) && bill.getDataEntityType().getProperties().containsKey(h.getKey())) {
					bill.set(h.getKey(), h.getValue());
				}
			}
			DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
			for (Map<String, Object> entry : entries) {
				DynamicObject row = rows.addNew();
				row.set("id", ID.genLongId());
				for (Map.Entry<String, Object> f : entry.entrySet()) {
					if ("entry_date_qty".equals(f.getKey())) {
						row.set("date_qty_tag", JSON.toJSONString(f.getValue()));
					} else if (row.getDataEntityType().getProperties().containsKey(f.getKey())) {
						row.set(f.getKey(), f.getValue());
					}
				}
			}
			SaveServiceHelper.save(new DynamicObject[] { bill });
			r.put("issuccess", Boolean.TRUE);
			r.put("message", "");
			r.put("id", bill.getPkValue());
		}
		return results;
	}
}
