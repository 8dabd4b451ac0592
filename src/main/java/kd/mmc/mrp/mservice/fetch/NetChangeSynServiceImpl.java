/*
 * Keeps net-change records (msplan_net_change_record) in step with reserve records, supply-bill
 * release and unrelease, and the splitting of manufacturing and plan orders. Reserve sync compares
 * reserve-record ids with the ids of top-level net-change records for the same demand bills, then
 * hands the ids to add and to delete to NetChangeSynHelper. Supply-bill release consumes
 * net-change quantity in the order given by NetChangeReleaseComparator and writes the consumed
 * part either as child records linked by msplan_netchange_trans rows or as release rows. Unrelease
 * adds those quantities back and deletes the children or the release rows. Order-split handlers
 * move quantity onto the split orders, cloning child records with change type "4" whose parent_id
 * points at the record they came from, while parent_id 0 marks a top-level record.
 */
package kd.mmc.mrp.mservice.fetch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.business.synnetchange.NetChangeSynHelper;
import kd.mmc.mrp.mservice.api.fetch.INetChangeSynService;
import kd.mmc.mrp.mservice.netchange.NetChangeOpServiceImpl;

/**
 * Holds no state besides the shared ORM instance, so every public method reads what it needs from
 * the database and saves its own results.
 */
public class NetChangeSynServiceImpl implements INetChangeSynService {

	/**
	 * Shared by doReleaseOperation, genNetChangeTransferRecord, genReleaseRecord and getInsertObj
	 * to create new objects and generate ids; genLongId does not use it and creates its own ORM.
	 */
	private ORM orm = ORM.create();
	private final static String MSMOD_RESERVETRANS = "msmod_reservetrans";
	private final static String MSMOD_RESERVE_RECORD = "msmod_reserve_record";
	private final static String MSPLAN_NET_CHANGE_RECORD = "msplan_net_change_record";
	private final static String MSPLAN_NETCHANGE_TRANS = "msplan_netchange_trans";

	/**
	 * Forwards both filter sets to NetChangeSynHelper unchanged; the callers in this class pass
	 * the filter for net-change ids to delete first and the filter for reserve-record ids to
	 * rebuild second.
	 */
	public void syncReserveDatas(QFilter[] deleteQFilter, QFilter[] recordFilter) {
		NetChangeSynHelper.syncReserveDatas(deleteQFilter, recordFilter);
	}

	/**
	 * Accepts either demand bills or reserve records and reduces them to demand-bill ids; a null
	 * or empty array returns without touching the database.
	 */
	public void syncReserveDatas(DynamicObject[] datas) {
		if (datas == null || datas.length <= 0) {
			return;
		}

		// Only the first element's entity type is checked, so every element is read with the same
		// field and the array must hold one entity type.
		String entityNumber = datas[0].getDataEntityType().getName();
		String dataField = "id";

		// 如果是预留记录，则取需求单id
		if (MSMOD_RESERVE_RECORD.equals(entityNumber)) {
			dataField = "bill_id";
		}

		// 从需求单中所有的id聚集起来
		List<Long> requireIds = new ArrayList<>(datas.length);
		for (DynamicObject data : datas) {
			Long id = data.getLong(dataField);
			requireIds.add(id);
		}

		this.syncReserveDatasByRequireIds(requireIds);
	}

	@Override
	public void syncReserveDatasByRequireIds(Collection<Long> billIds) {
		// 已存在的净需求变动连需求单id过滤条件
		QFilter requireFilter = new QFilter("bill_id", "in", billIds);
		// Restricting to parent_id 0 keeps split child records out of the comparison, so they are
		// never chosen for deletion here.
		QFilter parentIdFilter = new QFilter("parent_id", "=", 0L);
		Set<Long> addRecords = new HashSet<>(16);
		Set<Long> deleteNetChanges = new HashSet<>(16);

		try (
				DataSet dataSet = QueryServiceHelper.queryDataSet(
						NetChangeSynHelper.class.getName(),
						MSMOD_RESERVE_RECORD,
						"id",
						new QFilter[] { requireFilter },
						null
				)
		) {
			for (Row row : dataSet) {
				addRecords.add(row.getLong("id"));
			}
		}


		// 原有的净需求变动记录
		try (
				DataSet dataSet = QueryServiceHelper.queryDataSet(
						NetChangeSynHelper.class.getName(),
						MSPLAN_NET_CHANGE_RECORD,
						"id",
						new QFilter[] { requireFilter, parentIdFilter },
						null
				)
		) {
			for (Row row : dataSet) {
				Long id = row.getLong("id");
				// A successful remove means both sides already exist, so the id leaves the add set
				// and is not deleted; only ids found on the net-change side alone are marked for
				// deletion.
				if (!addRecords.remove(id)) {
					deleteNetChanges.add(id);
				}
			}
		}

		QFilter idFilter = new QFilter("id", "in", deleteNetChanges);
		QFilter recordFilter = new QFilter("id", "in", addRecords);

		// If both sets are empty the helper still runs, with empty "in" filters.
		this.syncReserveDatas(new QFilter[] { idFilter }, new QFilter[] { recordFilter });
	}

	@Override
	public void syncReserveDatasByIds(Collection<Long> ids) {
		QFilter idFilter = new QFilter("id", "in", ids);
		this.syncReserveDatas(new QFilter[] { idFilter }, new QFilter[] { idFilter });
	}

	@Override
	public void syncCfgDatas(QFilter[] netChangeDeleteFilter, QFilter[] cfgQfilter, QFilter[] queryFilter,
			boolean isInit) {

		NetChangeSynHelper.syncCfgDatas(netChangeDeleteFilter, queryFilter, isInit);
	}

