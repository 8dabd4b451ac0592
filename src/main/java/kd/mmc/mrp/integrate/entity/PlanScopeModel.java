package kd.mmc.mrp.integrate.entity;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.common.consts.PlanScopeRelationConst;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.MaterialPlanMode;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.utils.MRPUtil;

public class PlanScopeModel {

	private static final Log logger = LogFactory.getLog(PlanScopeModel.class);
	private final IMRPEnvProvider env;

	public PlanScopeModel(IMRPEnvProvider env) {
		this.env = env;
		this.env.addService(PlanScopeModel.class, this);
	}

	public void init() {
	}

	public Map<String, Object> loadPlanScope2RequireData(RequireRowData rowData, Map<String, Object> info) {
		final Map<String, Object> result = new HashMap<>(info);
		final CacheDatas cacheDatas = env.getService(CacheDatas.class);
		final PlanModel planModel = env.getService(PlanModel.class);
		ResDataModelCollection resDataModelCollection = env.getService(ResDataModelCollection.class);

		// 计划范围
		Long planScope = MRPUtil.convert(rowData.getValue(RequireField.PLANSCOPE.getName()), 0L);
		// 组织
		final Long productStorageOrgUnitID = DataBalanceUtil.getPlanScopeRequireOrg(rowData);

		final SupplyStruct ss = planModel.getPriorityRelations()
				.get(productStorageOrgUnitID.toString());
		if (ss == null) {
			return null;
		}
		// 供应组织
		final Long supplyorgunit = MRPUtil.convert(rowData.getValue(RequireField.SUPPLYORGUNIT.getName()), 0L);
		// 产品
		final String material = String.valueOf(rowData.getValue(RequireField.MATERIAL.getName()));

		Object[] mftDatas = null;
		// 需求档案
		Long mftId = MRPUtil.convert(rowData.getValue(RequireField.MATERIALMFTINFO.getName()), 0L);
		final String supplyOrg = supplyorgunit > 0 ? supplyorgunit.toString()
				: String.valueOf(rowData.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
		if (mftId <= 0) {
			mftDatas = cacheDatas.getMftData4OrgAndMaterial(Long.parseLong(supplyOrg),
					Long.parseLong(material));
			mftId = MRPUtil.convert(mftDatas[7], 0L);
		} else {
			mftDatas = cacheDatas.getMftData4Id(mftId);
		}
		rowData.update(RequireField.MATERIALMFTINFO.getName(), mftId);

		Long in_storage_org = Long.parseLong(supplyOrg), in_storage_warehouse = 0L, in_storage_shipping = 0L;

		// 启用计划范围
		if (planModel.isEnablePlanScope()) {
			// 计划范围关系缓存key
			final String cacheKey = PlanScopeRelationConst.getRedisPlanScopeRelationKey(
					productStorageOrgUnitID.toString(), material);
			// 仓库
			Long warehouse = MRPUtil.convert(rowData.getValue(RequireField.WAREHOUSE.getName()), 0L);
			// 判断仓库是否在计算范围内
			if (warehouse > 0 && !resDataModelCollection.isWarehouseDataHavScope(ss, warehouse, material, false)) {
				tagDataException(rowData,
						ResManager.loadKDString("仓库超出计算范围", "ResDataModel_11", "mmc-mrp-mservice", new Object[0]),
						"101");
				return null;
			}
			// 计划范围为空
			if (planScope <= 0) {
				planScope = DataBalanceUtil.getPlanScopeByWareHouse(env, ss, productStorageOrgUnitID, material,
						false, cacheKey, 0L, warehouse, false);
				if (null == planScope) {
					planScope = 0L;
				}
			} else {
				// 计划范围与计算范围不匹配
				if (!cacheDatas.isValidPlanScopeByOrg(productStorageOrgUnitID, planScope)) {
					tagDataException(rowData,
							ResManager.loadKDString("计划范围超出计算范围", "ResDataModel_12", "mmc-mrp-mservice", new Object[0]),
							"102");
					return null;
				}
				if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
					logger.warn(
							String.format(
									"mrprunner-loadPlanScope2RequireData: mid:%s,billno:%s,billseq:%s,planScope:%s,defplanScope:%s,warehouse:%s",
									material, rowData.getValue(RequireField.BILLNUMBER.getName()),
									rowData.getValue(RequireField.BILLENTRYSEQ.getName()), planScope,
									ss.getPlanScope(), warehouse));
				}
				// 该计划范围关系是否有效
				final String cacheValue = cacheDatas.getPlanScopeCache(cacheKey, planScope.toString());
				if (cacheValue != null) {
					if (!DataBalanceUtil.materialPlanScopeIsEnable(cacheValue)) {
						tagDataException(rowData,
								ResManager.loadKDString("计划范围未启用", "ResDataModel_14", "mmc-mrp-mservice", new Object[0]),
										"102");
						return null;
					}
				}
			}
			rowData.update(RequireField.PLANSCOPE.getName(), planScope);

			// 按计划范围过滤物料计划，需要考虑业务单据计划范围一定在物料计划中
			if (cacheDatas.isSelectMaterialPlan4PlanScope()) {
				Set<String> value = cacheDatas.getSelectMaterialPlanScope(env, productStorageOrgUnitID.toString(), material);
				if (value != null) {
					boolean match = false;
					for (String v : value) {
						String[] str = v.split("\u0001");
						Long scope = MRPUtil.convert(str[0], 0L);
						if (scope.equals(0L) || planScope.equals(scope)) {
							match = true;
							break;
						}
					}
					if (!match) {
						tagDataException(rowData,
								ResManager.loadKDString("计划范围超出计算范围", "ResDataModel_12", "mmc-mrp-mservice", new Object[0]),
								"102");
						return null;
					}
				}
			}

			// 如果计划范围不同，取物料计划范围关系的计划模式、运算参数、供应策略
			if (!planScope.equals(ss.getPlanScope())) {
				String cacheValue = cacheDatas.getPlanScopeCache(cacheKey, planScope.toString());
				if (cacheValue != null) {
					Object[] data = JSON.parseObject(cacheValue, Object[].class);
					result.put("planmode", data[0]);
					result.put("operator", data[1]);
					result.put("supplynetwork", data[2]);
					in_storage_org = MRPUtil.convert(data[10], 0L);
					in_storage_warehouse = MRPUtil.convert(data[11], 0L);
					in_storage_shipping = MRPUtil.convert(data[12], 0L);
					if (in_storage_org <= 0L) {
						Long[] invData = cacheDatas.getInWarehouse4orgAndPlanScope(productStorageOrgUnitID, planScope);
						in_storage_warehouse = invData[0];
						in_storage_org = invData[1];
						in_storage_shipping = 0L;
					}
				}
			} else {
				// 如果计划范围相同，取需求档案的入库组织、仓库、货位
				if (mftId > 0) {
					in_storage_org = MRPUtil.convert(mftDatas[3], 0L);
					in_storage_warehouse = MRPUtil.convert(mftDatas[4], 0L);
					in_storage_shipping = MRPUtil.convert(mftDatas[5], 0L);
				}
			}

			String planMode = MRPUtil.getString(result, "planmode");

			// 判断如果没有启用该计划方式，提示异常
			MtPlanInfoModel planInfo = env.getService(MtPlanInfoModel.class);
			List<String> planType = planInfo.getPlanType();
			if (!planType.contains(planMode)) {
				tagDataException(rowData,
						ResManager.loadKDString("计划方式超出计算范围", "ResDataModel_9", "mmc-mrp-mservice", new Object[0]),
						"97");
				return null;
			}
		} else {
			// 不使用计划范围，取需求档案的入库组织、仓库、货位
			if (mftId > 0) {
				in_storage_org = MRPUtil.convert(mftDatas[3], 0L);
				in_storage_warehouse = MRPUtil.convert(mftDatas[4], 0L);
				in_storage_shipping = MRPUtil.convert(mftDatas[5], 0L);
			}
		}

		if (rowData.getValue(RequireField.IN_STORAGE_ORG.getName()) == null) {
			rowData.update(RequireField.IN_STORAGE_ORG.getName(), in_storage_org);
		}
		if (rowData.getValue(RequireField.IN_STORAGE_WAREHOUSE.getName()) == null) {
			rowData.update(RequireField.IN_STORAGE_WAREHOUSE.getName(), in_storage_warehouse);
		}
		if (rowData.getValue(RequireField.IN_STORAGE_SHIPPING.getName()) == null) {
			rowData.update(RequireField.IN_STORAGE_SHIPPING.getName(), in_storage_shipping);
		}

		return result;
	}

