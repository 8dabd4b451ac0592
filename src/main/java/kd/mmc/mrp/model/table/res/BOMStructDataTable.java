package kd.mmc.mrp.model.table.res;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.common.enums.CopTypeEnum;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.common.util.MRPORGUtil;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.fomula.ExprContext;
import kd.mmc.mrp.integrate.entity.BomDataModel;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.enums.replace.ReplaceStrategy;
import kd.mmc.mrp.model.struct.ReplaceMaterialStruct;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.GridData;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.mservice.GenOrderBomService;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * BOM物料清单(定额表)
 */
public class BOMStructDataTable extends AbstractResModelDataTable implements Serializable{

	private static final long serialVersionUID = 1L;
	
	private HashMap<Long,Set<Long>> shareCache = new HashMap<>();

	private Set<Long> requireOrgs;
	// 低层码计算时指定的度量列名称
	private Set<String> llcMetricsCols;

	// 根据低层码进行分组，数组的下标为 low level code
	private List<Set<String>> llc = new ArrayList<>();

	// 保存原始请求数据的物料集合
	private Set<String> requireMaterials = new HashSet<>();

	// 物料的替代编码 K 物料编码 V 同一替代组的所有物料集合
	private Map<String, Set<String>> mergeGroups = new HashMap<>();

	// 已按替代组发送的物料
	private Set<String> sended = new HashSet<>();

	// 替代组的主料记录 key：bomId+replacePlan
	private HashMap<String, ReplaceStruct> mainMaterialGroup = new HashMap<>(0);

	private MRPORGUtil orgUtil = new MRPORGUtil();

	private GridData superBomDatas;

	private Map<Long,Integer> entryId2SuperBom = new HashMap<>();

	public GridData getSuperBomDatas() {
		return superBomDatas;
	}

	private final Set<String> alreadyDynamicRestoreBOMMaterial = new HashSet<String>(16);

	@Override
	public String getLogo(Object[] row) {
		MtPlanInfoModel planInfoModel = runParam.getService(MtPlanInfoModel.class);
		Object value,seq,material;
		value = row[getColIdx().get(DefaultField.BOMField.BOMNUMBER.getName())];
		seq = row[getColIdx().get(DefaultField.BOMField.BOMENTRYSEQ.getName())];
		material = row[getColIdx().get(DefaultField.BOMField.CHILDMATERIAL.getName())];
		String logo = value == null ? null : String.format(ResManager.loadKDString("","BOMStructDataTable_5","",new Object[0]), value.toString(),seq == null ? 0 : seq);

		if((logo == null)){
			value = row[getColIdx().get(DefaultField.BOMField.BOMID.getName())];
			logo = value == null ? null : String.format("BOMID(%s)-", value.toString());
		}
		if(material != null){
			String[] mData = planInfoModel.getMaterialDataById(String.valueOf(material));
			String number = mData[0];
			logo += String.format(ResManager.loadKDString("","BOMStructDataTable_6","",new Object[0]),number);
		}


		return logo;
	}

	@Override
	public String getAlias4Name(String name) {
		String alias = DefaultField.BOMField.getAlias4Name(name);
		if(alias == null){
			alias = name;
		}

		return alias;
	}

	@Deprecated
	public BOMStructDataTable() {
		superBomDatas = new GridData("");
		index.put(DefaultField.CommonField.MATERIAL.name(), new ColumnDatas());
		index.put(DefaultField.BOMField.__METRICS_KEY__.name(), new ColumnDatas());
	}

	public BOMStructDataTable(CalEnv runParam, Set<String> indexCols, Set<String> llcMetricsCols) {
		super(runParam, indexCols);
		superBomDatas = new GridData((IMRPEnvProvider) runParam);
		index.put(DefaultField.BOMField.PARENT.name(), new ColumnDatas());
		index.put(DefaultField.BOMField.__METRICS_KEY__.name(), new ColumnDatas());
		this.llcMetricsCols = llcMetricsCols;
		cache = MRPCacheManager.getDStore(runParam.getMRPContextId());
	}

	public void setLLCMetrics(Set<String> llcMetricsCols) {
		this.llcMetricsCols = llcMetricsCols;
	}

	public Set<String> getLLCMetrics() {
		return llcMetricsCols;
	}

	public Set<String> getRequireMaterials() {
		return requireMaterials;
	}

	public void setRequireMaterials(Set<String> requireMaterials) {
		this.requireMaterials = requireMaterials;
	}

	/**
	 * 恢复之前的数据
	 * 
	 * @param datas
	 */
	public void restoreDatas(List<Object[]> datas) {
		boolean isDynamicBOM = runParam.getCfgValue(EnvCfgItem.DYNAMIC_BOM_RESTORE);
		int j = srcDatas.getDatas().size() - 1;
		for (Object[] row : datas) {
			j++;
			srcDatas.getDatas().add(row);

			Object[] expandRow = row;
			boolean isZipRow = isZipRow(row);
			if (isZipRow) {
				if (isDynamicBOM) {
					int idx = getZipRowColIdx(DefaultField.BOMField.ENTRYID.getName());
					row[0] = getCol(DefaultField.BOMField.ENTRYID.getName()).getFirstNoCheck(row[idx]);
				}
				expandRow = fetchRow(j).getValues();
			}

			for (Map.Entry<String, ColumnDatas> entry : index.entrySet()) {
				Integer idx = colIdx.get(entry.getKey());
				if (idx == null) {
					continue;
				}
				index.get(entry.getKey()).put((Comparable<?>) expandRow[idx], j);
			}
			if (!isZipRow) {
				refreshShareSettings(expandRow);
			}
		}
	}