	/**
	 * @description 对关联的子数据执行反释放操作
	 * @param billIds 单据id集合
	 */
	private void doUnReleaseOperation(Collection<Long> billIds) {
		// 过滤出已经释放的id
		QFilter qFilter = new QFilter("billid", "in", billIds);

		try (
				DataSet dataSet = QueryServiceHelper.queryDataSet(
						this.getClass().getSimpleName(),
						MSMOD_RESERVETRANS,
						"id",
						new QFilter[] { qFilter },
						null
				)
		) {
			for (Row row : dataSet) {
				// The caller's collection is changed in place here, before the same filter is used
				// for the link query below.
				billIds.remove(row.getLong("id"));
			}
		}

		// 子数据的数量回写到父数据，然后删除子数据
		MainEntityType netChangeType = MetadataServiceHelper.getDataEntityType(MSPLAN_NET_CHANGE_RECORD);
		// afterValues collects every child id to delete; beforeRecords caches each parent so that
		// several children add into the one loaded object instead of into separate copies.
		Set<Long> afterValues = new HashSet<>(16);
		Map<Long, DynamicObject> beforeRecords = new HashMap<>(16);

		// 查出所有的对照关系
		try (
				DataSet dataSet = QueryServiceHelper.queryDataSet(
						NetChangeSynServiceImpl.class.getName(),
						MSPLAN_NETCHANGE_TRANS,
						"bfrecordid,afrecordid",
						new QFilter[] { qFilter },
						null
				)
		) {
			for (Row row : dataSet) {
				Long bfrecordid = row.getLong("bfrecordid");
				Long afrecordid = row.getLong("afrecordid");
				// Each transfer row gives one parent and one child; repeated rows for the same
				// child add that child's quantity once per row.
				afterValues.add(afrecordid);

				// 父记录的更新
				DynamicObject before = beforeRecords.get(bfrecordid);
				if (before == null) {
					before = BusinessDataServiceHelper.loadSingle(bfrecordid, MSPLAN_NET_CHANGE_RECORD, "id,base_qty,qty");
					beforeRecords.put(bfrecordid, before);
				}

				// 单个子数据
				DynamicObject after = QueryServiceHelper.queryOne(MSPLAN_NET_CHANGE_RECORD, "base_qty", new QFilter[] { new QFilter("id", "=", afrecordid) });

				// 基本单位数量回写
				BigDecimal baseQty = before.getBigDecimal("base_qty");
				// Example: a parent with base_qty 4 and children with 3 and 5 ends with base_qty
				// 12; qty is set to the same value, so both quantities are kept equal.
				baseQty = baseQty.add(after.getBigDecimal("base_qty"));
				before.set("base_qty", baseQty);
				before.set("qty", baseQty);
			}
		}

		// Parents are saved before any child or link is deleted, so their quantities are restored
		// before the children go.
		if (!beforeRecords.isEmpty()) {
			// 更新父数据
			SaveServiceHelper.update(beforeRecords.values().toArray(new DynamicObject[0]));
		}

		// 删除子数据
		DeleteServiceHelper.delete(netChangeType, afterValues.toArray(new Long[0]));
		// 删除对照关系
		QFilter afterRecordFilter = new QFilter("afrecordid", "in", afterValues);
		// Links are removed by child id, which covers every row that pointed at a deleted child.
		DeleteServiceHelper.delete(MSPLAN_NETCHANGE_TRANS, new QFilter[] {afterRecordFilter});
	}