	private void tagDataException(final RequireRowData requireRowData, String msg, String expNum) {
		final String expMsgFiled = RequireField.EXCEPTIONMESSAGE.getName();
		final String expNumFiled = RequireField.EXCEPTIONNUMBER.getName();
		msg = MRPUtil.appendExceptionMsg(requireRowData.getValue(expMsgFiled), msg);
		requireRowData.update(expMsgFiled, msg);
		expNum = MRPUtil.appendExceptionNumber(requireRowData.getValue(expNumFiled), expNum);
		requireRowData.update(expNumFiled, expNum);
	}

	/**
	 * 增加启用计划范围而且满足主计划界面选择所建立的计划范围物料计划
	 */
	public void addMaterByPlanScopeRelation(Set<String> materialIds, Set<String> materialPlanIds, final Set<String> existMaterialPlans, QFilter outFilter) {
		PlanModel planModel = env.getService(PlanModel.class);
		MtPlanInfoModel mtPlanInfoModel = env.getService(MtPlanInfoModel.class);
		if (planModel.isEnablePlanScope()) {
			boolean isIgnore = "IGNORE".equals((env.getCfgValue(EnvCfgItem.MATERIAL_PLAN_INFO_SETTINGS)));

			QFilter qFilterStatus = new QFilter("status", "=", "C");
			qFilterStatus.and(new QFilter("enable", "=", "1"));
			final Set<String> planTypes = new HashSet<>(mtPlanInfoModel.getPlanType());

			String select = "createorg,material,entrymatplanscop.plantype plantype";
			// 过滤组织
			QFilter qFilterOrg = new QFilter("createorg", "in", MRPUtil.setStringParseLong(planModel.getRequirorgs()));

			QFilter newoutFilter = null;
			if (outFilter != null && "masterid".equals(outFilter.getProperty())) {
				newoutFilter = new QFilter("material", outFilter.getCP(), outFilter.getValue());
			}

			Map<Long, Set<Long>> org2Maters = new HashMap<>(planModel.getRequirorgs().size());
			// 所有物料ID
			Set<Long> allMaters = new HashSet<>(16);

			// 第一步：按计划范围关系过滤物料
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getSimpleName(),
					"msplan_matplanscop", select, new QFilter[]{newoutFilter, qFilterOrg}, null)) {
				for (Row row : dataSet) {
					Long createorg = row.getLong("createorg");
					Long material = row.getLong("material");
					String planType = env.isSpecialPlan() ? MaterialPlanMode.MRP.getValue() : row.getString("plantype");

					String key = createorg.toString() + '\u0001' + material.toString();
					// 仅处理计划方式已选中且不在已有物料计划中的物料
					if (planTypes.contains(planType) && !existMaterialPlans.contains(key)) {
						Set<Long> maters = org2Maters.computeIfAbsent(createorg, k -> new HashSet<>(16));
						maters.add(material);
						allMaters.add(material);
					}
				}
			}

