package kd.mmc.mrp.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.EnvCfgItem;

public class ReserveUtil {

	// 比修改操作明细
	public final static String NetChangeRecordEntity = "msplan_net_change_record";
	
	public final static String MSMOD_RESERVE_RECORD = "msmod_reserve_record";
	private static final String algoKey = ReserveUtil.class.getSimpleName();
	public final static String REDIS_RESERVE_RECORD = "reserve_record";
	public final static String REDIS_RESERVE_PO_REMOVE = "reserve_record_po_removee";
	// 运算明细
	public final static String MrpNetChangeDetailEntity = "mrp_net_change_detail";
	private final static String selectFields = "id,bill_obj,bill_no,bill_id,billentry_id,billentry_seq,bal_obj,bal_id,s_billnum,bal_entryid,s_entryseq,s_materiel,base_qty,isweak";
	private volatile static Map<String, Integer> reserveColIndex = null;
	
	public static void reserveRemoveByBillId(Collection<Long> bills, String runLog){
		// 根据需求单主键，删除实比量
		Set<Long> recordIds = new HashSet<>(bills.size());
		// 供应单主键		
		QFilter fs = new QFilter("bill_id", QCP.in, bills);
		fs.or(new QFilter("bal_id", QCP.in, bills));
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, NetChangeRecordEntity, "id", new QFilter[] {fs},null)) {
			for(Row row: dataSet) {
				recordIds.add(row.getLong("id"));
			}
		}
		reserveRemove(recordIds, runLog);
	}
	
	public static void reserveRemove(Collection<Long> recordIds, String runLog){
		if(recordIds.isEmpty()) return;
		QFilter filter = new QFilter("id", QCP.in, recordIds);
		try(TXHandle tx = TX.requiresNew("netChangeRemove")){
			try {
				releaseReserveRecord(recordIds, runLog);
				removeReserveRecordByRecordId(new ArrayList<>(recordIds));
				DeleteServiceHelper.delete(NetChangeRecordEntity, filter.toArray());
			}catch(Exception e) {
				tx.markRollback();
				throw e;
			}
		}
	}
	
	public static void removeReserveRecordByRecordId(List<Object> ids) {
		
		DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "ReserveService", "removeReserveRecordByRecordId",
				new Object[] { ids });
	}
	
	/**
	 * 根据net change 主键列表，将reserve 记录转换为实比明细
	 */
	public static void releaseReserveRecord(Collection<Long> recordIds, String runLog) {
		QFilter filter = new QFilter("id", QCP.in, recordIds);
		String select = "id as record_id,s_materiel,bill_obj,r_sale_org,bill_no,bill_id,r_biz_date,r_biz_date as s_biz_date,billentry_id,billentry_seq,ori_qty,base_qty,base_qty as req_qty,s_baseunit,s_org,bal_obj,bal_id,s_billnum,bal_entryid,s_entryseq,isweak";
		List<DynamicObject> mrpSaves = new ArrayList<>(recordIds.size());
		Date date = new Date();
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(MrpNetChangeDetailEntity);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("reserveRemove", NetChangeRecordEntity, select, new QFilter[]{filter}, null)) {
			RowMeta rowMeta = dataSet.getRowMeta();
			Field[] fields = rowMeta.getFields();
			for (Row row: dataSet) {
				DynamicObject reserveDetail = (DynamicObject) dataEntityType.createInstance();
				for(int i = 0; i < fields.length; i ++) {
					Object value = row.get(i);
					String property = fields[i].getAlias();
					setDynamicObjValue(reserveDetail, dataEntityType, property, value);
				}
				reserveDetail.set("runlog", runLog);
				reserveDetail.set("type", "0");
				reserveDetail.set("createtime", date);
				mrpSaves.add(reserveDetail);
			}		
		}
		if(!mrpSaves.isEmpty()) {
			SaveServiceHelper.save(mrpSaves.toArray(new DynamicObject[0]));
		}
	}
	
	/**
	 * 创建实比记录
	 */
	public static void createReserveRecord(Collection<DynamicObject> records) {
		DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "ReserveService", "createReserveRecord",
				new Object[] { records });
	}
	
	/**
	 * 创建比修改操作明细，并同时创建实比明细。
	 * 
	 * @param params
	 *            需要落地的比修改操作数据，比修改详单 主键,s_materiel,bill_obj,bill_no,bill_id,billentry_id,billentry_seq,base_qty
	 * @param removePlanOrders
	 *            计划订单主键
	 */
	public static int createReserveRecord(IMRPEnvProvider ctx, List<Map<String, Object>> params, Set<String> removePlanOrders) {
		int size = params.size();
		if (params.isEmpty())
			return 0;
		Date date = new Date();
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(ReserveUtil.NetChangeRecordEntity);
		MainEntityType detailEntityType = MetadataServiceHelper.getDataEntityType(ReserveUtil.MrpNetChangeDetailEntity);

		List<DynamicObject> records = new ArrayList<>(size);	
		List<DynamicObject> reserveDetails = new ArrayList<>(size);
		long[] longIds = ID.genLongIds(size);
		LinkedHashMap<String, LinkedHashMap<String, BigDecimal>> ocpWeak = new LinkedHashMap<>();
		// key：供应单主id-供应单子id,value:需求单主id-需求单子id,替换列表
		LinkedHashMap<String, LinkedHashMap<String, List<ReserveReplaceData>>> reserveReplaceDataMap = new LinkedHashMap<>();

		for (int i = 0; i < size; i++) {			
			Map<String, Object> param = params.get(i);
			String billKey = String.format("%s-%s", param.get("bill_obj"), param.get("bill_id"));
			// 检查是否需要更新需求单关联字段
			if (removePlanOrders.contains(billKey)) {
				ReserveUtil.changeReserveRecordRBill(param);
			}
			long id = longIds[i];			
			DynamicObject bill = (DynamicObject) dataEntityType.createInstance();
			DynamicObject reserveDetail = (DynamicObject) detailEntityType.createInstance();
			
			for (Entry<String, Object> entry : param.entrySet()) {
				ReserveUtil.setDynamicObjValue(bill, dataEntityType, entry.getKey(), entry.getValue());
				ReserveUtil.setDynamicObjValue(reserveDetail, detailEntityType, entry.getKey(), entry.getValue());
			}
			bill.set("id", id);
			records.add(bill);
			
			Object weakQty = param.get("ocp_weak_qty");
			if(weakQty != null) {
				// 供应单
				String supBillKey = String.format("%s-%s", param.get("bal_id"), param.get("bal_entryid"));
				// 需求单
				String reqBillKey = String.format("%s-%s", param.get("bill_id"), param.get("billentry_id"));
				LinkedHashMap<String, BigDecimal> req2weak = ocpWeak.computeIfAbsent(supBillKey, k -> new LinkedHashMap<>());
				BigDecimal qty = req2weak.getOrDefault(reqBillKey, BigDecimal.ZERO);
				qty = qty.add(MRPUtil.toBigDecimal(weakQty));
				req2weak.put(reqBillKey, qty);
				
				// 保存替换需求的实比量
				ReserveReplaceData reserveReplaceData = new ReserveReplaceData(bill, reserveDetail,  MRPUtil.toBigDecimal(weakQty));
				// key：供应单主id-供应单子id,value:需求单主id-需求单子id,替换列表
				LinkedHashMap<String, List<ReserveReplaceData>> req2replace = reserveReplaceDataMap.computeIfAbsent(supBillKey, k -> new LinkedHashMap<>());
				List<ReserveReplaceData> replaceDataList = req2replace.computeIfAbsent(reqBillKey, k -> new ArrayList<>(2));
				replaceDataList.add(reserveReplaceData);
			}
			
			reserveDetail.set("record_id", id);
			reserveDetail.set("req_qty", reserveDetail.get("base_qty"));
			reserveDetail.set("type", "1");
			reserveDetail.set("createtime", date);
			reserveDetail.set("runlog", ctx.getRunLogNumber());
			reserveDetails.add(reserveDetail);			
		}
		Map<Long, BigDecimal> updateRecordIds = new HashMap<>(2);
		if (!ocpWeak.isEmpty()) {//此供应有弱需求
			// key:供应单主id-供应单子id,value:需求单主id-需求单子id-弱需求量
			for (Entry<String, LinkedHashMap<String, BigDecimal>> entrySet : ocpWeak.entrySet()) {
				String supKey = entrySet.getKey();
				LinkedHashMap<String, BigDecimal> req2weak = entrySet.getValue();
				String[] strs = supKey.split("-");
				Long bal_id = Long.parseLong(strs[0]);
				Long bal_entryid = Long.parseLong(strs[1]);
				QFilter qFilter = new QFilter("bal_id", QCP.equals, bal_id);
				qFilter.and(new QFilter("bal_entryid", QCP.equals, bal_entryid));
				qFilter.and(new QFilter("isweak", QCP.equals, true));
				qFilter.and(new QFilter("base_qty", QCP.large_than, 0));
				DynamicObjectCollection datas = QueryServiceHelper.query(NetChangeRecordEntity,
						selectFields + ",priority", new QFilter[] { qFilter }, "priority");
				if (datas.size() <= 0) {
					continue;
				}
				
				List<DynamicObject> list = new ArrayList<>(datas.size());
				LinkedHashMap<String, List<DynamicObject>> map = new LinkedHashMap<>(datas.size());
				for (DynamicObject data : datas) {
					String reqKey = String.format("%s-%s", data.get("bill_id"), data.get("billentry_id"));
					List<DynamicObject> l = map.computeIfAbsent(reqKey, k -> new ArrayList<>(2));
					l.add(data);
					BigDecimal base_qty = data.getBigDecimal("base_qty");
					data.set("base_qty", base_qty);
				}

				for (Entry<String, List<DynamicObject>> entry : map.entrySet()) {
					String cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(ctx.getMRPContextId(), String
							.format("%s\u0001%s", entry.getKey(), supKey));
					String cache = (String) MRPCacheManager.getInst().getSubData(ctx, REDIS_RESERVE_RECORD, cacheKey);
					BigDecimal useWeakQty = cache == null ? BigDecimal.ZERO : new BigDecimal(cache);
					if (useWeakQty.compareTo(BigDecimal.ZERO) <= 0) {
						list.addAll(entry.getValue());
						continue;
					}
					for (DynamicObject data : entry.getValue()) {
						BigDecimal qty = data.getBigDecimal("base_qty");
						if (useWeakQty.compareTo(BigDecimal.ZERO) <= 0) {
							list.add(data);
							continue;
						}
						if (useWeakQty.compareTo(qty) >= 0) {
							useWeakQty = useWeakQty.subtract(qty);
							continue;
						}
						qty = qty.subtract(useWeakQty);
						data.set("base_qty", qty);
						useWeakQty = BigDecimal.ZERO;
						list.add(data);
					}
				}
				
				LinkedHashMap<String, List<ReserveReplaceData>> req2replace = reserveReplaceDataMap.getOrDefault(supKey, new LinkedHashMap<>(0));
				// //key:需求单主id-需求单子id,value:弱需求量				
				for (Entry<String, BigDecimal> entry : req2weak.entrySet()) {
					String billKey = entry.getKey();
					BigDecimal weakQty = entry.getValue();
					List<ReserveReplaceData> replaceDataList = req2replace.getOrDefault(billKey, new ArrayList<>(0));
					Iterator<ReserveReplaceData> replaceIts = replaceDataList.listIterator();					
					ReserveReplaceData next = null;
					Iterator<DynamicObject> its = list.listIterator();
					while (its.hasNext()) {
						DynamicObject data = its.next();
						String reqKey = String.format("%s-%s", data.get("bill_id"), data.get("billentry_id"));
						if (billKey.equalsIgnoreCase(reqKey)) {
							continue;
						}
						if (weakQty.compareTo(BigDecimal.ZERO) <= 0) {
							break;
						}
						Long id = data.getLong("id");
						BigDecimal qty = data.getBigDecimal("base_qty");
						BigDecimal newQty = qty;
						while(newQty.compareTo(BigDecimal.ZERO) > 0) {
							if(next == null && replaceIts.hasNext()) {
								next = replaceIts.next();
							} else if (next == null) {
								break;
							}
							BigDecimal ocpQty;
							if(next.ocpWeakQty.compareTo(newQty) >= 0) {
								next.ocpWeakQty = next.ocpWeakQty.subtract(newQty);
								ocpQty = newQty;								
								newQty = BigDecimal.ZERO;
							} else {
								ocpQty = next.ocpWeakQty;
								newQty = newQty.subtract(next.ocpWeakQty);
								next.ocpWeakQty = BigDecimal.ZERO;
							}
							ocpQty = ocpQty.add(next.getParent2ocpQty().getOrDefault(id, BigDecimal.ZERO));
							next.getParent2ocpQty().put(id, ocpQty);
							if(next.ocpWeakQty.compareTo(BigDecimal.ZERO) <= 0){
								next = null;
							}
						}
						if (weakQty.compareTo(qty) < 0) {
							updateRecordIds.put(id, weakQty.add(updateRecordIds.getOrDefault(id, BigDecimal.ZERO)));
							data.set("base_qty", qty.subtract(weakQty));
							weakQty = BigDecimal.ZERO;
							break;
						}
						updateRecordIds.put(id, qty.add(updateRecordIds.getOrDefault(id, BigDecimal.ZERO)));
						weakQty = weakQty.subtract(qty);
						its.remove();;
					}
					handleReplaceReserveRecord(replaceDataList, records, reserveDetails, ctx.getRunLogNumber());
				}
			}
		}
	
		try (TXHandle tx = TX.requiresNew("createNetChangeRecord")) {
			try {
				if (!updateRecordIds.isEmpty()) {				
					// key:id value:数量
					Map<Long, BigDecimal> updateReserveRecordIds = new HashMap<>(updateRecordIds);
					updateRecords(updateRecordIds, NetChangeRecordEntity);
					updateRecords(updateReserveRecordIds, MSMOD_RESERVE_RECORD);				
				}
				createReserveRecord(netChangeRecord2ReserveRecord(records));
				SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
				SaveServiceHelper.save(reserveDetails.toArray(new DynamicObject[0]));
			} catch (Exception e) {			
				tx.markRollback();
				throw e;
			}
		}
		return records.size();
	}

	private static void updateRecords(Map<Long, BigDecimal> updateRecordIds, String entity) {
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entity);		
		QFilter qFilter = new QFilter("id", QCP.in, updateRecordIds.keySet());	
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entity, "id, base_qty", new QFilter[] {qFilter},null)) {
			for(Row row: dataSet) {
				Long id = row.getLong("id");
				BigDecimal subQty = updateRecordIds.getOrDefault(id, BigDecimal.ZERO);
				BigDecimal qty = row.getBigDecimal("base_qty");
				qty = qty.subtract(subQty);
				updateRecordIds.put(id, qty);
			}
		}
		String updateSql = String.format("update %s set f_qty = ?,f_base_qty = ? where fid = ?", dataEntityType.getAlias());
		List<Object[]> ps = new ArrayList<>(updateRecordIds.size());
		for(Entry<Long, BigDecimal> entry: updateRecordIds.entrySet()) {
			Long id = entry.getKey();
			BigDecimal qty = entry.getValue();
			Object[] updateParam = new Object[] { qty, qty, id };
			ps.add(updateParam);
		}
		if (!ps.isEmpty()) {
			DB.executeBatch(new DBRoute(dataEntityType.getDBRouteKey()), updateSql, ps);
		}
	}

	/**
	 * 将比修改操作明细记录转换为实比记录
	 */
	public static Collection<DynamicObject> netChangeRecord2ReserveRecord(Collection<DynamicObject> netRecords) {
		return netChangeRecord2ReserveRecord(netRecords, false);
	}
	/**
	 * 将比修改操作明细记录转换为实比记录
	 * 
	 * @param netRecords
	 *            需要转换的比修改记录
	 * @param noCheck
	 *            忽略校验
	 */
	public static Collection<DynamicObject> netChangeRecord2ReserveRecord(Collection<DynamicObject> netRecords,
			boolean noCheck) {
		List<DynamicObject> records = new ArrayList<>(netRecords.size());
		if(!netRecords.isEmpty()) {
			MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(ReserveUtil.MSMOD_RESERVE_RECORD);			
			for(DynamicObject net: netRecords) {
				DynamicObject bill = (DynamicObject) dataEntityType.createInstance();
				for(IDataEntityProperty property: net.getDataEntityType().getProperties()) {
					setDynamicObjValueNoF7(bill, dataEntityType, property.getName(), net.get(property));
				}
				bill.set("bill_source", "1");
				bill.set("bal_source", "1");
				bill.set("reserveprctype", "0");
				bill.set("r_invorg", bill.get("r_sale_org"));
				if(! StringUtils.equalsIgnoreCase("im_inv_realbalance", bill.getString("bal_obj"))) {
					bill.set("ispredict", true);
				}
				
				boolean is_gen_reserve = MRPUtil.convert(net.get("isgenreserve"), Boolean.FALSE);
				if(!noCheck  && !is_gen_reserve) {
					continue;  // 过滤不产生实比数据
				}			
				records.add(bill);
			}
		}
		return records;
	}
	
	private static void handleReplaceReserveRecord(List<ReserveReplaceData> replaceDataList,List<DynamicObject> records,List<DynamicObject> reserveDetails,String runLog) {
		for (ReserveReplaceData replace : replaceDataList) {
			BigDecimal baseQty = replace.record.getBigDecimal("base_qty");
			for (Entry<Long, BigDecimal> parentEntry : replace.getParent2ocpQty().entrySet()) {
				BigDecimal subQty = parentEntry.getValue();
				baseQty = baseQty.subtract(subQty);
				if (baseQty.compareTo(BigDecimal.ZERO) > 0) {			
					DynamicObject newRecord = (DynamicObject) OrmUtils.clone(replace.record,replace.record.getDataEntityType(), true, true);
					long newId = getGlobeLongId();
					newRecord.set("id", newId);
					newRecord.set("change_type", "3");
					newRecord.set("qty", subQty);
					newRecord.set("base_qty", subQty);
					newRecord.set("ori_qty", subQty);
					newRecord.set("parent_id", parentEntry.getKey());
					records.add(newRecord);
					
					DynamicObject newMRPRecord = (DynamicObject) OrmUtils.clone(replace.mrpRecord,replace.mrpRecord.getDataEntityType(), true, true);
					newMRPRecord.set("record_id", newId);
					newMRPRecord.set("base_qty", subQty);
					newMRPRecord.set("req_qty", subQty);
					newMRPRecord.set("runlog", runLog);
					reserveDetails.add(newMRPRecord); 
				} else {
					replace.record.set("change_type", "3");
					replace.record.set("qty", subQty);
					replace.record.set("base_qty", subQty);
					replace.record.set("ori_qty", subQty);
					replace.record.set("parent_id", parentEntry.getKey());					
					
					replace.mrpRecord.set("base_qty", subQty);
					replace.mrpRecord.set("req_qty", subQty);					
				}
			}

			if(baseQty.compareTo(BigDecimal.ZERO) > 0) {
				replace.record.set("base_qty", baseQty);
				replace.record.set("ori_qty", baseQty);
				replace.record.set("qty", baseQty);
				replace.mrpRecord.set("base_qty", baseQty);
				replace.mrpRecord.set("req_qty", baseQty);
			}
		}
	}
	
	private static class ReserveReplaceData {
		/**
		 * 比修改操作明细
		 */
		DynamicObject record;
		/**
		 * 实比明细
		 */
		DynamicObject mrpRecord;
		/**
		 * 弱需求量
		 */
		BigDecimal ocpWeakQty;
		LinkedHashMap<Long, BigDecimal> parent2ocpQty = new LinkedHashMap<Long, BigDecimal>();

		ReserveReplaceData(DynamicObject record, DynamicObject mrpRecord, BigDecimal ocpWeakQty) {
			this.record = record;
			this.mrpRecord = mrpRecord;
			this.ocpWeakQty = ocpWeakQty;
		}

		public LinkedHashMap<Long, BigDecimal> getParent2ocpQty() {
			return parent2ocpQty;
		}
	}
	
	/**
	 * 生成全局唯一的长整型主键
	 */
	public static long getGlobeLongId() {
		return ID.genLongId();
	}
	
	/**
	 * @param value
	 *            value如果是DynamicObject，则会调用pkvalue
	 */
	private static void setDynamicObjValueNoF7(DynamicObject bill, EntityType entityType, String key, Object value) {
		IDataEntityProperty property = entityType.findProperty(key);
		if (property != null) {
			if (value instanceof DynamicObject) {
				bill.set(key, ((DynamicObject) value).getPkValue());
				return;
			}

			Object rev = MRPUtil.convert(value, property);
			bill.set(key, rev);
		}
	}	
	
	/**
	 * 基础资料属性会按转换后的值作为主键创建基础资料对象
	 */
	public static void setDynamicObjValue(DynamicObject bill, EntityType entityType, String key, Object value) {
		IDataEntityProperty property = entityType.findProperty(key);
		if (property != null) {
			Object rev = MRPUtil.convert(value, property);
			if (property instanceof BasedataProp) {
				BasedataProp propType = (BasedataProp) property;
				String baseEntityId = propType.getBaseEntityId();
				if (StringUtils.isNotBlank(baseEntityId)) {
					DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(baseEntityId);
					obj.set("id", rev);
					bill.set(key, obj);
				} else {
					bill.set(key, rev);
				}
			} else {
				bill.set(key, rev);
			}
		}
	}
	
	/**
	 * 
	 * @param param
	 *            payload中的参数包括 bill_obj,bill_no,bill_id,billentry_id,billentry_seq
	 *            ori_bill_obj,ori_bill_no,ori_bill_id,ori_billentry_id,ori_billentry_seq
	 */
	public static void changeReserveRecordRBill(Map<String, Object> param){		
		param.put("bill_obj", param.get("ori_bill_obj"));
		param.put("bill_no", param.get("ori_bill_no"));
		param.put("bill_id", param.get("ori_bill_id"));
		param.put("billentry_id", param.get("ori_billentry_id"));
		param.put("billentry_seq", param.get("ori_billentry_seq"));
		param.put("isdepend", true);
	}
	
	public static Map<String, List<Object[]>> getReserveRecordByMaterials(IMRPEnvProvider ctx, Set<String> enabledMaterialIds){
		
		Iterator<String> iter = enabledMaterialIds.iterator();
		Set<Long> materials = new HashSet<>(1);
		int count = 0;
		int batch = ctx.getCfgValue(EnvCfgItem.MRP_MATERIAL_PLANINFO_BATCH);
		String reserve_record_entity = ctx.getCfgValue(EnvCfgItem.RESERVE_RECORD_ENTITY);
		if (StringUtils.isBlank(reserve_record_entity)) {
			reserve_record_entity =  NetChangeRecordEntity ;
		}
		QFilter[] filters = new QFilter[2];
		filters[1] = new QFilter("base_qty", QCP.large_than, BigDecimal.ZERO);
		Map<String, List<Object[]>> rowDataMap = new HashMap<>(enabledMaterialIds.size());
		Map<String, Integer> reserveColIndex = getReserveColIndex();
		do {
			count = batchLoop(iter, materials, batch);
			QFilter qFilterM = new QFilter("s_materiel", QCP.in, materials);
			filters[0] = qFilterM; 
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, reserve_record_entity,
					selectFields, filters, null)) {
				for(Row row: dataSet) {
					Long mid = row.getLong("s_materiel");
					List<Object[]> list = rowDataMap.computeIfAbsent(mid.toString(), k -> new ArrayList<>());
					Object[] values = new Object[reserveColIndex.size()];
					for(Entry<String, Integer> entry: reserveColIndex.entrySet()) {
						values[entry.getValue()] = row.get(entry.getKey());
					}
					list.add(values);
				}
			}
		}while(count >= batch);
		
		return rowDataMap;
	}
	
	/**
	 * 列的序号
	 */
	public static Map<String, Integer> getReserveColIndex() {
		if(reserveColIndex == null) {
			int size = 0;
			String[] strs = selectFields.split(",");
			Map<String, Integer> map = new HashMap<>(strs.length);
			for(String field: strs) {
				map.put(field, size++);
			}
			reserveColIndex = Collections.unmodifiableMap(map);
		}
		return reserveColIndex;
	}
	
	public static int releaseReserveRecordByMaterials(IMRPEnvProvider ctx, Set<String> enabledMaterialIds, String releaseMode) {
		// releaseMode 1-仅计划产生的需求，2-仅计划产生且弱相关的需求
		QFilter qFilterType = new QFilter("reservesource", QCP.equals,"MRP");
		if (StringUtils.equals("2", releaseMode)) {
			qFilterType.and(new QFilter("isweak", QCP.equals,true));
		} else if (!StringUtils.equals("1", releaseMode)) { 
			return 0;
		}
		
		Iterator<String> iter = enabledMaterialIds.iterator();
		Set<Long> materials = new HashSet<>(1);
		int count = 0;
		int batch = ctx.getCfgValue(EnvCfgItem.MRP_MATERIAL_PLANINFO_BATCH);		
		QFilter[] filters = new QFilter[2];
		filters[1] = qFilterType;
		PlanModel planModel = ctx.getService(PlanModel.class);
		//指定需求
		qFilterType.and(new QFilter("r_sale_org", QCP.in, MRPUtil.setStringParseLong(planModel.getRequirorgs())));
		Set<Long> recordIds = new HashSet<>(16);
		do {
			count = batchLoop(iter, materials, batch);
			QFilter qFilterM = new QFilter("s_materiel", QCP.in, materials);
			filters[0] = qFilterM;			
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, NetChangeRecordEntity, "id", filters,
					null)) {
				for(Row row: dataSet) {
					recordIds.add(row.getLong("id"));
				}
			}
		}while(count >= batch);
		
		reserveRemove(recordIds, ctx.getRunLogNumber());
		return recordIds.size();
	}
	
	private static int  batchLoop(Iterator<String> iter, Set<Long> materials, int batch){
		int count = 0;
		materials.clear();		
		while (iter.hasNext()) {
			String id = iter.next();
			count++;
			materials.add(Long.valueOf(id));
			if (count == batch) {
				break;
			}
		}		
		return count;
	}
}