	/**
	 * @description 对关联的子数据执行释放操作
	 * @param billIds 单据id集合
	 */
	private void doReleaseOperation(String entityNumber, Collection<Long> billIds) {
		// 查询出单据关联的所有转移记录
		QFilter qFilter = new QFilter("billid", "in", billIds);
		// Only transfer rows written for this entity type are considered, so other bill types'
		// transfers on the same ids are ignored.
		qFilter.and(new QFilter("transbill", "=", entityNumber));
		// 原始记录id对应的所有目标记录id
		Map<Long, List<Long>> before2afters = new HashMap<>();
		// size counts every transfer row. Only the second and later pieces of a split take an id
		// from the pre-generated array; pieces beyond it get a newly generated id.
		int size = 0;

		// 目标记录id对应的单据及分录
		Map<Long, String> record2bill = new HashMap<>();
		try (
				DataSet dataSet = QueryServiceHelper.queryDataSet(
						this.getClass().getSimpleName(),
						MSMOD_RESERVETRANS,
						"bfrecordid,afrecordid,billid,billentryid",
						new QFilter[] { qFilter },
						null
				)
		) {
			for (Row row : dataSet) {
				Long bfrecordid = row.getLong("bfrecordid");
				Long afrecordid = row.getLong("afrecordid");
				List<Long> list = before2afters.computeIfAbsent(bfrecordid, k -> new ArrayList<>());
				list.add(afrecordid);

				Long billid = row.getLong("billid");
				Long billentryid = row.getLong("billentryid");
				// Stores the pair as "billid-billentryid"; later code gets the two ids back by
				// splitting on the hyphen.
				record2bill.put(afrecordid, String.format("%s-%s", billid, billentryid));
				size++;
			}
		}


		// For each source reserve record this yields the record itself and every descendant
		// net-change record with positive base_qty; when none exist there is nothing to split and
		// the method returns before any write.
		Map<Long, List<DynamicObject>> orig2trans = this.getOrig2trans(before2afters.keySet());

		if (orig2trans.isEmpty()) {
			return;
		}

		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(MSMOD_RESERVE_RECORD);
		MainEntityType netChangeType = MetadataServiceHelper.getDataEntityType(MSPLAN_NET_CHANGE_RECORD);
		Date date = new Date();
		// Loaded once and set as creater on every new piece; the transfer links get the user id
		// instead.
		final DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user", "id");
		// 待回写的数量
		Map<Long, BigDecimal> updatas = new HashMap<>(16);

		// 批量更新的语句
		String updateSql = "update t_msplan_change_record set f_qty = ?, f_base_qty = ? where fid = ?";

		// 汇总
		List<DynamicObject> saves = new ArrayList<>(16);
		List<DynamicObject> saveTrans = new ArrayList<>(16);
		// 生成这些变动记录id
		long[] ids = orm.genLongIds(MSPLAN_NET_CHANGE_RECORD, size);
		int seq = 0;
		Map<String, List<BFRow>> bill2SourceData = new HashMap<>(16);

		// 对于每一个需求
		for (Map.Entry<Long, List<Long>> entry : before2afters.entrySet()) {
			Long orig = entry.getKey();
			List<DynamicObject> list = orig2trans.get(orig);
			if (list == null || list.isEmpty()) {
				continue;
			}

			// 读取这些变动记录
			DynamicObject[] afterRecords = BusinessDataServiceHelper.load(entry.getValue().toArray(), mainEntityType);
			// 轮流满足
			for (DynamicObject afterRecord : afterRecords) {
				BigDecimal qty = afterRecord.getBigDecimal("base_qty");
				Long recordId = afterRecord.getLong("id");

				// A missing entry gives the key "", which queries source rows with bill and entry
				// id 0; results are cached per key so each bill line is looked up once.
				String billAndEntry = record2bill.getOrDefault(recordId, "");
				List<BFRow> bfRows = bill2SourceData.get(billAndEntry);
				if (bfRows == null) {
					long billId = 0L;
					long billEntryId = 0L;
					if (billAndEntry.contains("-")) {
						String[] targets = billAndEntry.split("-");
						billId = Long.parseLong(targets[0]);
						billEntryId = Long.parseLong(targets[1]);
					}
					bfRows = BFTrackerServiceHelper.loadSourceRowIds(entityNumber, "billentry", new Long[] {billId}, new Long[] {billEntryId}, OperateOption.create());
					bill2SourceData.put(billAndEntry, bfRows);
				}

				// The first piece for each reserve record takes the reserve record's id with
				// parent_id 0, so it replaces the top-level record; later pieces get new ids and
				// the reserve record as parent.
				boolean isUse = false;
				// 公共的数据
				DynamicObject bal_obj = afterRecord.getDynamicObject("bal_obj");
				String s_billnum = afterRecord.getString("s_billnum");
				Long bal_id = afterRecord.getLong("bal_id");
				Long bal_entryid = afterRecord.getLong("bal_entryid");
				Long s_entryseq = afterRecord.getLong("s_entryseq");

				// 排序方法
				NetChangeReleaseComparator comparator = new NetChangeReleaseComparator(bfRows, "bal_id", "bal_entryid");
				// 兑现顺序的排序
				list.sort(comparator);
				for (DynamicObject netChange : list) {
					BigDecimal transQty = null;

					Long netChangeId = netChange.getLong("id");
					BigDecimal changeQty = netChange.getBigDecimal("base_qty");
					// Records already used up are skipped, including ones reduced to zero earlier
					// in this call.
					if (changeQty.compareTo(BigDecimal.ZERO) <= 0) {
						continue;
					}
					// Example: changeQty 10 and qty 4 give transQty 4 and leave 6; changeQty 3 and
					// qty 4 give transQty 3, leave 0, and carry 1 on to the next record in the
					// list.
					if (changeQty.compareTo(qty) >= 0) {
						transQty = qty;

						// 如果是足的
						changeQty = changeQty.subtract(qty);
					} else {
						transQty = changeQty;
						changeQty = BigDecimal.ZERO;
					}

					// 更新原始记录的剩余数量
					netChange.set("base_qty", changeQty);
					netChange.set("qty", changeQty);
					// Keyed by record id, so when several pieces reduce the same record only its
					// last remaining quantity is written.
					updatas.put(netChangeId, changeQty);

					// 克隆出新的变动记录
					DynamicObject newNetChange = (DynamicObject) OrmUtils.clone(netChange, netChangeType, true, true);

					if (isUse) {
						// seq goes up only here, so pre-generated ids are handed out in order
						// until used up, after which each piece gets a freshly generated id.
						newNetChange.set("id", seq < ids.length ? ids[seq++] : orm.genLongId(MSPLAN_NET_CHANGE_RECORD));
						newNetChange.set("parent_id", recordId);
					} else {
						isUse = true;
						newNetChange.set("id", recordId);
						newNetChange.set("parent_id", 0L);
					}
					newNetChange.set("base_qty", transQty);
					newNetChange.set("qty", transQty);
					newNetChange.set("bal_obj", bal_obj);
					newNetChange.set("s_billnum", s_billnum);
					newNetChange.set("bal_id", bal_id);
					newNetChange.set("bal_entryid", bal_entryid);
					newNetChange.set("s_entryseq", s_entryseq);

					newNetChange.set("creater", user);
					newNetChange.set("create_date", date);
					// 同时生成变动记录的关联关系记录
					saves.add(newNetChange);
					// Links the record that was reduced to the new piece as a "trans" transfer;
					// the bill and entry ids are set only when billAndEntry holds a hyphen.
					saveTrans.add(this.genNetChangeTransferRecord(billAndEntry, entityNumber, netChangeId, newNetChange.getLong("id"), "trans", RequestContext.get().getCurrUserId(), date));

					// 减少
					qty = qty.subtract(transQty);
					// 如果已经转移完毕，则跳出
					if (qty.compareTo(BigDecimal.ZERO) <= 0) {
						// Leaves the inner loop once this reserve record is fully met; any
						// quantity left on later records stays for the next reserve record.
						break;
					}
				}
			}
		}

		if (!saves.isEmpty()) {
			SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
		}
		if (!saveTrans.isEmpty()) {
			SaveServiceHelper.save(saveTrans.toArray(new DynamicObject[0]));
		}

		List<Object[]> params = new ArrayList<>(updatas.size());
		// Both qty and base_qty receive the same remaining value, matching how the in-memory
		// objects were updated.
		for (Map.Entry<Long, BigDecimal> entry : updatas.entrySet()) {
			Object[] p = new Object[3];
			p[0] = entry.getValue();
			p[1] = entry.getValue();
			p[2] = entry.getKey();
			params.add(p);
		}

		if (!params.isEmpty()) {
			DB.executeBatch(new DBRoute("scm"), updateSql, params);
		}
	}

	/**
	 * @description 获取需求对应的所有变动记录子数据
	 */
	private Map<Long, List<DynamicObject>> getOrig2trans(Collection<Long> origs) {
		// Runs one recursive descendant search, one query and one load per source id, so the cost
		// grows with the number of sources.
		Map<Long, List<DynamicObject>> orig2trans = new HashMap<>(origs.size());
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(MSPLAN_NET_CHANGE_RECORD);

		for (Long orig : origs) {
			// 找出所有的递归排程的数据
			List<Long> allTransCols = this.getAllTransCols(Collections.singleton(orig));
			// The source id itself is added so that the top-level record is considered along with
			// its descendants.
			allTransCols.add(orig);


			// 基本单位数量大于0
			QFilter qFilterId = new QFilter("id", "in", allTransCols);
			// Records with zero or negative base_qty are left out, so callers only ever see
			// records that still have quantity to give.
			QFilter qFilterQty = new QFilter("base_qty", ">", BigDecimal.ZERO);
			List<Long> recordIds = new ArrayList<>(16);

			try (
					DataSet dataSet = QueryServiceHelper.queryDataSet(
							this.getClass().getSimpleName(),
							MSPLAN_NET_CHANGE_RECORD,
							"id",
							new QFilter[] { qFilterId, qFilterQty },
							null
					)
			) {
				for (Row row : dataSet) {
					Long id = row.getLong("id");
					recordIds.add(id);
				}
			}

			DynamicObject[] datas = BusinessDataServiceHelper.load(recordIds.toArray(), mainEntityType);
			// Arrays.asList gives a fixed-size list that still supports the in-place sort the
			// callers apply.
			orig2trans.put(orig, Arrays.asList(datas));
		}
		return orig2trans;
	}

