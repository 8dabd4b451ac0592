// Stand-in for the bill-flow tracker: conversion links kept as botp_link records in the entity store, written by push, read back here
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BFTrackerServiceHelper {
	static final String LINK = "botp_link";
	private static final String FIELDS = "id,sentity,skey,sbillid,sentryid,tentity,tkey,tbillid,tentryid";

	/** Source rows of the given target bills (all their tables). */
	public static List<BFRow> loadSourceRowIds(String entityNumber, Long[] billIds, OperateOption option) {
		return toRows(BusinessDataServiceHelper.load(LINK, FIELDS, new QFilter[] { new QFilter("tentity", "=", entityNumber),
				new QFilter("tbillid", "in", Arrays.asList(billIds)) }), null);
	}

	/** Source rows of the given target entry rows (billIds[i], entryIds[i] pairs of table entryKey). */
	public static List<BFRow> loadSourceRowIds(String entityNumber, String entryKey, Long[] billIds, Long[] entryIds, OperateOption option) {
		Set<String> pairs = new HashSet<>();
		for (int i = 0; i < billIds.length; i++) {
			pairs.add(billIds[i] + "/" + entryIds[i]);
		}
		return toRows(BusinessDataServiceHelper.load(LINK, FIELDS, new QFilter[] { new QFilter("tentity", "=", entityNumber),
				new QFilter("tkey", "=", entryKey), new QFilter("tentryid", "in", Arrays.asList(entryIds)) }), pairs);
	}

	/** Target rows converted from the given source bills. */
	public static List<BFRow> loadTargetRowIds(String sourceEntity, Long[] billIds) {
		return toRows(BusinessDataServiceHelper.load(LINK, FIELDS, new QFilter[] { new QFilter("sentity", "=", sourceEntity),
				new QFilter("sbillid", "in", Arrays.asList(billIds)) }), null);
	}

	/** Removes the links of the given target bills. */
	public static void removeLinks(String targetEntity, Collection<Long> targetBillIds) {
		DeleteServiceHelper.delete(LINK, new QFilter[] { new QFilter("tentity", "=", targetEntity), new QFilter("tbillid", "in", targetBillIds) });
	}

	static void saveLink(BFRowId target, BFRowId source) {
		DynamicObject link = BusinessDataServiceHelper.newDynamicObject(LINK);
		link.set("id", ID.genLongId());
		setRow(link, "t", target);
		setRow(link, "s", source);
		SaveServiceHelper.save(new DynamicObject[] { link });
	}

	private static void setRow(DynamicObject link, String p, BFRowId row) {
		TableDefine table = ConvertMetaServiceHelper.loadTableDefine(row.getTableId());
		link.set(p + "entity", table.getEntityNumber());
		link.set(p + "key", table.getEntityKey());
		link.set(p + "billid", row.getBillId());
		link.set(p + "entryid", row.getEntryId());
	}

	private static List<BFRow> toRows(DynamicObject[] links, Set<String> pairs) {
		List<BFRow> rows = new ArrayList<>(links.length);
		for (DynamicObject l : links) {
			if (pairs == null || pairs.contains(l.getLong("tbillid") + "/" + l.getLong("tentryid"))) {
				rows.add(new BFRow(rowId(l, "t"), rowId(l, "s")));
			}
		}
		return rows;
	}

	private static BFRowId rowId(DynamicObject l, String p) {
		String entity = l.getString(p + "entity");
		return new BFRowId(ConvertMetaServiceHelper.getTableId(entity, entity), l.getLong(p + "billid"),
				ConvertMetaServiceHelper.getTableId(entity, l.getString(p + "key")), l.getLong(p + "entryid"));
	}
}
