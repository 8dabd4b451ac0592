package kd.mmc.mrp.integrate.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.model.ArrayBasedHashMap;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.MaterialPlanMode;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.business.inventory.InvLevel;

@SuppressWarnings("unchecked")
public class MtPlanInfoModel {
	private static final Log logger = LogFactory.getLog(MtPlanInfoModel.class);
	public static final String materialPlanFields = "id,number,ctrlstrategy, masterid, createorg, materialattr, leadtimetype, fixedleadtime, changeleadtime, inspectionleadtime, preprocessingtime, postprocessingtime, changebatch, yield, plantag, wastagerate, operator, planmode, plantags, manufacturegroup, allowleadtime, allowdelayperiod, leadadvance, delaytolerance, wastagerateformula, demandmergerule, lotpolicy, batchqty, batchincrement, minlotsize, maxlotsize, separatorsymbol, intervalperiod, partitionbase, dynamiccycle, fixedperiod, specifiedperiod, reservedtype, supplynetwork";
	public static final String REDIS_MP = "mpList";
	public static final String REDIS_MP_SHARE = "mpList_share";
	public static final String REDIS_MP_CTRL_SHARE = "mpList_ctrl_share";
	public static final String REDIS_SCOPE = "mpList_scope";
	protected static final List<String> mpFieldList = Arrays.stream(materialPlanFields.split(",")).map(m -> m.trim())
			.collect(Collectors.toList());
	private Set<String> enabledMaterialPlanIds;

	private Set<String> enabledMaterialIds;

	// 允许物料集合
	private Set<String> oriEnabledMaterialIds;

	// 此map主要缓存{物料Id-组织Id}相关集合
	private Map<String, Map<String, Object>> materialPlanInfos = new HashMap(8);

	// 缓存融通组织对应主控组织
	private Map<String, String> sharePlanInfoCache = new HashMap(8);

	// sharePlanInfoCache 融通组织 --> 主控组织 的缓存
	// controlScopeSharePlanInfoCache 融通组织 --> 融通范围 --> 主控组织多组 的缓存
	private Map<String, Map<Long, Set<Long>>> controlScopeSharePlanInfoCache = new HashMap(8);

	private CalEnv env;

	private Map<String, Integer> indexes;

	private Map<String, Integer> invIndexes;

	public MtPlanInfoModel(CalEnv env) {
		this.env = env;
		env.addService(MtPlanInfoModel.class, this);
	}

	/**
	 * 创建物料计划
	 * 
	 * @return 参与计算物料数
	 */

	public int createMaterialTableDatas() {
		return createMaterialTableDatas(null);
	}

	/**
	 * 创建物料计划
	 * 
	 * @param outFilter
	 *            限制范围
	 * @return 参与计算物料数
	 */