	/**
	 * @description 获取当前净需求下的所有净需求排程子数据
	 * @param origs 原始净需求id聚集
	 */
	private List<Long> getAllTransCols(Collection<Long> origs) {
		List<Long> allTransCols = new ArrayList<>(16);

		try (
				DataSet dataSet = QueryServiceHelper.queryDataSet(
						this.getClass().getSimpleName(),
						MSPLAN_NET_CHANGE_RECORD,
						"id",
						new QFilter[] { new QFilter("parent_id", "in", origs) },
						null
				)
		) {
			for (Row row : dataSet) {
				Long id = row.getLong("id");
				allTransCols.add(id);
			}
		}

		// Recursion stops at the first level with no children, so termination depends on the
		// parent_id links forming no cycle.
		if (!allTransCols.isEmpty()) {
			// 递归查找子数据的子数据
			allTransCols.addAll(getAllTransCols(allTransCols));
		}

		return allTransCols;
	}

	/**
	 * Builds an unsaved msplan_netchange_trans row; target is the "billid-entryid" string, and
	 * without a hyphen the bill and entry fields stay unset.
	 */
	public DynamicObject genNetChangeTransferRecord(String target, String entityNumber, long beforeTransferid, long afterTransferid, String transferType, Long creator, Date createTime) {
		DynamicObject transferObj = orm.newDynamicObject(MSPLAN_NETCHANGE_TRANS);
		// 单据类型
		transferObj.set("transbill", entityNumber);

		// 包含单据及分录时才设置
		if (target.contains("-")) {
			// The regex "[-]" matches a single literal hyphen, the same as splitting on "-".
			String[] targets = target.split("[-]");
			transferObj.set("billid", Long.parseLong(targets[0]));
			transferObj.set("billentryid", Long.parseLong(targets[1]));
		}

		// 设置原始数据id
		transferObj.set("bfrecordid", beforeTransferid);
		// 设置目标数据id
		transferObj.set("afrecordid", afterTransferid);
		// 设置变动的类型
		transferObj.set("transtype", transferType);
		// 创建者
		transferObj.set("creater", creator);
		// 时间
		transferObj.set("createdate", createTime);

		return transferObj;
	}

	// 供应单据的释放或反释放
	@Override
	public void syncReserveDatasBySupplyBill(String entityNumber, Collection<Long> billIds, boolean isRelease) {
		// Both checks run on every call; the inbound template is tested first, so a bill matching
		// both follows the inbound path.
		boolean isInChild = checkIsChildByModel(entityNumber, "=YNVYZCSQE9");
		boolean isOutChild = checkIsChildByModel(entityNumber, "=YNY+STXJX1");

		// Inbound bills split or merge net-change child records, outbound bills write or remove
		// release rows, and a bill matching neither template does nothing.
		if (isRelease && isInChild) {
			this.doReleaseOperation(entityNumber, billIds);
		} else if (isInChild) {
			this.doUnReleaseOperation(billIds);
		} else if (isOutChild) {
			// 出库关联数据的处理
			if (isRelease) {
				this.dealReleaseOutBills(entityNumber, billIds);
			} else {
				this.dealUnReleaseOutBills(billIds);
			}
		}
	}

	public boolean checkIsChildByModel(String entityNumber, String tplId) {
		// Delegates the template-inheritance check to NetChangeOpServiceImpl.
		return NetChangeOpServiceImpl.isTplExtendEntityByTplId(entityNumber, tplId);
	}