			if (allMaters.isEmpty()) {
				return;
			}

			// 第二步：分批查询物料计划，保留需求组织+物料匹配的记录
			int count = 0, batch = env.getCfgValue(EnvCfgItem.MRP_MATERIAL_PLANINFO_BATCH);
			Set<Long> materials = new HashSet<>(batch);
			Iterator<Long> iter = allMaters.iterator();
			do {
				count = 0;
				materials.clear();

				while (iter.hasNext()) {
					Long id = iter.next();
					count++;
					materials.add(id);
					if (count == batch) {
						break;
					}
				}

				QFilter qFilter = new QFilter("masterid", "in", materials);
				if (!isIgnore) {
					qFilter.and(qFilterStatus);
				}
				try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getSimpleName(), "mpdm_materialplan",
						"id,masterid,createorg", new QFilter[]{qFilter}, null)) {
					for (Row row : dataSet) {
						Long createorg = row.getLong("createorg");
						Long material = row.getLong("masterid");
						Long id = row.getLong("id");
						Set<Long> maters = org2Maters.get(createorg);
						if (maters != null && maters.contains(material)) {
							materialIds.add(material.toString());
							materialPlanIds.add(id.toString());
						}
					}
				}

			} while (count >= batch);

		}
	}

	/**
	 * 加载物料的计划范围关系到缓存
	 */
	public void initPlanScopeRelation(MRPRedisStore dstore, Set<String> materialIds,
			Set<String> invPlanMaterials) {

		PlanModel planModel = env.getService(PlanModel.class);
		if (planModel.isEnablePlanScope()) {
			MtPlanInfoModel mtPlanInfoModel = env.getService(MtPlanInfoModel.class);

			// 过滤计划方式
			final Set<String> planTypes = new HashSet<>(mtPlanInfoModel.getPlanType());
			String select = "createorg,material,id,enable,"
					+ "entrymatplanscop.id entryid,"
					+ "entrymatplanscop.seq seq,"
					+ "entrymatplanscop.planscope planscope,"
					+ "entrymatplanscop.plantype plantype,"
					+ "entrymatplanscop.operator operator,"
					+ "entrymatplanscop.supplynetwork supplynetwork,"
					+ "entrymatplanscop.reorder reorder,"
					+ "entrymatplanscop.ecobatch ecobatch,"
					+ "entrymatplanscop.max max,"
					+ "entrymatplanscop.min min,"
					+ "entrymatplanscop.consexterneeds consexterneeds,"
					+ "entrymatplanscop.start_useing start_useing,"
					+ "entrymatplanscop.supplier_org supplier_org,"
					+ "entrymatplanscop.supplier_warehouse supplier_warehouse,"
					+ "entrymatplanscop.supplier_shipping supplier_shipping,"
					+ "entrymatplanscop.in_storage_org in_storage_org,"
					+ "entrymatplanscop.in_storage_warehouse in_storage_warehouse,"
					+ "entrymatplanscop.in_storage_shipping in_storage_shipping";

			QFilter[] qFilters = new QFilter[2];
			qFilters[0] = new QFilter("createorg", "in", MRPUtil.setStringParseLong(planModel.getRequirorgs()));

			int count = 0, batch = env.getCfgValue(EnvCfgItem.MRP_MATERIAL_PLANINFO_BATCH);
			Set<Long> materials = new HashSet<>(batch);
			Iterator<String> iter = materialIds.iterator();
			do {
				count = 0;
				materials.clear();

				while (iter.hasNext()) {
					Long id = Long.parseLong(iter.next());
					count++;
					materials.add(id);
					if (count == batch) {
						break;
					}
				}

				Map<String, Map<String, String>> mater2relations = new HashMap<>(batch);
				qFilters[1] = new QFilter("material", "in", materials);
				try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getSimpleName(),
						"msplan_matplanscop", select, qFilters, null)) {
					for (Row row : dataSet) {
						Long createorg = row.getLong("createorg");
						Long material = row.getLong("material");
						Long planscope = row.getLong("planscope");
						String planType = env.isSpecialPlan() ? MaterialPlanMode.MRP.getValue()
								: row.getString("plantype");

						String key = PlanScopeRelationConst.getRedisPlanScopeRelationKey(createorg.toString(),
								material.toString());
						Map<String, String> map = mater2relations.computeIfAbsent(key, k -> new HashMap<>(16));

						Object[] data = new Object[18];
						data[13] = row.get("id");
						data[14] = row.get("entryid");
						data[15] = row.get("seq");
						// enable=1,同时start=1,才是启用的计划范围关系
						data[17] = row.getBoolean("enable") && row.getBoolean("start_useing");
						data[16] = row.get("consexterneeds");
						data[0] = planType;
						data[1] = row.get("operator");
						data[2] = row.get("supplynetwork");
						data[3] = row.get("reorder");
						data[4] = row.get("ecobatch");
						data[5] = row.get("max");
						data[6] = row.get("min");
						data[7] = row.get("supplier_org");
						data[8] = row.get("supplier_warehouse");
						data[9] = row.get("supplier_shipping");
						data[10] = row.get("in_storage_org");
						data[11] = row.get("in_storage_warehouse");
						data[12] = row.get("in_storage_shipping");
						// 计划范围；计划范围内计划方式
						if (planscope > 0 && planTypes.contains(planType)) {
							map.put(planscope.toString(), JSON.toJSONString(data));
							String planMode = MRPUtil.convert(data[0], "");
							// 启用且存在于此计划方式的情况，加入库存
							if (MRPUtil.convert(data[17], Boolean.FALSE)) {
								MRPUtil.addInvPlanMaterial(env, createorg, material, planMode, invPlanMaterials);
							}
						}
					}
				}
				if (!mater2relations.isEmpty())
					dstore.mapMSet("mpList_scope", mater2relations);
			} while (count >= batch);
		}
	}

	/**
	 * 取得bom中版本的供应组织、仓库、货位
	 */
	public Long[] getSupplyOrgAndWareHouse4Bom(Long[] defaultValue, Long org, String cacheKey) {
		Long warehouse = defaultValue[1];
		return this.getSupplyOrgAndWareHouse(org, warehouse, cacheKey, defaultValue);
	}

	/**
	 * 取得需求档案的供应组织、仓库、货位
	 */
	public Long[] getSupplyOrgAndWareHouse4MaterialMftInfo(Object[] mftDatas, Long org, String cacheKey) {
		Long warehouse = MRPUtil.convert(mftDatas[1], 0L);
		Long[] defaultValue = new Long[]{MRPUtil.convert(mftDatas[0], 0L),
				MRPUtil.convert(mftDatas[1], 0L), MRPUtil.convert(mftDatas[2], 0L)};
		return this.getSupplyOrgAndWareHouse(org, warehouse, cacheKey, defaultValue);
	}

	/**
	 * 取得物料档案的供应组织、仓库、货位
	 */
	public Long[] getSupplyOrgAndWareHouse4MftVersion(Object[] mftVersionDatas, Long org, String cacheKey) {
		Long warehouse = MRPUtil.convert(mftVersionDatas[1], 0L);
		Long[] defaultValue = new Long[]{MRPUtil.convert(mftVersionDatas[0], 0L),
				MRPUtil.convert(mftVersionDatas[1], 0L), MRPUtil.convert(mftVersionDatas[2], 0L)};
		return this.getSupplyOrgAndWareHouse(org, warehouse, cacheKey, defaultValue);
	}

	public Long[] getSupplyOrgAndWareHouse4MftVersionOrMftInfo(Object[] mftVersionDatas, Object[] mftDatas, Long org, String cacheKey) {
		Long warehouse = MRPUtil.convert(mftVersionDatas[1], 0L);
		Long[] defaultValue = new Long[]{MRPUtil.convert(mftVersionDatas[0], 0L),
				MRPUtil.convert(mftVersionDatas[1], 0L), MRPUtil.convert(mftVersionDatas[2], 0L)};
		Long[] value = this.getSupplyOrgAndWareHouse(org, warehouse, cacheKey, defaultValue);
		if (value == defaultValue) {
			return this.getSupplyOrgAndWareHouse4MaterialMftInfo(mftDatas, org, cacheKey);
		}
		return value;
	}

	private Long[] getSupplyOrgAndWareHouse(Long org, Long warehouse, String cacheKey, Long[] defaultValue) {
		CacheDatas cacheDatas = env.getService(CacheDatas.class);
		// 根据组织和仓库取计划范围
		Long scopeId = cacheDatas.getPlanScope4orgAndWarehouse(org, warehouse);
		// 判断计划范围关系是否有效
		String cacheValue = cacheDatas.getPlanScopeCache(cacheKey, scopeId.toString(), true);
		if (cacheValue != null) {
			Object[] data = JSON.parseObject(cacheValue, Object[].class);
			return new Long[]{MRPUtil.convert(data[7], 0L),
					MRPUtil.convert(data[8], 0L), MRPUtil.convert(data[9], 0L)};
		}
		return defaultValue;
	}

	public Long getPlanScopeByWareHouse(final IMRPEnvProvider ctx, final SupplyStruct ss, Long productStorageOrgUnitID,
			String material, boolean isCenterWarehouseCycle, String cacheKey, Long planScope, Long warehouse,
			boolean checkWarehouse) {
		if (planScope > 0) {
			return planScope;
		}
		StringBuilder key = new StringBuilder();
		Map<Integer, Object> localCache = null;
		synchronized (this) {
			localCache = ctx.getLocalParams(DataBalanceUtil.class.getName() + ".getSupplyPlanScope");
			if (localCache == null) {
				localCache = new HashMap<>(8);
				ctx.putLocalParam(DataBalanceUtil.class.getName() + ".getSupplyPlanScope", localCache);
			}
		}

		CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
		ResDataModelCollection resDataModelCollection = ctx.getService(ResDataModelCollection.class);

		key.append(productStorageOrgUnitID).append(material).append(isCenterWarehouseCycle).append(cacheKey)
				.append(warehouse);
		Integer hash = key.toString().hashCode();
		if (localCache.containsKey(hash)) {
			return (Long) localCache.get(hash);
		}
		// 判断仓库是否有效
		if (checkWarehouse && warehouse > 0 && !resDataModelCollection.isWarehouseDataHavScope(ss, warehouse, material, isCenterWarehouseCycle)) {
			localCache.put(hash, null);
			return null;
		}
		// 根据组织和仓库取计划范围
		Long scopeId = cacheDatas.getPlanScope4orgAndWarehouse(productStorageOrgUnitID, warehouse);
		// 判断计划范围关系是否有效
		String cacheValue = cacheDatas.getPlanScopeCache(cacheKey, scopeId.toString());
		Boolean isEnabled = cacheValue == null ? null
				: ctx.getLocalParams(String.valueOf(cacheValue.hashCode()));
		if (isEnabled == null) {
			isEnabled = DataBalanceUtil.materialPlanScopeIsEnable(cacheValue);
			if (cacheValue != null) {
				ctx.putLocalParam(String.valueOf(cacheValue.hashCode()), isEnabled);
			}
		}
		if (isEnabled) {
			planScope = scopeId;
		} else {
			planScope = ss.getPlanScope();
		}
		localCache.put(hash, planScope);
		return planScope;
	}
}
