package kd.mmc.mrp.integrate.entity;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.crud.read.SelectFieldBuilder;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.DataTranslator;
import kd.mmc.mrp.integrate.utils.SnapshotDataIntegrateUtils;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.mservice.service.datasync.MMCSnapDataVisitor;

/**
 * @Descriptions 存储运算常用数据
 */
public class CacheDatas {

	private static final Log logger = LogFactory.getLog(CacheDatas.class);

	private Long versionId;

	private final Map<String, IDataEntityType> entityTypeCache = new HashMap<>();
	private static final String REDIS_UNIT = "unit";
	// 运行日志单据编号
	private String runLogNumber;

	// 运算环境
	private final CalEnv env;

	public CacheDatas(CalEnv env) {
		super();
		this.env = env;

		env.addService(CacheDatas.class, this);
	}

	private final Map<String, DynamicObject> planTags = new HashMap<>();

	// 库存信息只用各货主orgId为货主的就可以了
	private final Map<String, QFilter> invInfoOrgFilter = new HashMap<>();

	private final Map<String, String> mConfigPropertiesCache = new HashMap<>();
	private final Map<String, Long> manuStrategyCache = new HashMap<>();

	public void init() {
		final RunLogModel runLogModel = env.getService(RunLogModel.class);
		this.runLogNumber = runLogModel.getRunLogNumber();
	}

	public DataSet loadCacheDatas(String etStr, String selectFields,
			QFilter[] filters) {
		
		return loadCacheDatas(etStr, selectFields, filters, null);
	}
	public DataSet loadCacheDatas(String etStr, String selectFields, QFilter[] filters, String orderBys) {
		if (versionId == null)
			versionId = SnapshotDataIntegrateUtils
					.getVersionIdByRunLogNumber(runLogNumber);
		if (versionId == null || versionId == 0)
			return null;

		if (selectFields == null) {
			SelectFieldBuilder builder = new SelectFieldBuilder(etStr, entityTypeCache);
			selectFields = builder.buildSelectFields(true);
		}

		DataSet cds = new MMCSnapDataVisitor().localFastDataVisit(versionId,
				null, etStr, selectFields, filters, orderBys);

		return cds;
	}

	public Map<String, IDataEntityType> getEntityTypeCache() {
		return entityTypeCache;
	}

	public Map<String, QFilter> getInvInfoOrgFilter() {
		return invInfoOrgFilter;
	}
	
	public Map<String, String> getmConfigPropertiesCache() {
		return mConfigPropertiesCache;
	}
	public Map<String, Object[]> getOrgAndMaterial2MftData() {
		return orgAndMaterial2MftData;
	}

	public String getConfigProperties(String materialId) {
		String configProperties = null;
		if (!getmConfigPropertiesCache().containsKey(materialId)) {
			QFilter[] filters=new QFilter[1];
			filters[0]=new QFilter("id", "=", Long.valueOf(materialId));
			try (DataSet dataSet = orm.queryDataSet(this.getClass().getSimpleName(),
					"bd_material", "id,configproperties", filters, null, 1)) {
				if (dataSet.hasNext()) {
					Row row = dataSet.next();
					configProperties = row.getString("configProperties");
				}
			}
			getmConfigPropertiesCache().put(materialId, configProperties);
		}else {
			configProperties=getmConfigPropertiesCache().get(materialId);
		}
		return configProperties;
	}
	public Map<String, Long> getManuStrategyCache() {
		return manuStrategyCache;
	}
	public String[] getPlanTagInfo(String id) {
		String[] str = { "", "" };
		if (StringUtils.isBlank(id) || "null".equals(id) || "0".equals(id))
			return str;
		DynamicObject tag = planTags.get(id);
		if (tag == null) {
			tag = reloadDataById("mpdm_plantag",
					Long.valueOf(id));
			planTags.put(id, tag);
		}
		if (tag == null)
			return str;
		str[0] = tag.getString("number");
		str[1] = tag.getString("name");
		return str;
	}

	private Map<String, HashMap<String, Object>> id2ObjCache = new HashMap<>();
	private Map<String, DynamicObject> id2DynamicObjectCache = new HashMap<>();
	private Map<String, DynamicObject> nullFieldsObjectCache = new HashMap<>();
	private static final String REDIS_META = "meta-id";

	public DynamicObject reloadDataById(String metaKey, Object id) {
		return reloadDataById(metaKey, id, null);
	}

	private DataTranslator dt = new DataTranslator();

	private ORM orm = ORM.create();