	/**
	 * 处理反释放的出库
	 */
	public void dealUnReleaseOutBills(Collection<Long> billIds) {
		Map<Long, BigDecimal> reserveQtyMap = new HashMap<>(16);
		QFilter billFilter = new QFilter("billid", "in", billIds);

		try (
				DataSet dataSet = QueryServiceHelper.queryDataSet(
						NetChangeSynServiceImpl.class.getName(),
						"msplan_release_record",
						"reserve_record, billid, entryid, qty",
						new QFilter[] { billFilter },
						null
				)
		) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				long reserve_record = row.getLong("reserve_record");
				BigDecimal qty = reserveQtyMap.getOrDefault(reserve_record, BigDecimal.ZERO);
				qty = qty.add(row.getBigDecimal("qty"));
				reserveQtyMap.put(reserve_record, qty);
			}
		}

		// The reserve_record column holds the net-change record id, as genReleaseRecord stores it,
		// so these keys load net-change records directly.
		DynamicObject[] releaseOutBills = BusinessDataServiceHelper.load(reserveQtyMap.keySet().toArray(new Long[0]), MetadataServiceHelper.getDataEntityType("msplan_net_change_record"));
		for (DynamicObject releaseOutBill : releaseOutBills) {
			long id = releaseOutBill.getLong("id");
			BigDecimal qty = releaseOutBill.getBigDecimal("qty");
			BigDecimal reserveQty = reserveQtyMap.getOrDefault(id, BigDecimal.ZERO);
			qty = qty.add(reserveQty);

			releaseOutBill.set("qty", qty);
			releaseOutBill.set("base_qty", qty);
		}

		// Records are updated before the release rows are deleted, so the quantities are restored
		// before their source rows are removed.
		SaveServiceHelper.update(releaseOutBills);
		// 删除记录
		DeleteServiceHelper.delete("msplan_release_record", new QFilter[] {billFilter});
	}

	/**
	 * 处理释放的出库
	 */
	public void dealReleaseOutBills(String entityNumber, Collection<Long> billIds) {
		QFilter qFilter = new QFilter("billid", "in", billIds);
		qFilter.and(new QFilter("bill_obj", "=", entityNumber));
		Map<Long, BigDecimal> reserve2ReleaseQty = new HashMap<>();
		Map<Long, String> reserve2bill = new HashMap<>();

		try (
				DataSet dataSet = QueryServiceHelper.queryDataSet(
						NetChangeSynServiceImpl.class.getName(),
						"msmod_release_record",
						"reserve_record, billid, entryid, qty",
						new QFilter[] { qFilter },
						null
				)
		) {
			for (Row row : dataSet) {
				Long reserve_record = row.getLong("reserve_record");
				Long billid = row.getLong("billid");
				Long entryid = row.getLong("entryid");
				BigDecimal qty = row.getBigDecimal("qty");
				BigDecimal sumQty = reserve2ReleaseQty.getOrDefault(reserve_record, BigDecimal.ZERO);

				sumQty = sumQty.add(qty);
				reserve2ReleaseQty.put(reserve_record, sumQty);

				// When several rows share a reserve record, the last row read decides which bill
				// entry the release rows point at, while the quantities of all rows are summed.
				reserve2bill.put(reserve_record, String.format("%s-%s", billid, entryid));
			}
		}

		Map<Long, List<DynamicObject>> orig2NetChange = this.getOrig2trans(reserve2ReleaseQty.keySet());
		Map<String, List<BFRow>> bill2SourceData = new HashMap<>(16);
		Date date = new Date();
		List<DynamicObject> netChangeReleases = new ArrayList<>(orig2NetChange.size());
		List<DynamicObject> updates = new ArrayList<>(orig2NetChange.size());
		for (Map.Entry<Long, List<DynamicObject>> entry : orig2NetChange.entrySet()) {
			Long reserveId = entry.getKey(); // 需求id
			List<DynamicObject> list = entry.getValue(); // 净需求记录
			BigDecimal reserveQty = reserve2ReleaseQty.getOrDefault(reserveId, BigDecimal.ZERO);

			String billAndEntry = reserve2bill.getOrDefault(reserveId, "");
			List<BFRow> bfRows = bill2SourceData.get(billAndEntry);
			if (bfRows == null) {
				long billId = 0L;
				long billEntryId = 0L;
				if (billAndEntry.contains("-")) {
					String[] targets = billAndEntry.split("-");
					billId = Long.parseLong(targets[0]);
					billEntryId = Long.parseLong(targets[1]);
				}
				bfRows = BFTrackerServiceHelper.loadSourceRowIds(entityNumber, "billentry", new Long[] {billId}, new Long[] {billEntryId}, OperateOption.create());
				bill2SourceData.put(billAndEntry, bfRows);
			}

			// 兑现顺序的排序
			NetChangeReleaseComparator comparator = new NetChangeReleaseComparator(bfRows, "bill_id", "billentry_id");
			// The sort compares bill_id and billentry_id, not the bal fields used in
			// doReleaseOperation.
			list.sort(comparator);

			// 比较数量
			for (DynamicObject netChangeRecord : list) {
				BigDecimal qty = netChangeRecord.getBigDecimal("base_qty");
				// Example: reserveQty 5 against records of 3 and 4 releases 3 (first record to 0),
				// then 2 (second record to 2), then stops.
				if (qty.compareTo(reserveQty) >= 0) {
					// 数量够
					qty = qty.subtract(reserveQty);
					netChangeReleases.add(this.genReleaseRecord(billAndEntry, entityNumber, netChangeRecord.getLong("id"), reserveQty, RequestContext.get().getCurrUserId(), date));
					reserveQty = BigDecimal.ZERO;
				} else {
					reserveQty = reserveQty.subtract(qty);
					netChangeReleases.add(this.genReleaseRecord(billAndEntry, entityNumber, netChangeRecord.getLong("id"), qty, RequestContext.get().getCurrUserId(), date));
					// A release row is written and the record is added to updates even when it
					// gives nothing, for example when reserveQty is already zero.
					qty = BigDecimal.ZERO;
				}
				netChangeRecord.set("qty", qty);
				netChangeRecord.set("base_qty", qty);
				updates.add(netChangeRecord);

				// 如果需求的数量已经满足，跳过
				if (reserveQty.compareTo(BigDecimal.ZERO) <= 0) {
					break;
				}
			}
		}

		if (!updates.isEmpty()) {
			SaveServiceHelper.update(updates.toArray(new DynamicObject[0]));
		}

		if (!netChangeReleases.isEmpty()) {
			SaveServiceHelper.save(netChangeReleases.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * value must have the form "billid-entryid"; both parts are stored as strings, and each call
	 * generates a fresh id with the shared ORM.
	 */
	public DynamicObject genReleaseRecord(String value, String entityNumber, long netChangeRecordId, BigDecimal reserveQty, long creator, Date createTime) {
		String[] ids = value.split("[-]");

		DynamicObject releaseObject = orm.newDynamicObject("msplan_release_record");
		long releaseId = orm.genLongId("msplan_release_record");
		releaseObject.set("id", releaseId);
		releaseObject.set("reserve_record", netChangeRecordId);
		releaseObject.set("bill_obj", entityNumber);
		releaseObject.set("billid", ids[0]);
		releaseObject.set("entryid", ids[1]);
		releaseObject.set("base_qty", reserveQty);
		releaseObject.set("qty", reserveQty);
		releaseObject.set("release_type", "release");
		// 创建者
		releaseObject.set("creater", creator);
		// 时间
		releaseObject.set("create_date", createTime);

		return releaseObject;
	}

	/**
	 * Builds an unsaved net-change record whose demand fields come from transferObj and whose
	 * supply fields come from releaseObj; reference fields are copied as ids and only when
	 * present, and parent_id is transferObj's id.
	 */
	public DynamicObject getInsertObj(DynamicObject releaseObj, DynamicObject transferObj, BigDecimal reserveQty, Date currentDate, long creator) {
		// 生成insertObj
		DynamicObject dynamicObject = orm.newDynamicObject("msplan_net_change_record");
		long insertId = orm.genLongId("msplan_net_change_record");
		dynamicObject.set("id", insertId);//id
		dynamicObject.set("parent_id", transferObj.getLong("id"));//父数据id
		if (transferObj.get("bill_obj") != null) {
			DynamicObject bill_obj = transferObj.getDynamicObject("bill_obj");
			dynamicObject.set("bill_obj", bill_obj.getString("id")); //单据
		}
		if (transferObj.get("r_sale_org") != null) {
			DynamicObject r_sale_org = transferObj.getDynamicObject("r_sale_org");
			dynamicObject.set("r_sale_org", r_sale_org.getLong("id"));//销售组织
		}
		dynamicObject.set("bill_no", transferObj.get("bill_no"));//业务单号
		dynamicObject.set("bill_id", transferObj.get("bill_id"));//需求单ID
		dynamicObject.set("r_biz_date", transferObj.get("r_biz_date"));//业务日期
		dynamicObject.set("billentry_id", transferObj.get("billentry_id"));//单据行id
		dynamicObject.set("billentry_seq", transferObj.get("billentry_seq"));//单据体分录行号
		dynamicObject.set("bal_obj", "im_inv_realbalance");//关联对象

		if (releaseObj.get("s_org") != null) {
			DynamicObject s_org = releaseObj.getDynamicObject("s_org");
			dynamicObject.set("s_org", s_org.getLong("id"));//供应组织
		}

		dynamicObject.set("s_billnum", releaseObj.get("s_billnum"));//供应单号
		dynamicObject.set("bal_id", releaseObj.get("bal_id"));//关联ID
		dynamicObject.set("bal_entryid", releaseObj.get("bal_entryid"));//关联分录id
		dynamicObject.set("s_entryseq", releaseObj.get("s_entryseq"));//供应单据体分录号

		if (releaseObj.get("s_materiel") != null) {
			DynamicObject s_materiel = releaseObj.getDynamicObject("s_materiel");
			dynamicObject.set("s_materiel", s_materiel.getLong("id"));//物料
		}

		// qty, base_qty and ori_qty all receive reserveQty, so the new record starts unconsumed.
		dynamicObject.set("qty", reserveQty);

		if (releaseObj.get("s_unit") != null) {
			DynamicObject s_unit = releaseObj.getDynamicObject("s_unit");
			dynamicObject.set("s_unit", s_unit.getLong("id"));//单位
		}

		dynamicObject.set("base_qty", reserveQty);//基本单位数量

		dynamicObject.set("create_date", currentDate);
		dynamicObject.set("expiredate", releaseObj.get("expiredate"));
		dynamicObject.set("isweak", transferObj.get("isweak"));
		dynamicObject.set("creater", creator);
		dynamicObject.set("reservesource", transferObj.get("reservesource"));
		dynamicObject.set("change_type", '2');//变动类型
		dynamicObject.set("ori_qty", reserveQty);
		dynamicObject.set("transfertype", transferObj.get("transfertype"));
		dynamicObject.set("priority", transferObj.get("priority"));
		dynamicObject.set("isdepend", transferObj.get("isdepend"));

		return dynamicObject;
	}

	public void genInsertObj(List<DynamicObject> insertObjs, DynamicObject releaseObj, DynamicObject transferObj, BigDecimal reserveQty, Date currentDate, long creator) {
		// Adds the built record to the caller's list without saving it.
		insertObjs.add(this.getInsertObj(releaseObj, transferObj, reserveQty, currentDate, creator));
	}

	/**
	 * Moves net-change quantity bound to a source manufacturing-order entry onto the entries split
	 * from it. The source entry comes first in each group, gives its own quantity first, and each
	 * later split entry gets a cloned child record.
	 */
	public void synSplitManuFactureOrderRecords(DynamicObject[] datas) {
		if (datas == null || datas.length <= 0) {
			return;
		}

		Map<Long, List<DynamicObject>> mftOrderEntryMap = new HashMap<>(16);
		Set<Long> mftOrderEntryIds = new HashSet<>(16);
		for (DynamicObject mftOrder : datas) {
			//将拆分来源分录相同的分录封装成一组
			DynamicObjectCollection mftorderBillEntrys = mftOrder.getDynamicObjectCollection("treeentryentity");
			for (DynamicObject mftOrderEntry : mftorderBillEntrys) {
				// Only entries that name a split source take part; each group is keyed by the
				// source entry id.
				if (mftOrderEntry.get("srcsplitbillseq") != null) {
					long srcSplitEntryid = mftOrderEntry.getDynamicObject("srcsplitbillseq").getLong("id");
					mftOrderEntryIds.add(srcSplitEntryid);
					if (mftOrderEntryMap.get(srcSplitEntryid) == null) {
						List<DynamicObject> mftOrderEntryList = new ArrayList<>(16);
						mftOrderEntryList.add(mftOrderEntry);
						mftOrderEntryMap.put(srcSplitEntryid, mftOrderEntryList);
					} else {
						List<DynamicObject> mftOrderEntryList = mftOrderEntryMap.get(srcSplitEntryid);
						mftOrderEntryList.add(mftOrderEntry);
						mftOrderEntryMap.put(srcSplitEntryid, mftOrderEntryList);
					}
				}
			}
		}

		Set<Long> mftOrderIds = new HashSet<>(16);
		// Loads every manufacturing order that contains one of the source entries, so source
		// entries can be placed ahead of their split entries.
		QFilter treeEntryFilter = new QFilter("treeentryentity.id", "in", mftOrderEntryIds);

		try (
				DataSet dataSet = QueryServiceHelper.queryDataSet(
						NetChangeSynServiceImpl.class.getName(),
						"pom_mftorder",
						"id",
						new QFilter[] { treeEntryFilter },
						null
				)
		) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				mftOrderIds.add(row.getLong("id"));
			}
		}

		MainEntityType pom_mftorder = EntityMetadataCache.getDataEntityType("pom_mftorder");
		DynamicObject[] mftOrders = BusinessDataServiceHelper.load(mftOrderIds.toArray(), pom_mftorder);
		Set<Long> srcBillEntryDeleteId = new HashSet<>(16);
		for (DynamicObject mftOrder : mftOrders) {
			DynamicObjectCollection mftTreeEntryColls = mftOrder.getDynamicObjectCollection("treeentryentity");
			if (!mftTreeEntryColls.isEmpty()) {
				for (DynamicObject mftTreeEntryOrder : mftTreeEntryColls) {
					Long entryId = mftTreeEntryOrder.getLong("id");
					// Entries with zero or less baseqty are gathered so their net-change records
					// can be deleted after the updates and inserts are saved.
					if (mftTreeEntryOrder.getBigDecimal("baseqty").compareTo(BigDecimal.ZERO) <= 0) {
						srcBillEntryDeleteId.add(entryId);
					}
					// 将原单分录排在拆分分录的前面
					if (mftOrderEntryMap.get(entryId) != null) {
						List<DynamicObject> mftOrderEntryList = mftOrderEntryMap.get(entryId);
						// Index 0 is the source entry, which the i == 0 branches below depend on;
						// entries without split children get a one-element group.
						mftOrderEntryList.add(0, mftTreeEntryOrder);
					} else {
						List<DynamicObject> mftOrderEntryList = new ArrayList<>(16);
						mftOrderEntryList.add(mftTreeEntryOrder);
						mftOrderEntryMap.put(entryId, mftOrderEntryList);
					}
				}
			}
		}

		// 过滤出需要拆分的变动记录
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("msplan_net_change_record");
		// Only records bound to a source entry are split; records bound to split entries are not
		// loaded.
		QFilter balIdFilter = new QFilter("bal_entryid", "in", mftOrderEntryIds);
		Set<Long> idSet = new HashSet<>(16);

		try (
				DataSet dataSet = QueryServiceHelper.queryDataSet(
						NetChangeSynServiceImpl.class.getName(),
						"msplan_net_change_record",
						"id",
						new QFilter[] { balIdFilter },
						null
				)
		) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				idSet.add(row.getLong("id"));
			}
		}

		if (idSet.isEmpty()) {
			return;
		}

		DynamicObject[] netChangeRecords = BusinessDataServiceHelper.load(idSet.toArray(), mainEntityType);
		// 从拆分生产订单中取到的新纪录
		List<DynamicObject> insertDyns = new ArrayList<>(16);
		// 旧记录的数量的更新或者释放
		List<DynamicObject> updateDyns = new ArrayList<>(16);
		for (DynamicObject netChangeRecord : netChangeRecords) {
			Long entryId = netChangeRecord.getLong("bal_entryid");
			if (mftOrderEntryMap.get(entryId) != null) {
				BigDecimal originQty = netChangeRecord.getBigDecimal("qty");
				List<DynamicObject> mftOrderEntryList = mftOrderEntryMap.get(entryId);
				// i is advanced by hand in each branch, and a break ends the split of the current
				// record.
				for (int i = 0; i < mftOrderEntryList.size(); ) {
					DynamicObject mftOrderEntry = mftOrderEntryList.get(i);
					// 如果拆单分录行的数量为0，直接跳过这条分录行
					if (mftOrderEntry.getBigDecimal("baseqty").compareTo(BigDecimal.ZERO) <= 0) {
						i++;
						continue;
					}
					// 如果第0条分录行的数量不小于净需求记录的数量，则只扣减分录行的数量
					if (i == 0 && mftOrderEntry.getBigDecimal("baseqty").compareTo(originQty) >= 0) {
						mftOrderEntry.set("baseqty", mftOrderEntry.getBigDecimal("baseqty").subtract(originQty));
						break;
					}
					// 如果第0条分录行的数量小于净需求记录的数量，则将此条净需求记录的数量改为该分录行的数量
					if (i == 0) {
						BigDecimal baseQty = mftOrderEntry.getBigDecimal("baseqty");
						netChangeRecord.set("qty", baseQty);
						netChangeRecord.set("base_qty", baseQty);
						netChangeRecord.set("change_type", "4");
						originQty = originQty.subtract(baseQty);
						mftOrderEntry.set("baseqty", BigDecimal.ZERO);
						i += 1;
						updateDyns.add(netChangeRecord);
						continue;
					}
					// 对于后面的分录行
					// 如果分录行数量大于剩余的数量，在原始的记录上插入一条新的记录。数量扣减为拆单分录的
					if (mftOrderEntry.getBigDecimal("baseqty").compareTo(originQty) > 0) {
						DynamicObject newMftOrderEntry = generateCloneNetChangeRecord(netChangeRecord, mftOrderEntry, originQty, mftOrderEntry.getBigDecimal("baseqty").subtract(originQty));
						insertDyns.add(newMftOrderEntry);
						// 剩余数量已分配完毕
						break;
					}
					// 如果小于等于剩余数量，继续拆分
					originQty = originQty.subtract(mftOrderEntry.getBigDecimal("baseqty"));
					DynamicObject newMftOrderEntry = generateCloneNetChangeRecord(netChangeRecord, mftOrderEntry, mftOrderEntry.getBigDecimal("baseqty"), BigDecimal.ZERO);
					insertDyns.add(newMftOrderEntry);
					i += 1;
				}
			}
		}

		if (!updateDyns.isEmpty()) {
			SaveServiceHelper.update(updateDyns.toArray(new DynamicObject[0]));
		}

		if (!insertDyns.isEmpty()) {
			SaveServiceHelper.save(insertDyns.toArray(new DynamicObject[0]));
		}

		// The delete runs after the saves, so it also removes records just saved with these
		// bal_entryid values.
		if (!srcBillEntryDeleteId.isEmpty()) {
			QFilter filter = new QFilter("bal_entryid", "in", srcBillEntryDeleteId);
			DeleteServiceHelper.delete("msplan_net_change_record", new QFilter[]{filter});
		}
	}

	/**
	 * 拆分计划订单后同步净需求变动记录
	 */
	public void synSplitPlanOrderRecords(DynamicObject oringinOrder, List<DynamicObject> newOrders) {
		// Plan-order variant: net-change records bound to the original order are spread over the
		// split orders. newOrders must be mutable, and every order's orderqty is changed in memory
		// as it is consumed.
		if (oringinOrder == null || newOrders.isEmpty()) {
			return;
		}
		Long oringinOrderId = oringinOrder.getLong("id");
		//过滤出需要拆分的净需求变动记录
		QFilter bal_idFilter = new QFilter("bal_id", "=", oringinOrderId);
		Set<Long> netChangeIds = new HashSet<>(16);

		try (
				DataSet dataSet = QueryServiceHelper.queryDataSet(
						"NetChangeSynServiceImpl_NetChange",
						"msplan_net_change_record",
						"id",
						new QFilter[] { bal_idFilter },
						null
				)
		) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				netChangeIds.add(row.getLong("id"));
			}
		}

		MainEntityType entityType = EntityMetadataCache.getDataEntityType("msplan_net_change_record");
		DynamicObject[] netChangeObjs = BusinessDataServiceHelper.load(netChangeIds.toArray(new Long[0]), entityType);
		BigDecimal orderQty = oringinOrder.getBigDecimal("orderqty");

		boolean isAlterOriginQty = true;
		// 表示需要把原订单也处理了
		if (orderQty.compareTo(BigDecimal.ZERO) > 0) {
			newOrders.add(0, oringinOrder);
			isAlterOriginQty = false;
		}
		List<DynamicObject> updateObjs = new ArrayList<>(16);
		List<DynamicObject> insertObjs = new ArrayList<>(16);
		Iterator<DynamicObject> newOrdersIterator = newOrders.iterator();
		// 已拆订单的第一个
		DynamicObject splitOrder = newOrdersIterator.next();
		for (DynamicObject netChangeObj : netChangeObjs) {
			BigDecimal splitOrderQty = splitOrder.getBigDecimal("orderqty");
			// Orders with zero or less quantity are skipped until one with quantity is found or
			// the list ends.
			while (splitOrderQty.compareTo(BigDecimal.ZERO) <= 0 && newOrdersIterator.hasNext()) {
				splitOrder = newOrdersIterator.next();
				splitOrderQty = splitOrder.getBigDecimal("orderqty");
			}
			// 拆单分录行大于0，并且净需求记录数量小于等于拆单分录的数量,直接就绑在一起了
			if (splitOrderQty.compareTo(BigDecimal.ZERO) > 0 && netChangeObj.getBigDecimal("qty").compareTo(splitOrderQty) <= 0) {
				splitOrderQty = splitOrderQty.subtract(netChangeObj.getBigDecimal("qty"));
				updateNetChangeRecordSplitOrder(netChangeObj, splitOrder, netChangeObj.getBigDecimal("qty"), isAlterOriginQty);
				updateObjs.add(netChangeObj);
				splitOrder.set("orderqty", splitOrderQty);
			} else if (splitOrderQty.compareTo(BigDecimal.ZERO) > 0) {
				// 先将已拆订单数量用完
				BigDecimal netChangeQty = netChangeObj.getBigDecimal("qty");
				netChangeQty = netChangeQty.subtract(splitOrderQty);
				updateNetChangeRecordSplitOrder(netChangeObj, splitOrder, splitOrderQty, isAlterOriginQty);
				updateObjs.add(netChangeObj);
				splitOrderQty = BigDecimal.ZERO;
				splitOrder.set("orderqty", splitOrderQty);
				while (newOrdersIterator.hasNext()) {
					splitOrder = newOrdersIterator.next();
					if (splitOrder.getBigDecimal("orderqty").compareTo(netChangeQty) >= 0) {
						// 拆分订单数量足够，匹配完毕
						DynamicObject splitNetChangeObj = generateSplitNetChangeObj(netChangeObj, splitOrder, netChangeQty);
						insertObjs.add(splitNetChangeObj);
						splitOrder.set("orderqty", splitOrder.getBigDecimal("orderqty").subtract(netChangeQty));
						break;
					} else {
						splitOrderQty = splitOrder.getBigDecimal("orderqty");
						DynamicObject splitNetChangeObj = generateSplitNetChangeObj(netChangeObj, splitOrder, splitOrderQty);
						insertObjs.add(splitNetChangeObj);
						netChangeQty = netChangeQty.subtract(splitOrderQty);
						splitOrderQty = BigDecimal.ZERO;
						splitOrder.set("orderqty", splitOrderQty);
						// 如果小了继续匹配
					}
				}
			}
		}

		if (!updateObjs.isEmpty()) {
			SaveServiceHelper.update(updateObjs.toArray(new DynamicObject[0]));
		}

		if (!insertObjs.isEmpty()) {
			SaveServiceHelper.save(insertObjs.toArray(new DynamicObject[0]));
		}
	}

	private DynamicObject generateSplitNetChangeObj(DynamicObject netChangeObj, DynamicObject splitOrder, BigDecimal qty) {
		// Clones the record under a new id as its child, points it at the split order, and gives
		// it qty, base_qty and ori_qty of the given amount.
		DynamicObject splitNetChangeObj = (DynamicObject) OrmUtils.clone(netChangeObj, true, true);
		splitNetChangeObj.set("id", genLongId("msplan_net_change_record"));
		splitNetChangeObj.set("parent_id", netChangeObj.getLong("id"));
		splitNetChangeObj.set("s_billnum", splitOrder.getString("billno"));
		splitNetChangeObj.set("bal_id", splitOrder.getLong("id"));
		// bal_entryid is set to the order id, the same value as bal_id.
		splitNetChangeObj.set("bal_entryid", splitOrder.getLong("id"));
		splitNetChangeObj.set("qty", qty);
		splitNetChangeObj.set("base_qty", qty);
		splitNetChangeObj.set("ori_qty", qty);
		splitNetChangeObj.set("change_type", "4");
		return splitNetChangeObj;
	}

	/**
	 * Rebinds an existing record to the split order in place; ori_qty changes only when
	 * isAlterOriginQty is true.
	 */
	private void updateNetChangeRecordSplitOrder(DynamicObject netChangeObj, DynamicObject splitOrder, BigDecimal qty, boolean isAlterOriginQty) {
		netChangeObj.set("qty", qty);
		netChangeObj.set("base_qty", qty);
		netChangeObj.set("s_billnum", splitOrder.getString("billno"));
		netChangeObj.set("bal_id", splitOrder.getString("id"));
		netChangeObj.set("change_type", "4");
		if (isAlterOriginQty) {
			netChangeObj.set("ori_qty", qty);
		}
	}

	/**
	 * 克隆出来一个新的净需求变动记录子数据
	 */
	public DynamicObject generateCloneNetChangeRecord(DynamicObject netChangeRecord, DynamicObject mftOrderEntry, BigDecimal qty, BigDecimal richQty) {
		// 选择净需求记录，克隆一份新的，数量为：分录数量
		DynamicObject newMftOrderEntry = (DynamicObject) OrmUtils.clone(netChangeRecord, true, true);
		newMftOrderEntry.set("id", this.genLongId("msplan_net_change_record"));
		newMftOrderEntry.set("parent_id", netChangeRecord.getLong("id"));
		newMftOrderEntry.set("qty", qty);
		newMftOrderEntry.set("base_qty", qty);
		newMftOrderEntry.set("ori_qty", qty);
		DynamicObject parent = (DynamicObject) mftOrderEntry.getParent();
		newMftOrderEntry.set("s_billnum", parent.getString("billno"));
		newMftOrderEntry.set("bal_id", parent.getLong("id"));
		newMftOrderEntry.set("bal_entryid", mftOrderEntry.getLong("id"));
		newMftOrderEntry.set("s_entryseq", mftOrderEntry.getInt("seq"));
		// 拆单
		newMftOrderEntry.set("change_type", "4");
		// 分录剩余数量
		mftOrderEntry.set("baseqty", richQty);
		return newMftOrderEntry;
	}

	public Long genLongId(String entityNumber) {
		// Creates a fresh ORM on each call instead of using the shared field.
		ORM orm = ORM.create();
		return orm.genLongId(entityNumber);
	}
}
