// Stand-in for the planning app's plan-order helper: finds in a rule the target field fed by the source bill id (or by a source entry id) and reads it back
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;

public class PlanOrderHelper {

	/** Target field path holding the source bill id ("id"), or null. */
	public static String getSourceLoadField(ConvertRuleElement rule) {
		for (Map.Entry<String, String> f : rule.fields.entrySet()) {
			if ("id".equals(f.getValue())) {
				return f.getKey();
			}
		}
		return null;
	}

	/** Target field path "entryKey.field" holding a source entry id ("entry.id"), or "" when none. */
	public static String getSourceLoadField(ConvertRuleElement rule, String entryKey) {
		for (Map.Entry<String, String> f : rule.fields.entrySet()) {
			if (f.getKey().startsWith(entryKey + ".") && f.getValue().endsWith(".id")) {
				return f.getKey();
			}
		}
		return "";
	}

	/** Values of the field (header field, or "entry.field" over all entry rows) as Longs. */
	public static List<Long> getSourceBillId(DynamicObject targetBill, String entityNumber, String field) {
		List<Long> ids = new ArrayList<>();
		int dot = field.indexOf('.');
		if (dot < 0) {
			ids.add(Long.valueOf(String.valueOf(targetBill.get(field))));
			return ids;
		}
		for (DynamicObject row : targetBill.getDynamicObjectCollection(field.substring(0, dot))) {
			ids.add(Long.valueOf(String.valueOf(row.get(field.substring(dot + 1)))));
		}
		return ids;
	}
}