	public boolean isUsableBom(Long bomFid, Long orgId) {
		Set<Long> value = shareCache.get(bomFid);
		return value != null && value.contains(orgId);
	}

	@Override
	public void applyColValues(Map<Integer,Map<String,Object>> colVals) {
		Object[] row;
		Map<String,Object> ext;
		for (int i = 0; i < size(); i++) {
			ext = colVals.get(i);
			if (ext == null) {
				continue;
			}
			row = srcDatas.getDatas().get(i);

			if(isZipRow(row)){
				// 压缩行不能用来更新
				continue;
			}

			for (Map.Entry<String, Object> entry : ext.entrySet()) {
				Integer col = colIdx.get(entry.getKey());
				if (col == null) {
					continue;
				}
				Object attr = ext.get(entry.getKey());
				if (col != null ) {
					Object oldVal = row[col];
					if(oldVal != null) {
						if (oldVal instanceof Number) {
							if (((Number) oldVal).intValue() != 0)
								continue;
						} else
							continue;
					}
					// 未赋值处理
					if(attr != null) {
						row[col] = attr;
						updateIndexValue(entry.getKey(), i, oldVal);
					}
				}
			}
		}
	}
	
	/**
	 * 填补 bom 数据
	 * 
	 */
	@Override
	protected void afterFillRow(Object[] row, String modelId, String resDataName, String resDataId) {
		if (resDataId != null)
			row[getColIdx().get(DefaultField.CommonField.__MODEL_ID__.name())] = resDataId;
		if (resDataName != null) {
			row[getColIdx().get(DefaultField.CommonField.__MODEL_NUMBER__.name())] = resDataName;
		}
		row[getColIdx().get(DefaultField.BOMField.__METRICS_KEY__.name())] = getMetricsKey(row);
		if (modelId != null)
			row[getColIdx().get(DefaultField.BOMField.__BILL_ENTITY__.name())] = modelId;
		row[getColIdx().get(DefaultField.BOMField.CHILDQTY.getName())] = MRPUtil
				.toBigDecimal(row[getColIdx().get(DefaultField.BOMField.CHILDQTY.getName())]);
		row[getColIdx().get(DefaultField.BOMField.CHILDNUMERATOR.getName())] = MRPUtil
				.toBigDecimal(row[getColIdx().get(DefaultField.BOMField.CHILDNUMERATOR.getName())]);
		row[getColIdx().get(DefaultField.BOMField.CHILDDENOMINATOR.getName())] = MRPUtil
				.toBigDecimal(row[getColIdx().get(DefaultField.BOMField.CHILDDENOMINATOR.getName())]);
		row[getColIdx().get(DefaultField.BOMField.CHILDFIXEDSCRAP.getName())] = MRPUtil
				.toBigDecimal(row[getColIdx().get(DefaultField.BOMField.CHILDFIXEDSCRAP.getName())]);
		row[getColIdx().get(DefaultField.BOMField.CHILDSCRAPRATE.getName())] = MRPUtil
				.toBigDecimal(row[getColIdx().get(DefaultField.BOMField.CHILDSCRAPRATE.getName())]);
		if (row[getColIdx().get(DefaultField.BOMField.CONFIGUREDCODE.getName())] == null) {
			row[getColIdx().get(DefaultField.BOMField.CONFIGUREDCODE.getName())] = 0L;
		}
		if (row[getColIdx().get(DefaultField.BOMField.CHILDPRODUCEDELAYTIME.getName())] == null) {
			row[getColIdx().get(DefaultField.BOMField.CHILDPRODUCEDELAYTIME.getName())] = 0;
		}
		String purpose = String.valueOf(row[getColIdx().get(DefaultField.BOMField.PURPOSE.getName())]);
		// 按母件用途标记超级 BOM
		if("".equals(purpose)){
			row[getColIdx().get(DefaultField.BOMField.ISSUPERBOM.getName())] = true;
		}

	}

	private String getMetricsKey(Object[] row) {
		StringBuilder keyBuf = new StringBuilder();
		for (String col : llcMetricsCols) {
			keyBuf.append(String.valueOf(row[getColIdx().get(col)]));
		}
		return keyBuf.toString();
	}

	public void genOrderBomByConfig(){
		Map<Long, Set<Long>> org2configs = new HashMap<>(8);
		Map<String, String> valMap = MRPCacheManager.getInst().getSubDataMap(runParam, MRPRuntimeConsts.getRequireConfigKey(runParam.getMRPContextId()));
		if (valMap != null) {
			for (Map.Entry<String, String> entry : valMap.entrySet()) {
				for (String value : JSON.parseArray(entry.getValue(), String.class)) {
					String[] parts = value.split("-");
					Set<Long> configs = org2configs.computeIfAbsent(Long.parseLong(parts[1]), k -> new HashSet<>(16));
					configs.add(Long.parseLong(parts[0]));
				}
			}
		}

		Set<Long> entryId2Use = new HashSet<>(entryId2SuperBom.size());
		boolean mrp_consider_pro_version_to_bom = MRPUtil.convert(this.runParam.getCfgValue(EnvCfgItem.MRP_CONSIDER_PRO_VERSION_TO_BOM), Boolean.FALSE);
		if (!mrp_consider_pro_version_to_bom){
			// 未启用考虑生产版本时，按配置码生成订单 BOM
			GenOrderBomService.genOrderBomByConfigCode((IMRPEnvProvider) runParam,org2configs,superBomDatas.getDatas(),entryId2SuperBom,entryId2Use,this,colIdx);
		}
		for (Map.Entry<Long, Integer> entry :
				entryId2SuperBom.entrySet()) {
			// 未使用的超级 BOM 分录回填到数据表
			if (!entryId2Use.contains(entry.getKey())) {
				Object[] bomData = superBomDatas.getDatas().get(entry.getValue());
				fill(bomData);
			}
		}
		superBomDatas.getDatas().clear();
		superBomDatas = null;
		entryId2SuperBom.clear();
		entryId2SuperBom=null;

	}