	public int createMaterialTableDatas(QFilter outFilter) {
		long startTime = System.currentTimeMillis();
		CacheDatas cacheDatas = env.getService(CacheDatas.class);
		Set<String> materialIds = new HashSet(); // 参与计算物料集合
		Set<String> materialPlanIds = new HashSet(); // 计划方案本身ids
		QFilter[] filters = getMaterialPlanFilter();
		StringBuilder sb = new StringBuilder();
		for (QFilter filter : filters) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(filter.toString());
		}
		if (outFilter != null) {
			QFilter[] newFilters = new QFilter[filters.length + 1];
			System.arraycopy(filters, 0, newFilters, 1, filters.length);
			newFilters[0] = outFilter;
			filters = newFilters;
		}
		DataSet set = null;
		Set<String> existMaterialPlans = new HashSet(16);
		try {
			set = cacheDatas.loadCacheDatas("mpdm_materialplan", "id, masterid, createorg", filters, null);

			if (set == null) {
				set = ORM.create().queryDataSet(getClass().getName(), "mpdm_materialplan", "id, masterid, createorg",
						filters, null);
			}
			int rc = 0;
			while (set.hasNext()) {
				rc++;
				Row row = set.next();
				materialIds.add(row.getString("masterid"));
				materialPlanIds.add(row.getString("id"));
				existMaterialPlans.add(row.getString("createorg") + '\u0001' + row.getString("masterid"));
			}
			if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
				logger.warn(String.format("mrprunner-init-material-range-by-snap, filter: %s, rc: %s", sb.toString(), rc));
			}
		} finally {
			if (set != null)
				set.close();
		}
		if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format("mrprunner-init-material-query-planinfo, time: %s MS",
					(System.currentTimeMillis() - startTime)));
		}
		startTime = System.currentTimeMillis();
		PlanScopeModel planScopeModel = env.getService(PlanScopeModel.class);
		planScopeModel.addMaterByPlanScopeRelation(materialIds, materialPlanIds, existMaterialPlans, outFilter);
		if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format("mrprunner-init-material-planscope-relation, time: %s MS",
					(System.currentTimeMillis() - startTime)));
		}
		startTime = System.currentTimeMillis();
		oriEnabledMaterialIds = new HashSet<>(materialIds);
		addInvLevelMaterial(materialIds);
		enabledMaterialIds = materialIds;
		enabledMaterialPlanIds = materialPlanIds;

		MRPCacheManager.getInst().putData(env, MRPRuntimeConsts.getOriMaterialTableKey(env.getMRPContextId()),
				JSON.toJSONString(oriEnabledMaterialIds, SerializerFeature.DisableCircularReferenceDetect));

		MRPCacheManager.getInst().putData(env, MRPRuntimeConsts.getMaterialTableKey(env.getMRPContextId()),
				JSON.toJSONString(enabledMaterialIds, SerializerFeature.DisableCircularReferenceDetect));

		MRPCacheManager.getInst().putData(env, MRPRuntimeConsts.getMaterialPlanTableKey(env.getMRPContextId()),
				JSON.toJSONString(enabledMaterialPlanIds, SerializerFeature.DisableCircularReferenceDetect));
		if ("1".equals(env.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
			logger.warn(String.format("mrprunner-init-material-write-redis, time: %s MS",
					(System.currentTimeMillis() - startTime)));
		}
		return materialIds.size();
	}

	/**
	 * 现有库存 中的对象可能有存在 不在计划范围内的
	 */
	private void addInvLevelMaterial(Set<String> materials) {
		Boolean cfgValue = env.getCfgValue(EnvCfgItem.INV_LEVEL_CALC);
		if (cfgValue) {
			InventoryModel service = this.env.getService(InventoryModel.class);
			InvLevel invLevel = service.getInvLevel();
			if (invLevel != null) {
				Set<Object> allMaterials = invLevel.getAllMaterials();
				materials.addAll(allMaterials.stream().map(m -> {
					return m.toString();
				}).collect(Collectors.toSet()));
			}
		}
	}

	private QFilter[] getMaterialPlanFilter() {
		QFilter qFilterStatus = new QFilter("status", "=", "C");
		qFilterStatus.and(new QFilter("enable", "=", "1"));
		QFilter qFilterMode = new QFilter("planmode", "in", getPlanType());
		List<QFilter> qFilterList = new ArrayList<>(3);
		if (!"IGNORE".equals(env.getCfgValue(EnvCfgItem.MATERIAL_PLAN_INFO_SETTINGS))) {
			qFilterList.add(qFilterStatus);
		}
		if (!env.isSpecialPlan()) {
			qFilterList.add(qFilterMode);
		}
		return qFilterList.toArray(new QFilter[0]);
	}

	/**
	 * 获取计划类型
	 */

	public List<String> getPlanType() {
		PlanModel planModel = env.getService(PlanModel.class);
		List<String> planType = new ArrayList<>(3);
		if (planModel.isMPS()) {
			planType.add(MaterialPlanMode.MPS.getValue());
		}
		if (planModel.isMRP()) {
			planType.add(MaterialPlanMode.MRP.getValue());
		}
		if (planModel.isReorderPoint()) {
			planType.add(MaterialPlanMode.REORDERPOINT.getValue());
		}
		if (planModel.isMaxMinInventory()) {
			planType.add(MaterialPlanMode.MAXANDMININV.getValue());
		}

		return planType;
	}

	/**
	 * 计算范围内的计划方案ids
	 * 
	 */

	public Set<String> getEnabledMaterialPlanIds() {
		if (enabledMaterialPlanIds == null) {
			List<String> materialPlanIds = JSON.parseArray(
					MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getMaterialPlanTableKey(env.getMRPContextId())),
					String.class);
			if (materialPlanIds == null) {
				setEnabledMaterialPlanIds(new HashSet<String>(0));
			} else {
				setEnabledMaterialPlanIds(new HashSet<String>(materialPlanIds));
			}
		}
		return enabledMaterialPlanIds;
	}

	public void setEnabledMaterialPlanIds(Set<String> enabledMaterialPlanIds) {
		this.enabledMaterialPlanIds = enabledMaterialPlanIds;
	}

	public Set<String> getEnabledMaterialIds() {
		if (enabledMaterialIds == null) {
			List<String> ids = JSON.parseArray(
					MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getMaterialTableKey(env.getMRPContextId())),
					String.class);
			if (ids == null) {
				setEnabledMaterialIds(new HashSet<String>(0));
			} else {
				setEnabledMaterialIds(MRPUtil.array2Set(ids));
			}
		}
		return enabledMaterialIds;
	}

	/**
	 * 获取未剪枝物料集合
	 *
	 */
	public Set<String> getOriEnabledMaterialIds() {
		if (oriEnabledMaterialIds == null) {
			List<String> materialIds = JSON.parseArray(
					MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getOriMaterialTableKey(env.getMRPContextId())),
					String.class);
			if (materialIds == null) {
				oriEnabledMaterialIds = new HashSet<>(0);
			} else {
				oriEnabledMaterialIds = new HashSet<>(materialIds);
			}
		}
		return oriEnabledMaterialIds;
	}

	public void setEnabledMaterialIds(Set<String> enabledMaterialIds) {
		this.enabledMaterialIds = enabledMaterialIds;
	}

	/**
	 * 本地缓存的物料方案信息map
	 */
	public Map<String, Map<String, Object>> getMaterialPlanInfos() {
		return materialPlanInfos;
	}

	/**
	 *  融通组织-主控组织  map
	 * 
	 */
	public Map<String, String> getSharePlanInfoCache() {
		return sharePlanInfoCache;
	}

	/**
	 * 融通组织 --> 融通范围 --> 主控组织多组 的缓存
	 * 
	 */
	public Map<String, Map<Long, Set<Long>>> getControlScopeSharePlanInfoCache() {
		return controlScopeSharePlanInfoCache;
	}

	/**
	 * 根据物料和组织获取物料属性
	 * 
	 * @param id
	 *            物料标识
	 * @param orgId
	 *            组织
	 * @return 物料属性，物料或组织为空、物料不在计算范围内时为null
	 */
	public String getMaterialAttr(String id, String orgId) {
		Set<String> enabledMaterialIds = getEnabledMaterialIds();
		if (StringUtils.isEmpty(id) || StringUtils.isEmpty(orgId)) {
			return null;
		} else if (!enabledMaterialIds.contains(id)) {
			return null;
		}
		return getMaterialAttrNoCheckEnable(id, orgId);
	}

	private String getMaterialAttrNoCheckEnable(String id, String orgId) {
		Map<String, Object> info = getMaterialPlanInfo(id, orgId);
		return info == null ? null : String.valueOf(info.get("materialattr"));
	}

	/**
	 * 根据物料、组织、扩展维度的值获取物料方案信息
	 * 
	 * @param materialId
	 *            物料标识
	 * @param orgId
	 *            组织
	 * @param extendDimVals
	 *            扩展维度组合
	 * @return 物料方案信息
	 */
	public Map<String, Object> getMaterialPlanInfo(String materialId, String orgId, Map<String, Object> extendDimVals) {
		return getMaterialPlanInfo(materialId, orgId, extendDimVals, false);
	}

	/**
	 * 根据物料、组织、扩展维度的值获取物料方案信息
	 * 
	 * @param materialId
	 *            物料标识
	 * @param orgId
	 *            组织
	 * @param extendDimVals
	 *            扩展维度组合
	 * @param ignoreSharePlanInfo
	 *            是否忽略融通物料，因为可能存在融通物料传入的org是被融通的，此时主控组织对应的融通物料信息应该忽略
	 * @return 物料方案信息
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getMaterialPlanInfo(String materialId, String orgId, Map<String, Object> extendDimVals,
			boolean ignoreSharePlanInfo) {
		ResDataModelCollection resDataModel = env.getService(ResDataModelCollection.class);

		Map<String, Map<String, Object>> materialPlanInfos = getMaterialPlanInfos();
		String key = resDataModel.getMaterialPlanKeys(materialId, orgId);
		Map<String, Object> info;
		if (materialPlanInfos.containsKey(key)) {
			info = materialPlanInfos.get(key);
		} else {

			// 复制物料方案信息到本地
			String cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(env.getMRPContextId(), key);
			MRPRedisStore dstore = MRPCacheManager.getDStore(env.getMRPContextId());
			info = (Map) dstore.mapGet(REDIS_MP, cacheKey);
			if (info == null && extendDimVals != null && !extendDimVals.isEmpty()) {
				// 扩展维度的数据
				key = resDataModel.getMaterialPlanKeys(materialId, orgId, extendDimVals);
				cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(env.getMRPContextId(), key);
				info = (Map) dstore.mapGet(REDIS_MP, cacheKey);
			}
			if (info == null) {
				if (ignoreSharePlanInfo) {
					return info;
				}
				// 尝试去找融通物料的主控组织的物料方案信息
				info = resDataModel.loadShareMaterialPlanInfo(materialId, orgId, dstore);
			} else {
				info = zipPlanInfoMap(info);
			}
			materialPlanInfos.put(key, info);
			if (info == null) {
				logger.warn(String.format(
						"mrprunner-put-null-material-planinfo-getMaterialPlanInfo, ctxid: %s, cacheKey: %s, mid: %s",
						env.getMRPContextId(), cacheKey, materialId));
			}
		}
		return info;

	}

	/**
	 * 根据物料、组织获取物料方案信息，找不到时尝试取融通物料的主控组织的物料方案信息
	 * 
	 * @param materialId
	 *            物料标识
	 * @param orgId
	 *            组织
	 * @return 物料方案信息
	 */
	@SuppressWarnings("unchecked")
	@Deprecated
	public Map<String, Object> getMaterialPlanInfo(String materialId, String orgId) {
		return getMaterialPlanInfo(materialId, orgId, new HashMap(0), false);
	}

	/**
	 * 根据物料、组织获取物料方案信息
	 * 
	 * @param materialId
	 *            物料标识
	 * @param orgId
	 *            组织
	 * @param ignoreSharePlanInfo
	 *            是否忽略融通物料，因为可能存在融通物料传入的org是被融通的，此时主控组织对应的融通物料信息应该忽略
	 * @return 物料方案信息
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getMaterialPlanInfo(String materialId, String orgId, boolean ignoreSharePlanInfo) {
		return getMaterialPlanInfo(materialId, orgId, new HashMap(0), ignoreSharePlanInfo);
	}

	/**
	 * 根据传入物料 ID 获取物料编码及名称
	 * 
	 * @param id
	 *            物料ID
	 * @return 包含物料编码和名称的字符串数组，若数据不存在则均为空字符串
	 */

	public String[] getMaterialDataById(String id) {
		String[] str = { "", "" }; // 初始化默认值：编码为空，名称为空

		if (id == null || id.trim().isEmpty()) {
			return str;
		}
		QFilter qFilter = new QFilter("id", "=", Long.valueOf(id));

		// 查询物料数据集合
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material",
				"number,name", new QFilter[] { qFilter }, null, 1)) {

			// 从数据集中获取并填充数据
			if (dataSet.hasNext()) {
				Row row = dataSet.next();
				str[0] = row.getString(0); // number
				str[1] = row.getString(1); // name
			}
		}
		return str;
	}

	public Map<String, Object> zipPlanInfoMap(Map<String, Object> info) {
		if (indexes == null) {
			indexes = ArrayBasedHashMap.parseHeader(info);
		} else {
			if (invIndexes == null && info.size() != indexes.size()) {
				invIndexes = ArrayBasedHashMap.parseHeader(info);
			}
		}
		if (indexes != null && indexes.size() == info.size()) {
			info = ArrayBasedHashMap.wrap(indexes, info);
		} else if (invIndexes != null && invIndexes.size() == info.size()) {
			info = ArrayBasedHashMap.wrap(invIndexes, info);
		} else {
			info = ArrayBasedHashMap.wrap(ArrayBasedHashMap.parseHeader(info), info);
		}
		return info;
	}
}
