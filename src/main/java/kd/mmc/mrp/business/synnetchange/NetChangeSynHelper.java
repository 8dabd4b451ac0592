/*
 * Keeps net-change records in step with reserve records. syncReserveDatas deletes the selected
 * net-change rows, then copies each selected reserve record into a new top-level net-change row,
 * field by field for the fields the two entities share. syncCfgDatas works at the level of bill
 * objects. It reads the bill objects of the reserve configurations and collects the ids of
 * net-change rows that survive the delete. It then calls syncReserveDatas so that only reserve
 * records without a surviving row are copied. In both methods the delete always runs before
 * anything is inserted.
 */
package kd.mmc.mrp.business.synnetchange;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 预留记录与净需求变动记录的同步
 */
public class NetChangeSynHelper {
	private static final String MSMOD_RESERVE_RECORD = "msmod_reserve_record";
	private static final String MSPLAN_NET_CHANGE_RECORD = "msplan_net_change_record";
	private static final String MSPLAN_RESERVECFG = "msplan_reservecfg";

	/**
	 * 删除deleteQFilter选中的净需求变动记录，再由recordFilter选中的预留记录生成顶层净需求变动记录：
	 * 主键同预留记录，parent_id为0，同名字段照抄。
	 */
	public static void syncReserveDatas(QFilter[] deleteQFilter, QFilter[] recordFilter) {
		DeleteServiceHelper.delete(MSPLAN_NET_CHANGE_RECORD, deleteQFilter);

		// 两个实体的同名字段
		MainEntityType netChangeType = MetadataServiceHelper.getDataEntityType(MSPLAN_NET_CHANGE_RECORD);
		MainEntityType reserveType = MetadataServiceHelper.getDataEntityType(MSMOD_RESERVE_RECORD);
		List<String> fields = new ArrayList<>(32);
		// Field names are taken from the net-change entity's metadata at run time, so the copied
		// set follows both entity definitions.
		for (IDataEntityProperty p : netChangeType.getProperties()) {
			// A property is copied only if it is not a collection (entry) property and the reserve
			// entity has a property with the same name.
			if (!(p instanceof DynamicCollectionProperty) && reserveType.getProperty(p.getName()) != null) {
				fields.add(p.getName());
			}
		}

		// Only the shared fields are loaded, so each loaded record holds exactly what the loop
		// below copies.
		DynamicObject[] records = BusinessDataServiceHelper.load(MSMOD_RESERVE_RECORD, String.join(",", fields), recordFilter);
		long userId = RequestContext.get().getCurrUserId();
		Date date = new Date();
		List<DynamicObject> saves = new ArrayList<>(records.length);
		for (DynamicObject record : records) {
			DynamicObject netChange = new DynamicObject(netChangeType);
			for (String field : fields) {
				Object v = record.get(field);
				// On the reserve side, reference fields hold a DynamicObject, and only its primary
				// key is set. For example, a referenced material becomes its id.
				netChange.set(field, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
			}
			// parent_id 0 marks the row as top-level. Creator and create date are set after the
			// field copy, so they always reflect the current user and the time of this call, even
			// if the reserve record has fields with the same names.
			netChange.set("parent_id", 0L);
			netChange.set("creater", userId);
			netChange.set("create_date", date);
			saves.add(netChange);
		}
		// When the filter matched no reserve records, no save is issued.
		if (!saves.isEmpty()) {
			SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 删除netChangeDeleteFilter选中的预留配置所对应单据的净需求变动记录，再为queryFilter选中的预留配置所对应单据补齐
	 * 尚无净需求变动记录的预留记录；isInit（初始化）时这些单据的记录全部重建。
	 */
	public static void syncCfgDatas(QFilter[] netChangeDeleteFilter, QFilter[] queryFilter, boolean isInit) {
		// These are the bill objects whose net-change rows will be removed. getBillObjects drops
		// null values and duplicates.
		Set<Object> deleteBills = getBillObjects(netChangeDeleteFilter);
		Set<Object> bills = getBillObjects(queryFilter);
		// During initialization, every queried bill is also deleted. keepFilter then matches
		// nothing, and every record of those bills is rebuilt.
		if (isInit) {
			deleteBills.addAll(bills);
		}

		// 保留下来的净需求变动记录不再生成
		QFilter keepFilter = new QFilter("bill_obj", "in", bills).and(new QFilter("bill_obj", "not in", deleteBills));
		// For example, with bills {A, B} and deleteBills {B}, the net-change rows of A are kept,
		// and their ids are excluded from regeneration below.
		Set<Long> keepIds = new HashSet<>(16);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(NetChangeSynHelper.class.getName(), MSPLAN_NET_CHANGE_RECORD, "id", new QFilter[] { keepFilter }, null)) {
			for (Row row : dataSet) {
				keepIds.add(row.getLong("id"));
			}
		}

		// Net-change ids are compared directly against reserve-record ids here, so a reserve
		// record of a queried bill is copied only if no kept row has its id.
		QFilter recordFilter = new QFilter("bill_obj", "in", bills).and(new QFilter("id", "not in", keepIds));
		// Net-change rows are deleted for every bill in deleteBills, then the remaining reserve
		// records are inserted through syncReserveDatas.
		syncReserveDatas(new QFilter[] { new QFilter("bill_obj", "in", deleteBills) }, new QFilter[] { recordFilter });
	}

	/**
	 * Returns the distinct, non-null billobject values of the reserve configurations that
	 * cfgFilter selects. The DataSet is closed by try-with-resources.
	 */
	private static Set<Object> getBillObjects(QFilter[] cfgFilter) {
		Set<Object> bills = new HashSet<>(16);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(NetChangeSynHelper.class.getName(), MSPLAN_RESERVECFG, "billobject", cfgFilter, null)) {
			for (Row row : dataSet) {
				if (row.get("billobject") != null) {
					bills.add(row.get("billobject"));
				}
			}
		}
		return bills;
	}
}