	/**
	 * 依赖特征模型 所需物料结构初始化
	 */
	public void initDependentReqStruct(IMRPEnvProvider ctx){
		RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
		Set<String> billNos = requireDataModel.getMaterialFlexNos();
		if (billNos == null || billNos.isEmpty()){
			return;
		}
		QFilter qFilter = new QFilter("number", "",billNos);
		Set<Long> idSet = new HashSet<>(16);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(BOMStructDataTable.class.getName(),
				"msplan_flexmetricdefine",
				"id,sourceentity,targetentity",
				new QFilter[]{qFilter}, null)) {
			while (dataSet.hasNext()){
				Row row = dataSet.next();
				String sourceentity = row.getString("sourceentity");
				String targetentity = row.getString("targetentity");
				if ("bd_material".equals(sourceentity) && "bd_material".equals(targetentity)){
					idSet.add(row.getLong(""));
				}
			}
		}
		if (idSet.isEmpty()){
			return;
		}
		MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("msplan_flexmetricdefine");
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idSet.toArray(new Long[0]), mainEntityType);
		for (DynamicObject dynamicObject : dynamicObjects) {
			DynamicObjectCollection materialColl = dynamicObject.getDynamicObjectCollection("entryentity");

			for (DynamicObject material : materialColl) {
				if (material.getLong("source_bd_id") == 0L) {
					continue;
				}
				Long materialId = material.getLong("source_bd_id");
				Set<String> currentReplaceId = new HashSet<>(materialColl.size());
				currentReplaceId.add(materialId.toString());
				DynamicObjectCollection replaceColl = material.getDynamicObjectCollection("subentryentity");
				for (DynamicObject replace : replaceColl) {
					if (replace.getLong("target_bd_id") == 0L) {
						continue;
					}
					Long replaceId = replace.getLong("target_bd_id");
					currentReplaceId.add(replaceId.toString());
				}
				for (String replaceMid : currentReplaceId) {
					if (mergeGroups.get(replaceMid) == null) {
						mergeGroups.put(replaceMid,currentReplaceId);
					}else {
						Set<String> mSets = new HashSet<>(currentReplaceId);
						mSets.addAll(mergeGroups.get(replaceMid));
						mergeGroups.put(replaceMid,mSets);
					}
				}
			}
		}
	}


	/**
	 * 需要在所有数据初始化完成后调用<br/>
	 * 低层码以及替代关系处理
	 * 
	 */
	public void refreshLLC(boolean isRefreshReplaceGroup,Collection<String> selectMids) {
		ColumnDatas keyCol = getCol(DefaultField.BOMField.__METRICS_KEY__.name());

		HashMap<String, TNode> nodes = new HashMap<>();
		HashMap<String, Set<String>> mGroups = new HashMap<>();
		List<Set<String>> groups = new ArrayList<>(10);
		if (isRefreshReplaceGroup) {
			Iterator<?> iter = keyCol.iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				for (Integer rowIdx : keyCol.get(key)) {
					String cId = String.valueOf(getValue(DefaultField.BOMField.CHILDMATERIAL.getName(), rowIdx));
					Long replaceId = MRPUtil.convert(getValue(DefaultField.BOMField.REPLACEPLAN.getName(), rowIdx), 0L);
					// 替代组按替代方案进行分组
					if (replaceId != null && replaceId > 0) {
						Set<String> group = mGroups.computeIfAbsent(String.valueOf(replaceId), k -> new HashSet<>(5));
						group.add(cId);
					}
				}
			}

			// 合并有交集的替代组
			for (Set<String> group : mGroups.values()) {
				if(groups.isEmpty()){
					groups.add(group);
					continue;
				}
				Set<String> merge = new HashSet<>(group);
				List<Set<String>> copyGroups = new ArrayList<>(10);
				for(int i = 0; i < groups.size(); i++){
					Set<String> old = groups.get(i);
					boolean isInteracted = false;
					for (String mId : group) {
						if (old.contains(mId)) {
							isInteracted = true;
							break;
						}
					}
					if(isInteracted){
						merge.addAll(old);
					}else {
						copyGroups.add(old);
					}
				}
				if(copyGroups.size() != groups.size()){
					copyGroups.add(merge);
					groups = copyGroups;
					continue;
				}
				groups.add(group);
			}
			for (Set<String> group : groups) {
				for (String mId : group) {
					mergeGroups.put(mId, group);
				}
			}
		}


		CacheDatas cacheDatas = runParam.getService(CacheDatas.class);
		// 将所有数据读到关联结构中
		Iterator<?> iter = keyCol.iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			for (Integer rowIdx : keyCol.get(key)) {
				String pId = String.valueOf(getValue(DefaultField.BOMField.MATERIAL.getName(), rowIdx));
				String cId = String.valueOf(getValue(DefaultField.BOMField.CHILDMATERIAL.getName(), rowIdx));
				if(DynamicObjDataUtil.isNullStringOr0Long(cId)){
					// 特征属性
					Long featuretype = MRPUtil.convert(getValue(DefaultField.BOMField.FEATURETYPE.getName(), rowIdx),0L);
					if (featuretype > 0) {
						Set<Long> childs = cacheDatas.getChildByFeatureType(featuretype);
						for (Long cid : childs) {
							if(pId.equals(cid.toString())){
								// 父子项相等时不构建结构
								continue;
							}
							buildStruct(nodes, pId, cid.toString(),rowIdx);
						}
					}
				}else {
					if(pId.equals(cId)){
						// 父子项相等时不构建结构
						continue;
					}
					buildStruct(nodes, pId, cId,rowIdx);
				}
			}
		}

		// 检查替代组内的物料不能互为祖先
		Set<String> check = new HashSet<>(16);
		List<TNode> cycleChecker = new ArrayList<>();
		for (Set<String> group : groups) {
			check.clear();
			for (String m1 : group) {
				for (String m2 : group) {
					if (StringUtils.equals(m1, m2))
						continue;
					TNode n1 = nodes.get(m1);
					TNode n2 = nodes.get(m2);
					if (n1 == null || n2 == null) {
						continue;
					}
					String key1 = String.format("", m1, m2);
					String key2 = String.format("", m2, m1);
					if (check.contains(key1) || check.contains(key2)) {
						continue;
					}
					if (TNode.isAncestor(n1, n2, cycleChecker)) {
						cycleChecker.add(n1);
						String msg = appendReplaceErrorMsg(cycleChecker, group, m2);
						throw new MRPBizException(Errors.getMaterialReplaceError(), msg);
					}
					if (TNode.isAncestor(n2, n1, cycleChecker)) {
						cycleChecker.add(n2);
						String msg = appendReplaceErrorMsg(cycleChecker, group, m1);
						throw new MRPBizException(Errors.getMaterialReplaceError(), msg);
					}
					check.add(key1);
					check.add(key2);
				}
			}
		}

		Set<String>[] bitmap = new Set[1000];
		if(selectMids != null && !selectMids.isEmpty()){
			for (String mid : selectMids) {
				addLlcByMid(nodes, bitmap, mid);
			}
		}else {
			for (Map.Entry<String, TNode> entry : nodes.entrySet()) {
				addLlc(entry.getValue(), bitmap, entry.getKey());
			}
		}

		llc = new ArrayList<>();
		for (Set<String> s : bitmap) {
			if (s != null) {
				llc.add(s);
			}
		}
	}

	private void addLlc(TNode node, Set<String>[] bitmap, String mid) {
		int level = node.getLevel();
		if (level > 999)
			throw new MRPBizException(Errors.getOverflowMaxLlc());
		Set<String> ids = bitmap[level];
		if (ids == null) {
			ids = new HashSet<>();
			bitmap[level] = ids;
		}
		ids.add(mid);
	}

	private void addLlcByMid(HashMap<String, TNode> nodes,Set<String>[] bitmap,String mid){
		TNode node = nodes.get(mid);
		if(node == null){
			return;
		}
		addLlc(node,bitmap,mid);
		for (TNode child : node.getChildren()) {
			addLlcByMid(nodes,bitmap,child.toString());
		}
	}

	// 构建异常消息
	public String appendReplaceErrorMsg(List<TNode> cycleChecker, Set<String> group, String cId) {
		List<String> mIds = new ArrayList<>(cycleChecker.size());
		for (TNode n : cycleChecker) {
			mIds.add(n.toString());
		}
		return String.format("", appendMaterialMsg(new ArrayList<>(group)), appendErrorMsg(cId, -1, mIds));
	}

	// 构建物料的编码和名称
	public String appendMaterialMsg(List<String> mids) {
		final int one = 1,zero = 0;
		MtPlanInfoModel planInfoModel = runParam.getService(MtPlanInfoModel.class);
		StringBuilder error = new StringBuilder();
		for (String id : mids) {
			if (error.length() > 0) {
				error.append(" -> ");
			}
			String[] pm = planInfoModel.getMaterialDataById(id);
			error.append(ResManager.loadKDString("", "BOMStructDataTable_7", "", new Object[0])).append(pm[one])
					.append('（').append(pm[zero]).append('）');
		}
		return error.toString();
	}

	// 构建异常消息
	public String appendErrorMsg(String cId, int rowIdx, List<String> mIds) {
		CacheDatas cacheDatas = runParam.getService(CacheDatas.class);
		final int one = 1,zero = 0;
		StringBuilder error = new StringBuilder();
		String p = cId;
		for (String c : mIds) {
			List<Integer> rows = getCol(DefaultField.BOMField.MATERIAL.getName()).get(new BigDecimal(p));
			ColumnDatas col = getCol(DefaultField.BOMField.CHILDMATERIAL.getName());
			col.setFilter(MRPUtil.array2Set(rows));
			rows = col.get(new BigDecimal(c));
			error.append("");
			for (Integer idx : rows) {
				String[] org = cacheDatas
						.getOrgById(String.valueOf(getValue(DefaultField.BOMField.PRODUCTORGUNIT.getName(), idx)));
				error.append(String.format(ResManager.loadKDString("","BOMStructDataTable_8","",new Object[0]),
						getValue(DefaultField.BOMField.BOMNUMBER.getName(), idx), org[one], org[zero]));
			}
			error.deleteCharAt(error.length() - 1);
			error.append("");
			p = c;
		}
		if (rowIdx >= 0) {
			error.append("");
			String[] org = cacheDatas
					.getOrgById(String.valueOf(getValue(DefaultField.BOMField.PRODUCTORGUNIT.getName(), rowIdx)));
			error.append(String.format(ResManager.loadKDString("","BOMStructDataTable_4","",new Object[0]),
					getValue(DefaultField.BOMField.BOMNUMBER.getName(), rowIdx), org[one], org[zero]));
			error.append("");
		} else {
			error.setLength(error.length() - 3);
		}
		return error.toString();
	}

	private void buildStruct(HashMap<String, TNode> nodes, String pId, String cId,int rowIdx) {
		TNode pn, cn;
		List<TNode> cycleChecker = new ArrayList<>();
		if (nodes.containsKey(pId)) {
			pn = nodes.get(pId);
			if (nodes.containsKey(cId)) {
				cn = nodes.get(cId);
				int cLevel = cn.getLevel(), pLevel = pn.getLevel();
				// 检查子项不是母项的祖先(防定义循环)
				if (pLevel > cLevel)
					if (TNode.isAncestor(pn, cn, cycleChecker)) {
						List<String> mIds = new ArrayList<>(cycleChecker.size());
						for (TNode n : cycleChecker) {
							mIds.add(n.toString());
						}

						List<String> all = new ArrayList<>(2);
						all.add(pId);
						all.add(cId);
						String msg = String.format("", appendMaterialMsg(all), appendErrorMsg(cId, rowIdx, mIds));
						throw new MRPBizException(Errors.getBomCycleError(), msg);
					}
			} else {
				cn = new TNode(cId);
			}
		} else {
			pn = new TNode(pId);
			if (nodes.containsKey(cId)) {
				cn = nodes.get(cId);
			} else {
				cn = new TNode(cId);
			}
		}

		pn.addChild(cn);
		nodes.put(cId, cn);
		nodes.put(pId, pn);
	}

	private boolean isReplaceM(Integer index) {
		return MRPUtil.convert(getValue(DefaultField.BOMField.ISREPLACE.getName(), index), false);
	}

	private boolean isMainReplaceM(Integer index) {
		return MRPUtil.convert(getValue(DefaultField.BOMField.ISREPLACEPLANMM.getName(), index),false);
	}

	/**
	 * 初始化所需替代物料信息
	 * 
	 */
	public void initReplaceInfo(boolean isFlexPropMatch) {
		PlanModel planModel = runParam.getService(PlanModel.class);
		if (!planModel.isReplace()) {
			return;
		}
		HashMap<String, List<String>> idxs = new HashMap<>();
		HashMap<String, Integer> mainIdxs = new HashMap<>();
		for (int i = 0; i < getSrcDatas().getDatas().size(); i++) {
			String replacePlan = String.valueOf(getValue(DefaultField.BOMField.REPLACEPLAN.getName(), i));
			String bomId = String.valueOf(getValue(DefaultField.BOMField.__SUPER_BOMID__.getName(), i));
			if(DynamicObjDataUtil.isNullStringOr0Long(bomId)){
				bomId = String.valueOf(getValue(DefaultField.BOMField.BOMID.getName(), i));
			}

			String priority = String.valueOf(getValue(DefaultField.BOMField.REPLACEPRIORITY.getName(), i));
			if (replacePlan.equals("null") || replacePlan.equals("0") || bomId.equals("null") || bomId.equals("0") || priority.equals("null")) {
				continue;
			}
			// 手动替代策略不参与自动替代，清空替代信息
			String replacestra = String.valueOf(getValue(DefaultField.BOMField.REPLACESTRA.getName(), i));
			if(ReplaceStrategy.MANUAL.getValue().equals(replacestra)){
				updateValue(DefaultField.BOMField.REPLACEPLAN.getName(),i,0L);
				updateValue(DefaultField.BOMField.REPLACESTRA.getName(),i,"");
				updateValue(DefaultField.BOMField.REPLACEMETHOD.getName(),i,"");
			}else {
				String key = MRPRuntimeConsts.getGroupKey(new String[]{bomId, replacePlan, priority});
				List<String> list = idxs.getOrDefault(key, new ArrayList<>(1));
				String mainM = String.valueOf(getValue(DefaultField.BOMField.CHILDMATERIAL.getName(), i));
				StringBuilder materialFlex = new StringBuilder(mainM);
				if (isFlexPropMatch) {
					materialFlex.append('\u0001').append(MRPUtil.convert(getValue(DefaultField.BOMField.ENTRYMATERIALFLEXPROP.getName(), i), 0L));
				}
				// 主料行单独记录，其余为替代料
				if (isMainReplaceM(i)) {
					mainIdxs.put(key, i);
				} else {
					list.add(materialFlex.toString());
				}
				idxs.put(key, list);
			}
		}
		for (Map.Entry<String, List<String>> entry : idxs.entrySet()) {
			String[] split = MRPRuntimeConsts.splitDataKey(entry.getKey());
			List<String> value = entry.getValue();
			Integer mainIdx = mainIdxs.get(entry.getKey());
			if (mainIdx == null) {
				continue;
			}
			String mainM = String.valueOf(getValue(DefaultField.BOMField.CHILDMATERIAL.getName(), mainIdx));
			Long mainAuxproperty = 0L;
			if(getValue(DefaultField.BOMField.ENTRYMATERIALFLEXPROP.getName(),mainIdx) != null){
				mainAuxproperty = MRPUtil.convert(getValue(DefaultField.BOMField.ENTRYMATERIALFLEXPROP.getName(), mainIdx),0L);
			}
			ReplaceStruct replaceStruct = mainMaterialGroup.getOrDefault(MRPRuntimeConsts.getReplaceKey(split[0], split[1]), new ReplaceStruct());
			mainMaterialGroup.put(MRPRuntimeConsts.getReplaceKey(split[0], split[1]),replaceStruct);
			replaceStruct.setReplaceMethod(String.valueOf(getValue(DefaultField.BOMField.REPLACEMETHOD.getName(),mainIdx)));
			replaceStruct.setReplaceStra(String.valueOf(getValue(DefaultField.BOMField.REPLACESTRA.getName(),mainIdx)));
			ReplaceMaterialStruct mainStruct = new ReplaceMaterialStruct();
			mainStruct.setMaterial(mainM);
			mainStruct.setMaterialAuxproperty(mainAuxproperty);
			String priority = String.valueOf(getValue(DefaultField.BOMField.REPLACEPRIORITY.getName(),mainIdx));
			if(!"null".equals(priority))
				mainStruct.setPriority(Integer.valueOf(priority));
			mainStruct.setRepMaterials(listToMap(value));
			if(!isReplaceM(mainIdx)){
				replaceStruct.setMainReplaceM(mainStruct);
			}else {
				List<ReplaceMaterialStruct> repList = replaceStruct.getReplaceMs();
				if(repList == null){
					repList = new ArrayList<>();
				}
				repList .add(mainStruct);
				replaceStruct.setReplaceMs(repList );
			}
		}
	}

	private HashMap<String,RequireRowData> listToMap(List<String> value) {
		HashMap<String,RequireRowData> rowDataHashMap = new HashMap<>();
		if(value == null){
			return rowDataHashMap;
		}
		for (String key : value) {
			rowDataHashMap.put(key,null);
		}
		return rowDataHashMap;
	}

	public HashMap<String,ReplaceStruct> getMainMaterialGroup(){
		return mainMaterialGroup;
	}

	public void setMainMaterialGroup(HashMap<String, ReplaceStruct> mainMaterialGroup) {
		this.mainMaterialGroup = mainMaterialGroup;
	}

	public List<Set<String>> getLLC() {
		return llc;
	}

	public Integer searchBOM(List<Integer> boms, RowData requireData) {

		ExprContext ctx = new ExprContext();
		ctx.addPreDefinedParam("requireData", requireData);
		int idx = getColIdx().get(DefaultField.BOMField.COPTYPE.getName());

		if (!boms.isEmpty()) {
			List<Integer> newBoms = new ArrayList<>(boms);
			Iterator<Integer> its = newBoms.iterator();
			// 删除配置的bom
			while (its.hasNext()) {
				Integer bom = its.next();
				Object v = fetchRow(bom).get(idx);
				CopTypeEnum copTypeEnum = CopTypeEnum.fromValue(String.valueOf(v));
				if (copTypeEnum != null) {
					its.remove();
				}
			}
			if (newBoms.isEmpty()){
				return -1;
			}

			RunLogModel runLogModel = runParam.getService(RunLogModel.class);
			BomDataModel bomDataModel = runParam.getService(BomDataModel.class);
			// 获取计划时间
			Long bomTime = runLogModel.getPlanDate().getTime() + runLogModel.getPlanTs();
			newBoms.sort((o1, o2) -> {
				int i = getColIdx().get(DefaultField.BOMField.BOMVERSION.getName());
				Long v1 = MRPUtil.convert(fetchRow(o1).get(i),0L);
				Long v2 = MRPUtil.convert(fetchRow(o2).get(i),0L);
				return bomDataModel.compareBomVersionPriority(v1,v2,bomTime);
			});

			// 优先返回非超级 BOM
			idx = getColIdx().get(DefaultField.BOMField.ISSUPERBOM.getName());
			for (Integer bom : newBoms) {
				Boolean isSuperBom = MRPUtil.convert(fetchRow(bom).get(idx),false);
				if(!isSuperBom){
					return bom;
				}
			}
			return newBoms.get(0);

		}

		return -1;
	}

	@Override
	protected Object[][] splitRow(Object[] row) {
		refreshShareSettings(row);
		// 超级 BOM 暂存，不直接进入数据表
		Integer idx = getColIdx().get(DefaultField.BOMField.ISSUPERBOM.getName());
		Boolean isSuperBom =MRPUtil.convert(row[idx],false);
		boolean mrp_consider_pro_version_to_bom = MRPUtil.convert(this.runParam.getCfgValue(EnvCfgItem.MRP_CONSIDER_PRO_VERSION_TO_BOM), Boolean.FALSE);
		if(!mrp_consider_pro_version_to_bom && isSuperBom !=null && isSuperBom ){
			idx = getColIdx().get(DefaultField.BOMField.ENTRYID.getName());
			entryId2SuperBom.put(MRPUtil.convert(row[idx],0L),getSuperBomDatas().getDatas().size());
			getSuperBomDatas().getDatas().add(row);
			return new Object[][]{};
		}
		return new Object[][]{row};
	}

	private void refreshShareSettings(Object[] row) {
		Long superBomId = MRPUtil.convert(row[getColIdx().get(DefaultField.BOMField.__SUPER_BOMID__.getName())],0L);
		Long bomId = superBomId > 0 ? superBomId : MRPUtil.convert(row[getColIdx().get(DefaultField.BOMField.BOMID.getName())],0L);
		Long	 orgId = Long.valueOf(String.valueOf(row[getColIdx().get(DefaultField.BOMField.PRODUCTORGUNIT.getName())]));
		row[getColIdx().get(DefaultField.BOMField.PRODUCTORGUNIT.getName())]= orgId;
		String bt = (String) row[getColIdx().get(DefaultField.BOMField.__BILL_ENTITY__.getName())];
		String ctrlstrategy = (String) row[getColIdx().get(DefaultField.BOMField.CTRLSTRATEGY.getName())];
		if (runParam != null && requireOrgs == null) {
			PlanModel planModel = runParam.getService(PlanModel.class);
			requireOrgs = new HashSet<>();
			for (String rOrgId : planModel.getRequirorgs()) {
				requireOrgs.add(Long.valueOf(rOrgId));
			}
		}

		if (bt != null && ctrlstrategy != null && requireOrgs != null && !requireOrgs.isEmpty() && !shareCache.containsKey(bomId)) {
			shareCache.put(bomId, orgUtil.getRelationOrg(orgId, bomId, bt, ctrlstrategy, requireOrgs));
		}
	}



	@Override
	public RowData fetchRow(int rowIdx) {
		int srcRowIdx = rowIdx;
		Object[] values = getSrcDatas().getDatas().get(rowIdx);
		while(isZipRow(values)){
			// 压缩行首列指向被引用的物理行
			rowIdx = (int) values[0];
			values = getSrcDatas().getDatas().get(rowIdx);
		}
		if(srcRowIdx != rowIdx){
			values = values.clone();
			// 用压缩数组的数据做更新
			Object[] tinyRow = getSrcDatas().getDatas().get(srcRowIdx);
			values[colIdx.get(DefaultField.BOMField.ENTRYCONFIGUREDCODE.getName())] = tinyRow[1];
			values[colIdx.get(DefaultField.BOMField.CHILDNUMERATOR.getName())] = tinyRow[2];
			values[colIdx.get(DefaultField.BOMField.CHILDDENOMINATOR.getName())] = tinyRow[3];
			values[colIdx.get(DefaultField.BOMField.CHILDQTY.getName())] = tinyRow[4];
			values[colIdx.get(DefaultField.BOMField.CHILDMATERIAL.getName())] = tinyRow[5];
			values[colIdx.get(DefaultField.BOMField.CHILDTYPE.getName())] = tinyRow[6];
			values[colIdx.get(DefaultField.BOMField.__SUPER_BOMID__.getName())] = tinyRow[7];
			values[colIdx.get(DefaultField.BOMField.BOMID.getName())] = tinyRow[8];
			values[colIdx.get(DefaultField.BOMField.CONFIGUREDCODE.getName())] = tinyRow[9];
			values[colIdx.get(DefaultField.BOMField.MATERIAL.getName())] = tinyRow[10];
			values[colIdx.get(DefaultField.BOMField.ENTRYID.getName())] = tinyRow[11];

			// 合并压缩行中不含的列的延迟更新
			Map<String, Object> updates = tinyRowUpdates.get(srcRowIdx);
			if (updates != null) {
				Object[] ref = values;
				updates.forEach((k, v) -> ref[colIdx.get(k)] = v);
			}
		}
		return new RowData(srcDatas, getColIdx(), values, rowIdx, ResType.BOM);
	}

	@Override
	public List<RowData> fetchRow(Collection<Integer> rows) {
		List<RowData> datas = new ArrayList<>(rows.size());
		for (Integer next : rows) {
			datas.add(fetchRow(next));
		}
		return datas;
	}

	@Override
	public Object getValue(String colLabel, int rowIdx) {
		Integer idx = colIdx.get(colLabel);
		if (idx == null) {
			return null;
		}
		if(isZipRow(rowIdx)){
			// 压缩行取记录行中的数据
			RowData row = fetchRow(rowIdx);
			return row.get(idx);
		}
		return srcDatas.getDatas().get(rowIdx)[idx];
	}

	@Override
	public void updateValue(String colLabel, Integer rowIdx, Object newVal) {
		Object old;
		if (isZipRow(rowIdx)) {
			Object[] tinyRow = srcDatas.getDatas().get(rowIdx);
			int idx = getZipRowColIdx(colLabel);
			if (idx>0) {
				// 压缩行内存在该列，直接更新
				old = tinyRow[idx];
				tinyRow[idx] = newVal;
			} else{
				// 压缩行不存在该列，存入tinyRowUpdates待合并
				Map<String, Object> updates = tinyRowUpdates.computeIfAbsent(rowIdx, k -> new HashMap<>(3));
				old = updates.put(colLabel, newVal);
			}
		} else {
			// 非压缩行：常规赋值
			Integer col = colIdx.get(colLabel);
			old = srcDatas.getDatas().get(rowIdx)[col];
			srcDatas.getDatas().get(rowIdx)[col] = newVal;
		}
		
		// 同步更新列索引
		ColumnDatas column = index.get(colLabel);
		if (column != null) {
			column.remove(old, rowIdx);
			column.put((Comparable<?>) newVal, rowIdx);
		}
	}

	@Override
	protected boolean isValidDate(CalEnv runParam, Object[] rowData) {
		return super.isValidDate(runParam, rowData);
	}

	/**
	 * 数据清理
	 */
	@Override
	public void clear() {
		super.clear();
		if(superBomDatas != null){
			superBomDatas.getDatas().clear();
		}
		if(entryId2SuperBom != null){
			entryId2SuperBom.clear();
		}
		alreadyDynamicRestoreBOMMaterial.clear();

		tinyRowUpdates.clear();
	}

	public boolean isInReplaceGroup(String mId) {
		return mergeGroups.containsKey(mId);
	}

	public boolean isSendedByReplaceGroup(String mId) {
		return sended.contains(mId);
	}

	public Set<String> getReplaceGroupAndTagSended(String mId) {
		Set<String> ids = mergeGroups.get(mId);
		sended.addAll(ids);
		return ids;
	}

	public void addMergeGroup(Collection<Set<String>> groups) {
		for (Set<String> group : groups) {
			for (String mId : group) {
				mergeGroups.put(mId, group);
			}
		}
	}

	@Override
	protected boolean setDefaultData(Object[] rowData) {
		int idx = getColIdx().get(DefaultField.BOMField.ISCOPDATA.getName());
		if (1 == MRPUtil.convert(rowData[idx],0)) {
			idx = getColIdx().get(DefaultField.BOMField.CHILDMATERIAL.getName());
			// 子项物料为空时不加载
			if(MRPUtil.convert(rowData[idx],0L) <= 0L){
				return false;
			}
			idx = getColIdx().get(DefaultField.BOMField.CHILDTYPE.getName());
			rowData[idx] = "";
			idx = getColIdx().get(DefaultField.BOMField.CHILDAMTTYPE.getName());
			rowData[idx] = "";
		}
		return super.setDefaultData(rowData);
	}

	@Override
	protected boolean isIgnoreNullValue(String notNullCol, Object[] row) {
		// 特定子项类型允许子项物料为空
		int idx = getColIdx().get(DefaultField.BOMField.CHILDTYPE.getName());
		String childType = MRPUtil.convert(row[idx],"");
		if("".equals(childType) && DefaultField.BOMField.CHILDMATERIAL.getName().equals(notNullCol)){
			return true;
		}
		return super.isIgnoreNullValue(notNullCol, row);
	}

	public Set<String> getAlreadyDynamicRestoreBOMMaterial() {
		return alreadyDynamicRestoreBOMMaterial;
	}


	public int zipFill(Object[] row,int idx){
		int rowIdx = srcDatas.getDatas().size();
		for (Map.Entry<String, Integer> entry : colIdx.entrySet()) {
			if (index.containsKey(entry.getKey())) {
				index.get(entry.getKey()).put((Comparable<?>) row[colIdx.get(entry.getKey())], rowIdx);
			}
		}
		if (idx == -1) {
			srcDatas.getDatas().add(row);
		}else {
			Object[] tinyRow = new Object[12];
			tinyRow[0] = idx;
			tinyRow[1] = row[colIdx.get(DefaultField.BOMField.ENTRYCONFIGUREDCODE.getName())];
			tinyRow[2] = row[colIdx.get(DefaultField.BOMField.CHILDNUMERATOR.getName())];
			tinyRow[3] = row[colIdx.get(DefaultField.BOMField.CHILDDENOMINATOR.getName())];
			tinyRow[4] = row[colIdx.get(DefaultField.BOMField.CHILDQTY.getName())];
			tinyRow[5] = row[colIdx.get(DefaultField.BOMField.CHILDMATERIAL.getName())];
			tinyRow[6] = row[colIdx.get(DefaultField.BOMField.CHILDTYPE.getName())];
			tinyRow[7] = row[colIdx.get(DefaultField.BOMField.__SUPER_BOMID__.getName())];
			tinyRow[8] = row[colIdx.get(DefaultField.BOMField.BOMID.getName())];
			tinyRow[9] = row[colIdx.get(DefaultField.BOMField.CONFIGUREDCODE.getName())];
			tinyRow[10] = row[colIdx.get(DefaultField.BOMField.MATERIAL.getName())];
			tinyRow[11] = row[colIdx.get(DefaultField.BOMField.ENTRYID.getName())];

			srcDatas.getDatas().add(tinyRow);
		}

		return srcDatas.getDatas().size() - 1;
	}

	/**
	 * 压缩行中不含的列的延迟更新，key 为压缩行行号
	 */
	private HashMap<Integer, Map<String, Object>> tinyRowUpdates = new HashMap<>();

	private MRPRedisStore cache;

	public boolean isZipRow(int rowIdx) {
		Object[] row = srcDatas.getDatas().get(rowIdx);
		return isZipRow(row);
	}

	private boolean isZipRow(Object[] row) {
		return row.length < 50;
	}

	private int getZipRowColIdx(String colLabel) {
		int idx = -1;
		if(DefaultField.BOMField.ENTRYCONFIGUREDCODE.getName().equals(colLabel)){
			idx = 1;
		}else if(DefaultField.BOMField.CHILDNUMERATOR.getName().equals(colLabel)){
			idx = 2;
		}else if(DefaultField.BOMField.CHILDDENOMINATOR.getName().equals(colLabel)) {
			idx = 3;
		}else if(DefaultField.BOMField.CHILDQTY.getName().equals(colLabel)) {
			idx = 4;
		}else if(DefaultField.BOMField.CHILDMATERIAL.getName().equals(colLabel)) {
			idx = 5;
		}else if(DefaultField.BOMField.CHILDTYPE.getName().equals(colLabel)){
			idx = 6;
		}else if(DefaultField.BOMField.__SUPER_BOMID__.getName().equals(colLabel)){
			idx = 7;
		}else if(DefaultField.BOMField.BOMID.getName().equals(colLabel)){
			idx = 8;
		}else if(DefaultField.BOMField.CONFIGUREDCODE.getName().equals(colLabel)){
			idx = 9;
		}else if(DefaultField.BOMField.MATERIAL.getName().equals(colLabel)){
			idx = 10;
		}else if(DefaultField.BOMField.ENTRYID.getName().equals(colLabel)){
			idx = 11;
		}
		return idx;
	}
}
