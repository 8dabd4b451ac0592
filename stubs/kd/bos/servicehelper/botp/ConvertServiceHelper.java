// Stand-in for bill conversion: push builds one target bill per source bill by the rule's field map (an entry row per source entry row) and records the links
package kd.bos.servicehelper.botp;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

public class ConvertServiceHelper {

	public static ConvertOperationResult push(PushArgs args) {
		ConvertOperationResult result = new ConvertOperationResult();
		String src = args.getSourceEntityNumber();
		String tgt = args.getTargetEntityNumber();
		ConvertRuleElement rule = null;
		for (ConvertRuleElement r : ConvertMetaServiceHelper.loadRules(src, tgt)) {
			if (args.getRuleId() == null || args.getRuleId().equals(r.getId())) {
				rule = r;
				break;
			}
		}
		if (rule == null) {
			result.setMessage(String.format("No conversion rule from %s to %s.", src, tgt));
			return result;
		}
		Set<Object> pks = new LinkedHashSet<>();
		for (ListSelectedRow row : args.getSelectedRows()) {
			pks.add(row.getPrimaryKeyValue());
		}
		DynamicObject[] bills = BusinessDataServiceHelper.load(pks.toArray(), MetadataServiceHelper.getDataEntityType(src));
		for (DynamicObject bill : bills) {
			String sEntry = entryKey(bill, rule.fields.values());
			List<DynamicObject> rows = sEntry == null ? Collections.singletonList(bill) : bill.getDynamicObjectCollection(sEntry);
			if (rows.isEmpty()) {
				result.getBillReports().add(new SourceBillReport(bill.getPkValue(), bill.getString("billno"), "No rows to convert."));
				continue;
			}
			DynamicObject target = BusinessDataServiceHelper.newDynamicObject(tgt);
			target.set("id", ID.genLongId());
			String tEntry = entryKey(target, rule.fields.keySet());
			Long tTable = ConvertMetaServiceHelper.getTableId(tgt, tEntry == null ? tgt : tEntry);
			Long sTable = ConvertMetaServiceHelper.getTableId(src, sEntry == null ? src : sEntry);
			for (Map.Entry<String, String> f : rule.fields.entrySet()) {
				if (f.getKey().indexOf('.') < 0) {
					target.set(f.getKey(), read(bill, sEntry, rows.get(0), f.getValue()));
				}
			}
			for (DynamicObject row : rows) {
				DynamicObject tRow = target;
				if (tEntry != null) {
					tRow = target.getDynamicObjectCollection(tEntry).addNew();
					tRow.set("id", ID.genLongId());
					for (Map.Entry<String, String> f : rule.fields.entrySet()) {
						if (f.getKey().startsWith(tEntry + ".")) {
							tRow.set(f.getKey().substring(tEntry.length() + 1), read(bill, sEntry, row, f.getValue()));
						}
					}
				}
				BFTrackerServiceHelper.saveLink(new BFRowId(ConvertMetaServiceHelper.getTableId(tgt, tgt), (Long) target.getPkValue(), tTable, (Long) tRow.getPkValue()),
						new BFRowId(ConvertMetaServiceHelper.getTableId(src, src), (Long) bill.getPkValue(), sTable, (Long) row.getPkValue()));
			}
			result.getTargets().add(target);
			result.getBillReports().add(new SourceBillReport(bill.getPkValue(), bill.getString("billno"), null));
		}
		return result;
	}

	/** The entry collection named by the first "entry.field" path of the bill, or null. */
	private static String entryKey(DynamicObject bill, Iterable<String> paths) {
		for (String p : paths) {
			int dot = p.indexOf('.');
			if (dot > 0 && !p.startsWith("'") && bill.getDataEntityType().getProperties().containsKey(p.substring(0, dot))
					&& bill.get(p.substring(0, dot)) instanceof DynamicObjectCollection) {
				return p.substring(0, dot);
			}
		}
		return null;
	}

	private static Object read(DynamicObject bill, String sEntry, DynamicObject row, String path) {
		if (path.startsWith("'")) {
			return path.substring(1, path.length() - 1);
		}
		Object v = bill;
		if (sEntry != null && path.startsWith(sEntry + ".")) {
			v = row;
			path = path.substring(sEntry.length() + 1);
		}
		for (String part : path.split("\\.")) {
			v = v instanceof DynamicObject ? ((DynamicObject) v).get(part) : null;
		}
		return v;
	}
}