	@SuppressWarnings("unchecked")
	public DynamicObject reloadDataById(String metaKey, Object id, String fields) {
		DynamicObject ret = null;
		final StringBuilder sb = new StringBuilder();
		sb.append(metaKey).append("\u0001")
				.append(id).append("\u0001")
				.append(fields);
		String key = sb.toString();
		if (id2ObjCache.containsKey(key)) {
			return id2DynamicObjectCache.get(key);
		}
		if (fields == null) {
			if (nullFieldsObjectCache.containsKey(String.valueOf(id))) {
				return nullFieldsObjectCache.get(String.valueOf(id));
			}
		}
		String cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(
				env.getMRPContextId(), key);

		String cacheVal = MRPCacheManager.getInst().getSubData(env, REDIS_META,
				cacheKey);
		HashMap<String, Object> map = null;
		if (cacheVal != null) {
			map = dt.deserialize(cacheVal, HashMap.class);
			ret = orm.newDynamicObject(metaKey);
			for (Map.Entry<String, Object> e : map.entrySet()) {
				ret.set(e.getKey(), e.getValue());
			}
		} else {
			if (fields == null) {
				key = String.valueOf(id);
				if (nullFieldsObjectCache.containsKey(key)) {
					return nullFieldsObjectCache.get(key);
				}
				QFilter[] filters = new QFilter[] { new QFilter("id", "=",
						Long.valueOf(id.toString())) };
				DataSet cds = loadCacheDatas(metaKey, null, filters);
				if (cds != null) {
					try {
						DynamicObjectCollection c = SnapshotDataIntegrateUtils
								.wrap(SnapshotDataIntegrateUtils.wrap(cds),
										metaKey, getEntityTypeCache(), 1);
						if (c.size() > 0) {
							ret = c.get(0);
						}else {
							ret=null;
						}
					} finally {
						cds.close();
					}
					nullFieldsObjectCache.put(key, ret);
					return ret;
				} else {
					DynamicObject obj = null;
					if (orm.exists(metaKey, Long.valueOf(id.toString()))) {
						obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(id
								.toString()), metaKey);
					}
					nullFieldsObjectCache.put(key, obj);
					return obj;
				}
			}

			map = new HashMap<>();
			if (orm.exists(metaKey, Long.valueOf(id.toString()))) {
				ret = BusinessDataServiceHelper.loadSingle(Long.valueOf(id
						.toString()), metaKey, fields);
			}
			if (ret == null) {
				ret = orm.newDynamicObject(metaKey);
				logger.warn(String.format(
						"mrprunner-mrpenv-loaddatafailed: metaKey: %s, id: %s, fields: %s", metaKey, id, fields));
				logger.warn("mrprunner-mrpenv-loaddatafailed-stacktrace", new RuntimeException().fillInStackTrace());
			} else {
				String[] cols = fields.split(",");
				for (int i = 0; i < cols.length; i++) {
					String field = cols[i].trim();
					map.put(field, ret.get(field));
				}
			}
			MRPCacheManager.getInst().putSubData(env, REDIS_META, cacheKey,
					dt.serialize(map));
		}
		id2ObjCache.put(key, map);
		id2DynamicObjectCache.put(key, ret);
		return ret;
	}

	public void batchRelodDataPutCache(String metaKey, Set<Object> ids, String fields) {
		DynamicObject[] load;
		if (fields == null) {
			load = BusinessDataServiceHelper.load(ids.toArray(),
					BusinessDataServiceHelper.newDynamicObject(metaKey).getDynamicObjectType());
		} else {
			load = BusinessDataServiceHelper.load(metaKey, fields, new QFilter[]{new QFilter("id", "in", ids)});
		}
		final StringBuilder sb = new StringBuilder();
		HashMap<String, Object> map = new HashMap<>();
		for (DynamicObject obj : load) {
			sb.setLength(0);
			sb.append(metaKey).append("\u0001").append(obj.getPkValue()).append("\u0001").append(fields);
			String key = sb.toString();
			if (fields != null) {
				String[] cols = fields.split(",");
				map = new HashMap<>();
				for (int i = 0; i < cols.length; i++) {
					String field = cols[i].trim();
					map.put(field, obj.get(field));
				}
			}
			id2ObjCache.put(key, map);
			id2DynamicObjectCache.put(key, obj);
			ids.remove(obj.getPkValue());

		}
		// 不存在的id，保存空的值
		for (Object id : ids) {
			sb.setLength(0);
			sb.append(metaKey).append("\u0001").append(id).append("\u0001").append(fields);
			String key = sb.toString();
			id2ObjCache.put(key, map);
			id2DynamicObjectCache.put(key, BusinessDataServiceHelper.newDynamicObject(metaKey));
		}
	}
	public Map<String, HashMap<String, Object>> getId2ObjCache() {
		return id2ObjCache;
	}
	public Map<String, DynamicObject> getId2DynamicObjectCache() {
		return id2DynamicObjectCache;
	}

	/**
	 * 获取计划组织
	 */
	public String[] getOrgById(String orgId) {
		String[] str = { "", "" };
		DynamicObject org = null;
		if (!StringUtils.isEmpty(orgId) && !orgId.equalsIgnoreCase("null")) {
			org = reloadDataById("bos_org", orgId, "number,name,id");
		}
		if (org != null) {
			str[0] = org.getString("name");
			str[1] = org.getString("number");
		}
		return str;
	}

	public HashMap<Integer, String> getUnit(Object unitId) {
		HashMap<Integer, String> unitMap = new HashMap<>();
		unitMap.put(1, "4");
		unitMap.put(2, "1");
		if (unitId == null) {
			return unitMap;
		}
		HashMap<String, Object> unit;
		Map<String, HashMap<String, Object>> id2ObjCache = getId2ObjCache();
		if (id2ObjCache.containsKey(String.valueOf(unitId))) {
			unit = id2ObjCache.get(String.valueOf(unitId));
		} else {
			String cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(
					env.getMRPContextId(), unitId.toString());

			String cacheVal = MRPCacheManager.getInst().getSubData(env,
					REDIS_UNIT, cacheKey);
			if (cacheVal != null) {
				unit = dt.deserialize(cacheVal, HashMap.class);
				id2ObjCache.put(String.valueOf(unitId), unit);
			} else {
				String selectFields = "id,precisionaccount,precision";
				DynamicObject dUnit = reloadDataById("bd_measureunits", unitId,
						selectFields);
				unit = new HashMap<>();
				if (dUnit != null) {
					String[] fields = selectFields.split(",");
					for (String field : fields) {
						unit.put(field.trim(), dUnit.get(field));
					}
				}
				cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(
						env.getMRPContextId(), String.valueOf(unitId));
				MRPCacheManager.getInst().putSubData(env, REDIS_UNIT, cacheKey,
						dt.serialize(unit));
			}
			id2ObjCache.put(String.valueOf(unitId), unit);
		}
		if (unit != null) {
			Object obj = unit.get("precision");
			unitMap.put(1, obj == null ? "4" : obj.toString());
			obj = unit.get("precisionaccount");
			unitMap.put(2, obj == null ? "1" : obj.toString());
		}
		return unitMap;
	}

	/**
	 * 补货组织下的采购组织
	 */
	private final Map<Long, Long> supplyOrg2PurOrg = new HashMap<>(16);

	private final Map<String, Long> orgAndWarehouse2PlanScope = new HashMap<>(
			16);
	private final Map<String, Long[]> orgAndPlanScope2InWarehouse = new HashMap<>(
			16);
	private final Map<String, QFilter> org2MftFilter = new HashMap<>(16);

	private final Map<String, Object[]> orgAndMaterial2MftData = new HashMap<>(
			16);
	private final Map<String, Object[]> id2MftData = new HashMap<>(16);

	private final Map<String, QFilter> org2MftVersionFilter = new HashMap<>(16);

	private final Map<String, Long[]> id2MftVersionData = new HashMap<>(16);
	private final Map<String, Long[]> orgAndMftInfo2MftVersionData = new HashMap<>(
			16);

	public Long getPurOrgBySupplyOrg(Long orgId) {
		if (supplyOrg2PurOrg.containsKey(orgId))
			return supplyOrg2PurOrg.get(orgId);
		QFilter idFilter = new QFilter("id", "=", orgId);
		QFilter[] filters = { idFilter };
		DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "fispurchase", filters);
		boolean fispurchase = false;
		if (orgObj != null)
			fispurchase = orgObj.getBoolean("fispurchase");
		if (fispurchase) {
			supplyOrg2PurOrg.put(orgId, orgId);
			return orgId;
		}
		OrgRelationParam param = new OrgRelationParam();
		param.setOrgId(orgId);
		// 目标业务视图类型，01——核算视图；02——业务视图。
		param.setToViewType("02");// 业务视图
		// 方向，目前取值为“fromorg”和“toorg”：fromorg——orgid所在组织为源，平台会找出源复制到的目标组织。toorg——orgid所在组织为目标，平台会找出源组织。
		param.setDirectViewType("toorg");
		Map<String, Object> map = OrgUnitServiceHelper.getOrgRelation(param);
		Long purOrg = 0L;
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> data = (List<Map<String, Object>>) map
				.get("data");
		if (data != null) {
			for (Map<String, Object> res : data) {
				Long org = MRPUtil.convert(res.get("orgId"), 0L);
				Boolean isDefault = MRPUtil.convert(res.get("isDefault"),
						Boolean.FALSE);
				if (purOrg.longValue() == 0)
					purOrg = org;// 首个采购组织
				if (isDefault) {
					purOrg = org;
					break;
				}
			}
		}
		supplyOrg2PurOrg.put(orgId, purOrg);
		return purOrg;
	}

	public Long getPlanScope4orgAndWarehouse(Long org, Long warehouse) {
		String key = org.toString() + '\u0001' + warehouse.toString();
		if (orgAndWarehouse2PlanScope.containsKey(key))
			return orgAndWarehouse2PlanScope.get(key);
		Long planScope = 0L;
		if (warehouse > 0) {
			QFilter qFilterOrg = new QFilter("createorg", "=", org);
			QFilter qFilterWareHouse = new QFilter("warehouse", "=", warehouse);
			QFilter qFilter = new QFilter("effectuate_type", "=", "A");
			try (DataSet dataSet = QueryServiceHelper
					.queryDataSet(this.getClass().getSimpleName(),
							"msplan_planscope_whs", "planscope",
							new QFilter[] { qFilterOrg, qFilterWareHouse, qFilter }, null, 1)) {
				while (dataSet.hasNext()) {
					planScope = dataSet.next().getLong(0);
					break;
				}
			} catch (Throwable e) {
				throw e;
			}
			orgAndWarehouse2PlanScope.put(key, planScope);
		}
		return planScope;
	}

	public Long[] getInWarehouse4orgAndPlanScope(Long org, Long planScope) {

		String key = org.toString() + '\u0001' + planScope.toString();
		if (orgAndPlanScope2InWarehouse.containsKey(key)) {
			return orgAndPlanScope2InWarehouse.get(key);
		}
		Long warehouse = 0L;
		Long invorg = 0L;
		QFilter qFilterOrg = new QFilter("createorg", "=", org);
		QFilter qFilterPlanscope = new QFilter("planscope", "=", planScope);
		QFilter qFilter = new QFilter("effectuate_type", "=", "A");
		qFilter.and(new QFilter("is_ininv_whs", "=", true));
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
				"msplan_planscope_whs", "warehouse,invorg",
				new QFilter[] { qFilterOrg, qFilter, qFilterPlanscope }, null, 1)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				warehouse = row.getLong(0);
				invorg = row.getLong(1);
				break;
			}
		} catch (Throwable e) {
			throw e;
		}
		Long[] longs = { warehouse, invorg };
		orgAndPlanScope2InWarehouse.put(key, longs);
		return longs;

	}

	/**
	 * 计划组织，物料编码
	 */
	public Object[] getMftData4OrgAndMaterial(Long org, Long material) {
		String key = org.toString() + '\u0001' + material.toString();
		Object[] datas = orgAndMaterial2MftData.get(key);
		if (datas == null) {
			PlanModel planModel = env.getService(PlanModel.class);
			QFilter qFilter = org2MftFilter.get(org.toString());
			if (qFilter == null) {
				qFilter = planModel.isEnablePlanScope()
						? new QFilter("createorg", "=", org)
						: BaseDataServiceHelper
								.getBaseDataFilter("bd_materialmftinfo", org);
				org2MftFilter.put(org.toString(), qFilter);
			}
			QFilter maFilter = new QFilter("masterid", "=", material);
			QFilter dataFilter = new QFilter("status", "=", "C");
			dataFilter.and(new QFilter("enable", "=", "1"));
			if (!"IGNORE".equals(env.getCfgValue(EnvCfgItem.MATERIAL_PLAN_INFO_SETTINGS))) {
				maFilter.and(dataFilter);
			}
			datas = new Object[10];
			Long id = 0L;
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(
					this.getClass().getSimpleName(),
					"bd_materialmftinfo", getMftSelect(),
					new QFilter[] { maFilter, qFilter }, "id desc");) {
				for (Row row : dataSet) {
					Long createorg = row.getLong("createorg");
					id = row.getLong("id");
					putMftData(datas, row);
					if (org.equals(createorg))
						break;// 第一条是计划组织的
				}
			} catch (Throwable e) {
				throw e;
			}
			orgAndMaterial2MftData.put(key, datas);
			if (id > 0) {
				id2MftData.put(id.toString(), datas);
			}
		}
		return datas;
	}

	public Object[] getMftData4Id(Long id) {
		Object[] datas = id2MftData.get(id.toString());
		if (datas == null) {
			QFilter qFilter = new QFilter("id", "=", id);
			datas = new Object[10];
			String key = "";
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(
					this.getClass().getSimpleName(),
					"bd_materialmftinfo", getMftSelect(),
					new QFilter[] { qFilter }, null, 1);) {
				for (Row row : dataSet) {
					Long createorg = row.getLong("createorg");
					Long material = row.getLong("masterid");
					putMftData(datas, row);
					key = createorg.toString() + '\u0001'
							+ material.toString();
					break;
				}
			} catch (Throwable e) {
				throw e;
			}
			id2MftData.put(id.toString(), datas);
			if (StringUtils.isNotEmpty(key)) {
				orgAndMaterial2MftData.put(key, datas);
			}
		}
		return datas;
	}

	private void putMftData(Object[] datas, Row row) {
		datas[0] = row.get("supplyorgunitid");
		datas[1] = row.get("warehouse");
		datas[2] = row.get("location");
		datas[3] = row.get("inwarorg");
		datas[4] = row.get("inwarehouse");
		datas[5] = row.get("inwarelocation");
		datas[6] = row.get("invinfosrc");
		datas[7] = row.get("id");
		datas[8] = row.get("createorg");
		datas[9] = row.get("isstockallot");
	}

	private String getMftSelect() {
		return "createorg,masterid,supplyorgunitid,warehouse,location,inwarorg,"
				+ "inwarehouse,inwarelocation,invinfosrc,isstockallot,id";
	}

	public Long[] getMftVersion4orgAndMftInfo(Long org, Long materialMftInfo,
			Long expendBomTime, BigDecimal rQty) {

		String key = org.toString() + '\u0001' + materialMftInfo.toString()
				+ '\u0001' + expendBomTime.toString() + '\u0001'
				+ rQty.stripTrailingZeros().toPlainString();
		if (orgAndMftInfo2MftVersionData.containsKey(key)) {
			return orgAndMftInfo2MftVersionData.get(key);
		}
		Date date = new Date(expendBomTime);
		QFilter qFilterOrg = org2MftVersionFilter.get(org.toString());
		if (qFilterOrg == null) {
			qFilterOrg = BaseDataServiceHelper
					.getBaseDataFilter("pdm_manuversion", org);
			org2MftVersionFilter.put(org.toString(), qFilterOrg);
		}
		QFilter qFilterMaterial = new QFilter("material", "=",
				materialMftInfo);
		QFilter qFilter = new QFilter("status", "=", "C");
		qFilter.and(new QFilter("enable", "=", "1"));
		QFilter qFilterRange = new QFilter("begindate", "<=", date);
		qFilterRange.and(new QFilter("enddate", ">", date));

		QFilter qFilterQty = new QFilter("beginqty", "<=", rQty);
		qFilterQty.and("endqty", ">=", rQty);

		MftVersionData mftVersionData = getMftVersionData(new QFilter[] {
				qFilterMaterial, qFilterOrg, qFilter, qFilterRange,
				qFilterQty }, org);

		orgAndMftInfo2MftVersionData.put(key, mftVersionData.getLongs());
		if (mftVersionData.getId() > 0) {
			id2MftVersionData.put(mftVersionData.getId().toString(),
					mftVersionData.getLongs());
		}
		return mftVersionData.getLongs();
	}

	private static class MftVersionData {

		public MftVersionData(Long[] longs, Long id) {
			super();
			this.longs = longs;
			this.id = id;
		}

		private final Long[] longs;
		private final Long id;

		public Long[] getLongs() {
			return longs;
		}

		public Long getId() {
			return id;
		}
	}

	private MftVersionData getMftVersionData(QFilter[] qFilters, Long org) {
		Long[] longs = new Long[6];
		Long id = 0L;

		Long[] selflongs = new Long[6];
		Long selfid = 0L;

		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
				"pdm_manuversion", getMftVersionSelect(), qFilters, "begindate,audittime asc");) {
			for (Row row : dataSet) {

				putMftVersionData(longs, row);
				Long createorg = row.getLong("createorg");
				id = row.getLong("id");
				if (org.equals(createorg)) {
					selfid = row.getLong("id");
					putMftVersionData(selflongs, row);
				}
			}
		} catch (Throwable e) {
			throw e;
		}
		if (selfid > 0) {
			id = selfid;
			longs = selflongs;
		}
		return new MftVersionData(longs, id);
	}

	public Long[] getMftVersion4Id(Long id) {
		Long[] longs = id2MftVersionData.get(id.toString());
		if (longs == null) {
			Long[] datas = new Long[6];
			if (id > 0) {
				try (DataSet dataSet = QueryServiceHelper.queryDataSet(
						this.getClass().getSimpleName(),
						"pdm_manuversion", getMftVersionSelect(),
						new QFilter[] { new QFilter("id", "=", id) }, null, 1);) {
					if (dataSet.hasNext()) {
						Row row = dataSet.next();
						putMftVersionData(datas, row);
					}
				} catch (Throwable e) {
					throw e;
				}
				id2MftVersionData.put(id.toString(), datas);
			}
			return datas;
		}
		return longs;
	}

	private void putMftVersionData(Long[] longs, Row row) {
		longs[0] = row.getLong("supstockorgid");
		longs[1] = row.getLong("supwarehouseid");
		longs[2] = row.getLong("suplocationid");
		longs[3] = row.getLong("id");
		longs[4] = row.getLong("workcenter");
		longs[5] = row.getLong("bom");
	}

	private String getMftVersionSelect() {
		return "supstockorgid,supwarehouseid,suplocationid,id,createorg,workcenter,bom";

	}

	private final Map<String, Boolean> havValidPlanScopeByOrg = new HashMap<>(
			16);

	public boolean isValidPlanScopeByOrg(Long org, Long planScope) {
		String key = org.toString() + '\u0001' + planScope.toString();
		if (havValidPlanScopeByOrg.containsKey(key))

			return havValidPlanScopeByOrg.get(key);
		boolean hav = false;
		QFilter qFilterOrg = new QFilter("createorg", "=", org);
		QFilter qFilterPlanscope = new QFilter("planscope", "=",
				planScope);
		QFilter qFilter = new QFilter("effectuate_type", "=", "A");
		try (
				DataSet dataSet = QueryServiceHelper.queryDataSet(
						this.getClass().getSimpleName(),
						"msplan_planscope_whs", "id",
						new QFilter[] { qFilterOrg, qFilterPlanscope, qFilter },
						null, 1);) {
			while (dataSet.hasNext()) {
				hav = true;
				break;
			}
		}catch (Throwable e) {
			throw e;
		}
		havValidPlanScopeByOrg.put(key, hav);
		return hav;
	}

	private final Map<Long, Set<Long>> warehouse2org = new HashMap<>(16);

	public Set<Long> getOrgByWarehouse(Long warehouse) {
		if (warehouse2org.containsKey(warehouse)) {
			return warehouse2org.get(warehouse);
		}
		Set<Long> orgs = new HashSet<>(2);
		QFilter qFilterwarehouse = new QFilter("warehouse", "=", warehouse);
		QFilter qFilterinitstatus = new QFilter("initstatus", "=", "B");
		QFilter qFilter = new QFilter("startstatus", "=", "B");
		qFilter.and(new QFilter("enable", "=", "1"));
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
				"im_warehousesetup", "org", new QFilter[] { qFilterwarehouse, qFilter, qFilterinitstatus }, null);) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				orgs.add(row.getLong(0));
			}
		} catch (Throwable e) {
			throw e;
		}

		warehouse2org.put(warehouse, orgs);
		return orgs;

	}


	public void batchQueryOrgByWarehouse(Set<Object> warehouseIds) {
		QFilter qFilterwarehouse = new QFilter("warehouse", "in", warehouseIds);
		QFilter qFilterinitstatus = new QFilter("initstatus", "=", "B");
		QFilter qFilter = new QFilter("startstatus", "=", "B");
		qFilter.and(new QFilter("enable", "=", "1"));
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
				"im_warehousesetup", "org,warehouse", new QFilter[] { qFilterwarehouse, qFilter, qFilterinitstatus }, null);) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Set<Long> orgs = warehouse2org.computeIfAbsent(row.getLong("warehouse"), k -> new HashSet<>());
				orgs.add(row.getLong("org"));
			}
		} catch (Throwable e) {
			throw e;
		}
	}

	private final Map<String, Map<String, String>> planScopeCache = new HashMap<>();

	public String getPlanScopeCache(String cacheKey, String planScope) {
		Map<String, String> map = planScopeCache.computeIfAbsent(cacheKey, k -> new HashMap<>());
		if (map.containsKey(planScope)) {
			return map.get(planScope);
		}
		MRPRedisStore dstore = MRPCacheManager.getDStore(env.getMRPContextId());
		Map<String, String> info = dstore.mapGet("mpList_scope", cacheKey);
		String cacheValue = info != null ? info.get(planScope) : null;
		map.put(planScope, cacheValue);
		return cacheValue;
	}

	/**
	 * 使用是需要过滤数据
	 *
	 */
	public String getPlanScopeCache(String cacheKey, String planScope, boolean filterDisableData) {
		String cacheValue = getPlanScopeCache(cacheKey, planScope);
		boolean isEnable = !filterDisableData || DataBalanceUtil.materialPlanScopeIsEnable(cacheValue);
		return isEnable ? cacheValue : null;
	}

	private Map<String, Set<String>> orgAndMid2scope = null;
	private Set<String> selectMaterialOrg = null;

	// 是否选择性物料计划运行
	public boolean isSelectMaterialPlan() {
		final RunLogModel runLogModel = env.getService(RunLogModel.class);
		return runLogModel.getRunMode().equals("mrp_selectmaterialplan");
	}

	private Boolean isSelectMaterialPlan4PlanScope = null;

	// 是否选择性物料计划运行开启物料维度（需过滤组织范围）
	public boolean isSelectMaterialPlan4PlanScope() {
		final PlanModel planModel = env.getService(PlanModel.class);
		if (isSelectMaterialPlan4PlanScope == null) {
			String json = MRPCacheManager.getInst().getData(env,
					MRPRuntimeConsts.getSelectMaterialOrgKey(env.getMRPContextId()));

			isSelectMaterialPlan4PlanScope = planModel.isEnablePlanScope() && json != null;
		}
		return isSelectMaterialPlan4PlanScope;
	}

	@SuppressWarnings({ "unchecked" })
	public Set<String> getSelectMaterialPlanScope(CalEnv env, String org, String material) {
		if (!getSelectMaterialOrg().contains(org)) {
			return null;
		}
		String key = org + '\u0001' + material;
		if (getOrgAndMid2scope().containsKey(key)) {
			return getOrgAndMid2scope().get(key);
		}

		String value = MRPCacheManager.getInst().getSubData(env, "materialscope_relation\u0001" + org,
				MRPRuntimeConsts.getSelectMaterialPlanScopeKey(env.getMRPContextId(), material));

		getOrgAndMid2scope().put(key, value == null ? null : new HashSet<>(JSON.parseArray(value, String.class)));
		return getOrgAndMid2scope().get(key);
	}

	public Map<String, Set<String>> getOrgAndMid2scope() {
		if (orgAndMid2scope == null) {
			orgAndMid2scope = new HashMap<>(4);
		}
		return orgAndMid2scope;
	}

	/**
	 * 选择性运行物料对应的组织
	 */
	public Set<String> getSelectMaterialOrg() {
		if (selectMaterialOrg == null) {
			selectMaterialOrg = new HashSet<>(0);
			String json = MRPCacheManager.getInst().getData(env,
					MRPRuntimeConsts.getSelectMaterialOrgKey(env.getMRPContextId()));
			if (json != null) {
				selectMaterialOrg = new HashSet<>(JSON.parseArray(json, String.class));
			}
			// 过滤选择用户选择的计划组织
			final PlanModel planModel = env.getService(PlanModel.class);
			selectMaterialOrg.retainAll(planModel.getRequirorgs());
		}
		return selectMaterialOrg;
	}

	private final Map<String, Set<Long>> llcToDeleteBills = new HashMap<>(16);

	public Set<Long> getDeleteBillsByLlc(Integer llc, String billEntity) {
		final RequireDataModel requireDataModel = env.getService(RequireDataModel.class);
		String outputType = requireDataModel.getOutputType();
		String outputCollaborativeorder = requireDataModel.getOutputCollaborativeorder();
		if (!kd.bos.dataentity.utils.StringUtils.equals(outputType, billEntity)
				&& !kd.bos.dataentity.utils.StringUtils.equals(outputCollaborativeorder, billEntity)) {
			return new HashSet<Long>(0);
		}
		String key = (llc + 1) + billEntity;
		if (llcToDeleteBills.containsKey(key)) {
			return llcToDeleteBills.get(key);
		}
		Set<Long> bills = new HashSet<>(2);
		String value = MRPCacheManager.getInst().getData(env,
				MRPRuntimeConsts.getDynamicDeleteDataKey(env.getMRPContextId(), llc, billEntity));
		if (kd.bos.dataentity.utils.StringUtils.isNotBlank(value)) {
			bills.addAll(JSON.parseArray(value, Long.class));
		}
		llcToDeleteBills.put(key, bills);
		return bills;
	}

	public void setDeleteBillsByLlc(Integer llc, String billEntity, Set<Long> bills) {
		String key = (llc + 1) + billEntity;
		llcToDeleteBills.put(key, bills);

	}

	
	/**
	 * @Title: batchQueryMftInfo 
	 * @Description:批量查询物料维护信息
	 * @param mftInfoMap 
	 * @return void
	 */
	public void batchQueryMftInfo(Map<String, Set<Long>> mftInfoMap) {
		PlanModel planModel = env.getService(PlanModel.class);
		if (!mftInfoMap.isEmpty()) {
			for (Map.Entry<String, Set<Long>> entry : mftInfoMap.entrySet()) {
				// 创建filters
				QFilter qFilterUseOrg = org2MftFilter.get(entry.getKey());
				if (qFilterUseOrg == null) {
					qFilterUseOrg = planModel.isEnablePlanScope()
							? new QFilter("createorg", "=", Long.valueOf(entry.getKey()))
							: BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo",Long.valueOf(entry.getKey()));
					org2MftFilter.put(entry.getKey(), qFilterUseOrg);
				}
				QFilter maFilter = new QFilter("masterid", "in", entry.getValue());
				QFilter dataFilter = new QFilter("status", "=", "C");
				dataFilter.and(new QFilter("enable", "=", "1"));
				if (!"IGNORE".equals(env.getCfgValue(EnvCfgItem.MATERIAL_PLAN_INFO_SETTINGS))) {
					maFilter.and(dataFilter);
				}
				QFilter[] filters = new QFilter[]{maFilter, qFilterUseOrg};
				try (DataSet dataSet = orm.queryDataSet(ResDataModel.class.getSimpleName(),"bd_materialmftinfo", getMftSelect(),
						filters, "id desc");) {
					while (dataSet.hasNext()) {
						Row row = dataSet.next();
						Long createorg = row.getLong("createorg");
						Long id = row.getLong("id");
						String key = String.format("%s\u0001%s", entry.getKey(), row.getLong("masterid"));
						Object[] datas = new Object[10];
						putMftData(datas, row);
						if (createorg == Long.parseLong(entry.getKey())) {
							orgAndMaterial2MftData.put(key, datas);
						} else if(!orgAndMaterial2MftData.containsKey(key)){
							orgAndMaterial2MftData.put(key, datas);
						}
						id2MftData.put(id.toString(), datas);
						entry.getValue().remove(row.getLong("masterid"));
					}
					//存在没有物料维护信息物料，设置为空加入缓存
					for (Long masterid : entry.getValue()) {
						String key = String.format("%s\u0001%s", entry.getKey(), masterid);
						orgAndMaterial2MftData.putIfAbsent(key, new Object[10]);
					}
				}
			}
		}
		
	}

	/**
	 * @Title: batchQueryManuStrategy 
	 * @Description: 批量查询生产策略数据
	 * @param manuStrategyMap 
	 * @return void
	 */
	public void batchQueryManuStrategy(Map<String, Set<Long>> manuStrategyMap) {
		if (!manuStrategyMap.isEmpty()) {
			Set<Long> manuSet = new HashSet<>();
			for (Map.Entry<String, Set<Long>> entry : manuStrategyMap.entrySet()) {
				// 创建filters
				QFilter qFilterUseOrg = invInfoOrgFilter.get(entry.getKey());
				if (qFilterUseOrg == null) {
					qFilterUseOrg = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo",
							Long.valueOf(entry.getKey()));
					invInfoOrgFilter.put(entry.getKey(), qFilterUseOrg);
				}
				QFilter dataFilter = new QFilter("status", "=", "C");
				dataFilter.and(new QFilter("enable", "=", "1"));
				QFilter mFilter = new QFilter("masterid", "in", entry.getValue());
				QFilter[] filters = new QFilter[] { mFilter, qFilterUseOrg, dataFilter };

				String select = "id,createorg,masterid,manustrategy";
				try (DataSet dataSet = orm.queryDataSet(ResDataModel.class.getSimpleName(),
						"bd_materialinventoryinfo", select, filters, "id desc");) {
					while (dataSet.hasNext()) {
						Row row = dataSet.next();
						long createorg = row.getLong("createorg");
						String key = String.format("%s\u0001%s", row.getLong("masterid"), entry.getKey());
						Long manustrategy = row.getLong("manustrategy");
						if (createorg == Long.parseLong(entry.getKey())) {
							manuStrategyCache.put(key, manustrategy);
						} else if (!manuStrategyCache.containsKey(key)) {
							manuStrategyCache.put(key, manustrategy);
						}
						manuSet.add(manustrategy);
						entry.getValue().remove(row.getLong("masterid"));
					}
					//存在没有物料库存信息物料，设置为空加入缓存
					for (Long masterid : entry.getValue()) {
						String key = String.format("%s\u0001%s", masterid, entry.getKey());
						manuStrategyCache.putIfAbsent(key, 0L);
					}
					// 放入生产策略的动态属性缓存
					String selectField = "id,traceway,invisolation";
					DynamicObject[] load = BusinessDataServiceHelper.load("bd_manustrategy", selectField,
							new QFilter[] { new QFilter("id", "in", manuSet) });
					final StringBuilder sb = new StringBuilder();
					Map<String, Map<String, Object>> m = new HashMap<>(load.length);
					for (DynamicObject ret : load) {
						sb.setLength(0);
						sb.append("bd_manustrategy").append("\u0001")
								.append(ret.getPkValue()).append("\u0001")
								.append(selectField);
						String key = sb.toString();
						HashMap<String, Object> map = new HashMap<>();
						String[] cols = selectField.split(",");
						for (int i = 0; i < cols.length; i++) {
							String field = cols[i].trim();
							map.put(field, ret.get(field));
						}

						String cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(env.getMRPContextId(), key);
						m.put(cacheKey, map);
						id2ObjCache.put(key, map);
						id2DynamicObjectCache.put(key, ret);
					}

					m.entrySet().forEach(row -> {
						MRPCacheManager.getInst().putSubData(env, REDIS_META, row.getKey(), dt.serialize(row.getValue()));
					});
					
				}
			}
		}
	
	}
	
	private Map<Long, Set<Long>> childByFeatureTypeCache = new HashMap<>(16);
	/**
	 * @Title: 通过父数据特征码获取子数据 
	 * @param featuretype
	 * @return Set<Long>
	 */
	public Set<Long> getChildByFeatureType(Long featuretype){
		
		return getChildByFeatureTypes(Collections.singleton(featuretype));
	}
	/**
	 * @Title: 批量设置数据特征码的子应用数据
	 * @param featuretypes
	 * @return Set<Long>
	 */
	public Set<Long> getChildByFeatureTypes(Set<Long> featuretypes){
		Set<Long> childs = new HashSet<>(4);
		featuretypes = new HashSet<>(featuretypes);// 复制一份，便于移除已缓存的特征码
		Iterator<Long> ites = featuretypes.iterator();
		while (ites.hasNext()) {
			Long featuretype = ites.next();
			if (childByFeatureTypeCache.containsKey(featuretype)) {
				childs.addAll(childByFeatureTypeCache.get(featuretype));
				ites.remove();
			} else {
				childByFeatureTypeCache.put(featuretype, new HashSet<>(2));
			}
		}
		if (!featuretypes.isEmpty()) {
			QFilter filter = new QFilter("featureinfo.featuretype", "in", featuretypes);
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
					"pdm_proconfigscheme", "id,materielnum,featureinfo.featuretype featuretype",
					new QFilter[] { filter }, null);) {
				for (Row row : dataSet) {
					Long materielnum = row.getLong("materielnum");
					Long featuretype = row.getLong("featuretype");
					if (materielnum > 0) {
						childs.add(materielnum);
						Set<Long> newChilds = childByFeatureTypeCache.computeIfAbsent(featuretype,
								k -> new HashSet<>(2));
						newChilds.add(materielnum);
					}
				}
			} catch (Throwable e) {
				throw e;
			}
		}
		
		return childs;
	}
	
	
}
