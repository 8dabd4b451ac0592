package kd.mmc.mrp.integrate.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.integrate.InvTransRatio;
import kd.mmc.mrp.integrate.PriorityComparator;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.StockSetUpEnum;
import kd.mmc.mrp.model.enums.status.MRPPlanModelStatus;
import kd.mmc.mrp.model.struct.InvSupplyStruct;
import kd.mmc.mrp.model.struct.InvWareHouseStruct;
import kd.mmc.mrp.model.struct.MaterialStruct;
import kd.mmc.mrp.model.struct.PriorityStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.AbstractResModelDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.business.inventory.InvLevel;
import kd.mpscmm.msplan.business.inventory.InvLevelEntry;

public class ResDataModelCollection {
	private static Log logger = LogFactory.getLog(ResDataModelCollection.class);
	private static final ORM orm = ORM.create();
	
	private BomDataModel bom;           // BOM资源信息
	private RequireDataModel require;   // 需求信息
	private SupplyDataModel supply;     // 供应信息
	private CalEnv env;
	private Map<String, DynamicObject[]> dataQueryCache = new HashMap<>();
	private HashMap<String, InvTransRatio> materialWasteRatios = new HashMap<>(); // 三品仓库物料废品转换率
	private DynamicObject runLog;
	
	public ResDataModelCollection(CalEnv env, IResDataInfo resDataInfo, DynamicObject runLog) {
		this.env = env;
		env.addService(ResDataModelCollection.class, this);
		this.runLog = runLog;
	}
	
	public void init() {
		IResDataInfo resDataInfo = env.getService(PlanModel.class);
		this.require = new RequireDataModel(resDataInfo.getRequireResId(), resDataInfo.getR2STransId(), env);
		this.supply = new SupplyDataModel(resDataInfo.getSupplyResId(), resDataInfo.getR2STransId(), env);
		if (this.require.getR2b() != null) {
			this.bom = new BomDataModel(resDataInfo.getBomResId(), this.require.getR2b(), env);
		}
		else {
			this.bom = new BomDataModel(0L, null, env);
		}
		checkResData();
		initMaterialWaster();
	}

	private void checkResData() {
		DynamicObject supplymentModel = getSupply().getModel();
		if (supplymentModel == null) {
			throw new MRPBizException(Errors.getNoSupplyModel(),Tips.getNosupplymodel());
		}
		String runType = runLog.getString("runtype");
		if (!MRPPlanModelStatus.APPROVED.getValue().equals(supplymentModel.getString("status"))) {
			throw new MRPBizException(new ErrorCode("UNAPPROVED_SUPPLY_MODEL", String.format(ResManager.loadKDString("编码【%s】资源模型（供应）未审核","ResDataModelCollection_0","mmc-mrp-mservice",new Object[0]), supplymentModel.get("number"))), '【'+supplymentModel.getString("number")+'】'+Tips.getModelDisabled());
		}
		if(!"C".equals(runType)){ // C类型不校验输出转供应映射
			if(supplymentModel.get("outtosupply")==null){
				throw new MRPBizException(new ErrorCode("EMPTTY_OUTTOSUPPLY", String.format(ResManager.loadKDString("编码为【%s】的资源模型（供应）未设置输出转供应映射。","ResDataModelCollection_1","mmc-mrp-mservice",new Object[0]), supplymentModel.get("number"))), '【'+supplymentModel.getString("number")+'】'+Tips.getEmptyOuttosupply());
			}
		}
		String supplySrcBill = "";
		DynamicObject outToSupply = (DynamicObject) supplymentModel.get("outtosupply");
		if(outToSupply!=null&&outToSupply.get("srcbill.id")!=null){
			supplySrcBill = outToSupply.getString("srcbill.id");
		}
		DynamicObject requirementModel = getRequire().getModel();
		if (requirementModel == null) {
			throw new MRPBizException(Errors.getNoRequireModel(),Tips.getNorequiremodel());
		}
		if (!MRPPlanModelStatus.APPROVED.getValue().equals(requirementModel.getString("status"))) {
			throw new MRPBizException(new ErrorCode("UNAPPROVED_REQUIRE_MODEL", String.format(ResManager.loadKDString("编码【%s】资源模型（需求）未审核","ResDataModelCollection_2","mmc-mrp-mservice",new Object[0]), requirementModel.get("number"))), '【'+requirementModel.getString("number")+'】'+Tips.getModelDisabled());
		}
		String outPutType = "";
		if(requirementModel.get("outputtype.id")!=null){
			outPutType = requirementModel.getString("outputtype.id");
		}
		if(!"C".equals(runType)){	// C类型不校验源实体与输出结果类型
			if(!supplySrcBill.equals(outPutType)){
				throw new MRPBizException(new ErrorCode("EMPTTY_OUTTOSUPPLY", String.format(ResManager.loadKDString("编码为【%1$s】的资源模型（供应）对应的输出转供应映射的源实体与编码为【%2$s】的资源模型（需求）的输出结果类型不一致。","ResDataModelCollection_3","mmc-mrp-mservice",new Object[0]), supplymentModel.get("number"),requirementModel.get("number"))), String.format(ResManager.loadKDString("编码为【%1$s】的资源模型（供应）对应的输出转供应映射的源实体与编码为【%2$s】的资源模型（需求）的输出结果类型不一致。","ResDataModelCollection_3","mmc-mrp-mservice",new Object[0]), supplymentModel.get("number"),requirementModel.get("number")));
			}
		}
		if (!getBom().isFake()) {
			DynamicObject bomModel = getBom().getModel();
			if (bomModel == null) {
				throw new MRPBizException(Errors.getNoBomModel(),Tips.getNobommodel());
			}
			if (!MRPPlanModelStatus.APPROVED.getValue().equals(bomModel.getString("status"))) {
				throw new MRPBizException(new ErrorCode("UNAPPROVED_BOM_MODEL", String.format(ResManager.loadKDString("编码%s资源模型(BOM)未审核","ResDataModelCollection_4","mmc-mrp-mservice",new Object[0]), bomModel.get("number"))), '【'+bomModel.getString("number")+'】'+Tips.getModelDisabled());
			}
			List<FieldMapping> b2r = getRequire().getR2b();
			if(MRPUtil.isEmpty(b2r)) {
				throw new MRPBizException(Errors.getEmptyB2rRelation());
			}
		}
		List<FieldMapping> r2s = getRequire().getR2s();
		if(r2s == null || MRPUtil.isEmpty(r2s)) {
			throw new MRPBizException(Errors.getEmptyR2sRelation());
		}
	}

	public BomDataModel getBom() {
		return this.bom;
	}

	public RequireDataModel getRequire() {
		return this.require;
	}

	public SupplyDataModel getSupply() {
		return this.supply;
	}

	public Map<String, DynamicObject[]> getDataQueryCache() {
		return this.dataQueryCache;
	}
	
	public void restoreTableDatas(String evtId, String id, String groupKey, List<Object[]> datas, boolean isRequire) {
		if ("null".equals(id)) {
			AbstractResModelDataTable table = isRequire ? getRequire().getTable() : getSupply().getTable();
			String modelNumber = isRequire ? ResManager.loadKDString("相关需求","ResDataModelCollection_5","mmc-mrp-mservice",new Object[0]) : ResManager.loadKDString("新建计划建议（联副产品）","ResDataModelCollection_6","mmc-mrp-mservice",new Object[0]);
			table.getFieldsMap().clear();
			ArrayList<String> metas = new ArrayList<>(table.getColIdx().keySet());
			for (String key : table.getColIdx().keySet()) {
				ArrayList<String> labels = new ArrayList<>();
				labels.add(key);
				table.getFieldsMap().put(key, labels);
				metas.set(table.getColIdx().get(key), key);
			}
			StringBuilder message = new StringBuilder();
			StringBuilder fill = table.fill(metas, datas, null, null, modelNumber, modelNumber);
			message.append(fill);
			if (message.length() > 0) {
				message = new StringBuilder(modelNumber).append(":\r\n").append(message).append(ResManager.loadKDString("值为空。","ResDataModelCollection_7","mmc-mrp-mservice",new Object[0]));
				logger.warn(String.format("ctxid: %s, mrprunner-restoreTableDatas-error,message:%s", env.getMRPContextId(), message.toString()));
				if (isRequire)
					getRequire().writeMRPExceptionInfo(message.toString());
				else
					getSupply().writeMRPExceptionInfo(message.toString());
			}
		}
		else {
			if (isRequire)
				getRequire().restoreTableDatas(evtId, id, groupKey, datas);
			else
				getSupply().restoreTableDatas(evtId, id, groupKey, datas);
		}
	}

	/**
	 * 根据供应优先级排序输入的行号
	 */
	public List<Integer> sortByPriority(SupplymentDataTable table, String orgId, List<Integer> rows, String strategyId) {
		return sortByPriority(table, orgId, rows, strategyId, false);
	}

	/**
	 * 根据供应优先级排序输入的行号
	 */
	public List<Integer> sortByPriority(SupplymentDataTable supplyTbl, String orgId, List<Integer> rows, String strategyId, boolean checkCenterWarehouse) {
		return sortByPriority(env, supplyTbl, orgId, rows, strategyId, checkCenterWarehouse, materialWasteRatios);
	}

	/**
	 * 根据供应优先级排序输入的行号
	 */
	public static List<Integer> sortByPriority(CalEnv env, SupplymentDataTable supplyTbl, String orgId, List<Integer> rows, String strategyId, boolean checkCenterWarehouse, HashMap<String, InvTransRatio> materialWasteRatios) {
		PlanModel planModel = env.getService(PlanModel.class);
		CacheDatas cacheDatas = env.getService(CacheDatas.class);
		SupplyStruct struct = planModel.getPriorityRelations().get(orgId);
		if (struct == null) {
			return new ArrayList<>();
		}
		boolean isCurrentStock = true;
		try(TraceSpan ts = Tracer.create("ResDataModelCollection.sortByPriority-loadManuStrategy", "sortByPriority-tmp_safe_inv")) {
			if (!DynamicObjDataUtil.isNullStringOr0Long(strategyId)) {
				DynamicObject strategy = cacheDatas.reloadDataById("bd_manustrategy", strategyId, "id,currentstock");
				if (strategy == null || strategy.getLong("id") <= 0) {
					strategy = cacheDatas.reloadDataById("mpdm_manustrategy", strategyId, "id,currentstock");
				}
				isCurrentStock = strategy == null || strategy.getBoolean("currentstock");
			}
		}
		Map<String, List<PriorityStruct>> priorityMap = new HashMap<>(rows.size());
		try(TraceSpan ts = Tracer.create("ResDataModelCollection.sortByPriority-group", "sortByPriority-group")) {
			for (Integer next : rows) {
				Object[] values = supplyTbl.getSrcDatas().getDatas().get(next);
				Object moduleId = values[supplyTbl.getColIdx().get(DefaultField.CommonField.__MODEL_ID__.name())];
				if (moduleId == null) {
					moduleId = 0L;
				}
				List<PriorityStruct> prioritys = priorityMap.get(String.valueOf(moduleId));
				if (prioritys == null) {
					prioritys = new ArrayList<>();
				}
				priorityMap.put(String.valueOf(moduleId), prioritys);

				Object isInv = values[supplyTbl.getColIdx().get(DefaultField.SupplyField.ISSTORAGEDATA.getName())];
				if (MRPUtil.convert(isInv, Boolean.FALSE)) {
					//库存
					if (!isCurrentStock) {
						continue;
					}
					DynamicObject invacc = cacheDatas.reloadDataById("im_inv_realbalance", values[supplyTbl.getColIdx().get(DefaultField.SupplyField.BILLID.getName())]);
					if (invacc == null || invacc.getLong("id") <= 0) {
						PriorityStruct invAccStruct = new PriorityStruct(false, next, BigDecimal.ZERO);
						prioritys.add(invAccStruct);
						continue;
					}
					isStorageSupplyMatch(supplyTbl, struct, invacc, values, checkCenterWarehouse, planModel, next, prioritys, materialWasteRatios);
				}
				else {
					//非库存数据
					PriorityStruct invAccStruct = new PriorityStruct(false, next, BigDecimal.ZERO);
					prioritys.add(invAccStruct);
				}
			}
		}
		List<Integer> newRows = new ArrayList<>();
		try(TraceSpan ts = Tracer.create("ResDataModelCollection.sortByPriority-tmp_safe_inv", "sortByPriority-tmp_safe_inv")) {
			if (priorityMap.containsKey("tmp_safe_inv")) {
				newRows.addAll(getSortList(supplyTbl, priorityMap.remove("tmp_safe_inv"), null, false));
			}
		}
		try(TraceSpan ts = Tracer.create("ResDataModelCollection.sortByPriority-byDataSource", "sortByPriority-byDataSource")) {
			DynamicObjectCollection resPrioritys = planModel.getResPrioritys();
			if (!resPrioritys.isEmpty()) {
				for (int i = 0; i < resPrioritys.size(); i++) {
					DynamicObject res = (DynamicObject)resPrioritys.get(i);
					String resDataId = res.getDynamicObject("resourceregisters").getString("id");
					int priority = res.getInt("supplypriority");
					List<PriorityStruct> prioritys = priorityMap.get(resDataId);
					if (prioritys != null) {
						newRows.addAll(getSortList(supplyTbl, prioritys, priority, true));
					}
				}
			}
		}
		try(TraceSpan ts = Tracer.create("ResDataModelCollection.sortByPriority-default", "sortByPriority-default")) {
			List<PriorityStruct> prioritys = priorityMap.get("0");
			if (prioritys != null) {
				newRows.addAll(getSortList(supplyTbl, prioritys, 0, true));
			}
		}
		return newRows;
	}

	/**
	 * 判断现存量数据是否适用相应的供应结构
	 */
	public boolean isStorageSupplyMatch(SupplymentDataTable supplyTbl, SupplyStruct struct, DynamicObject invacc, Object[] values,
			boolean checkCenterWarehouse, PlanModel planModel, int supplyRowIdx, List<PriorityStruct> prioritys) {
		return isStorageSupplyMatch(supplyTbl, struct, invacc, values, checkCenterWarehouse, planModel, supplyRowIdx, prioritys, materialWasteRatios);
	}

	/**
	 * 判断现存量数据是否适用相应的供应结构
	 */
	public static boolean isStorageSupplyMatch(SupplymentDataTable supplyTbl, SupplyStruct struct, DynamicObject invacc, Object[] values,
			boolean checkCenterWarehouse, PlanModel planModel, int supplyRowIdx, List<PriorityStruct> prioritys, HashMap<String, InvTransRatio> materialWasteRatios) {
		if (struct == null) {
			return false;
		}
		checkCenterWarehouse = checkCenterWarehouse && planModel.isCenterWarehouse();
		int next = supplyRowIdx;
		if (!checkStockTypeAndStatus(supplyTbl, struct, invacc, values)) {
			return false;
		}
		Object stockOrg = values[supplyTbl.getColIdx().get(DefaultField.SupplyField.STOCKORG.getName())];
		Object supplyId = stockOrg == null ? values[supplyTbl.getColIdx().get(DefaultField.SupplyField.SUPPLYORGUNIT.getName())] : stockOrg;
		DynamicObject wareHouse = invacc.getDynamicObject("warehouse");
		String wareHouseId = wareHouse == null ? "" : wareHouse.getString("id");
		DynamicObject location = invacc.getDynamicObject("location");
		String locationId = location == null ? "" : location.getString("id");
		DynamicObject storageOrg = invacc.getDynamicObject("org");
		if (values[supplyTbl.getColIdx().get(DefaultField.SupplyField.SUPPLYORGNAME.getName())] == null && storageOrg != null) {
			values[supplyTbl.getColIdx().get(DefaultField.SupplyField.SUPPLYORGNAME.getName())] = storageOrg.get("name");
		}
		if (values[supplyTbl.getColIdx().get(DefaultField.SupplyField.WAREHOUSE.getName())] == null && wareHouse != null) {
			values[supplyTbl.getColIdx().get(DefaultField.SupplyField.WAREHOUSE.getName())] = wareHouse.get("id");
		}
		if (values[supplyTbl.getColIdx().get(DefaultField.SupplyField.WAREHOUSENAME.getName())] == null && wareHouse != null) {
			values[supplyTbl.getColIdx().get(DefaultField.SupplyField.WAREHOUSENAME.getName())] = wareHouse.get("name");
		}
		if (values[supplyTbl.getColIdx().get(DefaultField.SupplyField.STOCKLOT.getName())] == null && location != null) {
			values[supplyTbl.getColIdx().get(DefaultField.SupplyField.STOCKLOT.getName())] = location.get("id");
		}
		if (values[supplyTbl.getColIdx().get(DefaultField.SupplyField.LOCATIONNAME.getName())] == null && location != null) {
			values[supplyTbl.getColIdx().get(DefaultField.SupplyField.LOCATIONNAME.getName())] = location.get("name");
		}
		// 预占数量
		BigDecimal reserveQty = BigDecimal.ZERO;
		InvSupplyStruct inv = struct.getInvSupplys().get(String.valueOf(supplyId));
		if (inv == null) {
			return false;
		}
		Object materialId = values[supplyTbl.getColIdx().get(DefaultField.SupplyField.MATERIAL.getName())];
		MaterialStruct materialStruct = inv.getMaterials().get(String.valueOf(materialId));
		boolean flag = isMaterialSetInv(supplyTbl, values, reserveQty, materialStruct, wareHouseId, locationId, next, prioritys);
		if (!flag) {
			if (StockSetUpEnum.ALL_WAREHOUSE.getValue().equalsIgnoreCase(struct.getStockSetUp())) {
				setSupplyQty(supplyTbl, values, reserveQty, inv.getRatio(), next, inv.getPriority(), prioritys);
			}
			else if (StockSetUpEnum.IS_MRP_WAREHOUSE.getValue().equalsIgnoreCase(struct.getStockSetUp())) {
				List<InvWareHouseStruct> invWareHouses = new ArrayList<>(inv.getInvWareHouses());
				if (checkCenterWarehouse) {
					String key = String.format("%s\u0001%s", inv.getCenterWarehouseId(), inv.getCenterLocationId() == null ? "" : inv.getCenterLocationId());
					List<InvWareHouseStruct> centerWhs = planModel.getCenterWarehouse().getOrDefault(key, Collections.emptyList());
					invWareHouses.addAll(centerWhs);
				}
				Set<String> checked = new HashSet<>();
				for (InvWareHouseStruct wareHouseStruct : invWareHouses) {
					String mWareHouseId = wareHouseStruct.getWarehouseId() == null ? "" : wareHouseStruct.getWarehouseId();
					String mLocationId = wareHouseStruct.getLocationId() == null ? "" : wareHouseStruct.getLocationId();
					String key = mWareHouseId + mLocationId;
					if (checked.contains(key)) {
						continue;
					}
					checked.add(key);
					if (!wareHouseId.equalsIgnoreCase(mWareHouseId)) {
						continue;
					}
					if("".equals(mLocationId) || locationId.equalsIgnoreCase(mLocationId)) {
						// 可用库存量=库存量-预占数量
						BigDecimal useQty = MRPUtil.convert(values[supplyTbl.getColIdx().get(DefaultField.SupplyField.QTY.getName())], BigDecimal.ZERO).subtract(reserveQty);
						BigDecimal qty = calcSupplyRatio(useQty, inv.getRatio(), values, supplyTbl);
						Object changed = values[supplyTbl.getColIdx().get(DefaultField.SupplyField.__WASTE_CHANGED__.getName())];
						if (wareHouseStruct.isWasteWH() && changed == null) {
							if (materialWasteRatios.containsKey(String.valueOf(materialId))) {
								InvTransRatio itr = materialWasteRatios.get(String.valueOf(materialId));
								qty = MRPUtil.multiply(itr.getRatio(), qty);
								values[supplyTbl.getColIdx().get(DefaultField.SupplyField.__WASTE_STORAGE_RATIO__.getName())] = itr.getRatio();
								values[supplyTbl.getColIdx().get(DefaultField.SupplyField.__WASTE_STORAGE_DEAL_TIME__.getName())] = itr.getDealTime();
								logger.warn(String.format("mrprunner-have-materialWasteRatios mid: %s, wareHouseid: %s, locationid: %s, iswaste: %s", 
										materialId, wareHouseStruct.getWarehouseId(), wareHouseStruct.getLocationId(), wareHouseStruct.isWasteWH()));
							} else {
								values[supplyTbl.getColIdx().get(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName())] = "93"; // 三品仓库物料错误
								values[supplyTbl.getColIdx().get(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName())] = ResManager.loadKDString("未设置转换率的三品仓库物料。","ResDataModelCollection_8","mmc-mrp-mservice",new Object[0]);
							}
							values[supplyTbl.getColIdx().get(DefaultField.SupplyField.__WASTE_CHANGED__.getName())] = 1;
						}
						values[supplyTbl.getColIdx().get(DefaultField.SupplyField.QTY.getName())] = qty;
						values[supplyTbl.getColIdx().get(DefaultField.SupplyField.USABLESTOQTY.getName())] = useQty;
						values[supplyTbl.getColIdx().get(DefaultField.SupplyField.__SUPPLY_PRIORITY__.getName())] = wareHouseStruct.getPriority().intValue();
						PriorityStruct invAccStruct = new PriorityStruct(true, next, wareHouseStruct.getPriority());
						prioritys.add(invAccStruct);
						return !prioritys.isEmpty();
					}
				}
				return !prioritys.isEmpty();
			}
			else if (StockSetUpEnum.IS_NOT_MRP_WAREHOUSE.getValue().equalsIgnoreCase(struct.getStockSetUp())) {
				isNotMrpSetInv(supplyTbl, values, reserveQty, inv, wareHouseId, locationId, next, prioritys);
			}
		}
		return !prioritys.isEmpty();
	}

	/**
	 * 判断现存量数据的库存类型、状态是否在供应结构中维护
	 */
	public static boolean checkStockTypeAndStatus(SupplymentDataTable supplyTbl, SupplyStruct struct, DynamicObject invacc, Object[] values) {
		Set<String> stockType = struct.getStockTypes();
		Set<String> stockStatus = struct.getStockStatus();
		String typeId = invacc.getDynamicObject("invtype") == null ? "" : invacc.getDynamicObject("invtype").getString("id");
		String statusId = invacc.getDynamicObject("invstatus") == null ? "" : invacc.getDynamicObject("invstatus").getString("id");
		boolean isTypeEnabled = stockType.contains(typeId);
		boolean isStatusEnabled = stockStatus.contains(statusId);
		if (isTypeEnabled && isStatusEnabled) {
			return true;
		}
		return false;
	}

	/**
	 * 判断仓库是否有供应数据
	 */
	public boolean isWarehouseDataHavScope(SupplyStruct struct, Long wareHouseId, String materialId, boolean checkCenterWarehouse) {
		if (struct == null) {
			return false;
		}
		CacheDatas cacheDatas = env.getService(CacheDatas.class);
		PlanModel planModel = env.getService(PlanModel.class);
		checkCenterWarehouse = checkCenterWarehouse && planModel.isCenterWarehouse();
		Set<String> checked = new HashSet<>();
		Set<Long> orgs = cacheDatas.getOrgByWarehouse(wareHouseId);
		for (Long org : orgs) {
			InvSupplyStruct inv = struct.getInvSupplys().get(org.toString());
			if (isWarehouseDataHavScope(struct, inv, wareHouseId, materialId, checkCenterWarehouse, checked)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断仓库库存组织是否有供应数据
	 */
	public boolean isWarehouseDataHavScope(SupplyStruct struct, InvSupplyStruct inv, Long wareHouseId, String materialId, boolean checkCenterWarehouse, Set<String> checked) {
		PlanModel planModel = env.getService(PlanModel.class);
		if (inv == null) {
			return false;
		}
		MaterialStruct materialStruct = inv.getMaterials().get(materialId);
		if (materialStruct != null) {
			String mWareHouseId = materialStruct.getWarehouseId();
			if (mWareHouseId != null && mWareHouseId.equalsIgnoreCase(wareHouseId.toString())) {
				return true;
			}
		}
		if (StockSetUpEnum.ALL_WAREHOUSE.getValue().equalsIgnoreCase(struct.getStockSetUp())) {
			return true;
		}
		if (StockSetUpEnum.IS_MRP_WAREHOUSE.getValue().equalsIgnoreCase(struct.getStockSetUp())) {
			List<InvWareHouseStruct> invWareHouses = new ArrayList<>(inv.getInvWareHouses());
			if (checkCenterWarehouse) {
				String key = String.format("%s\u0001%s", inv.getCenterWarehouseId(), inv.getCenterLocationId() == null ? "" : inv.getCenterLocationId());
				List<InvWareHouseStruct> centerWhs = planModel.getCenterWarehouse().getOrDefault(key, Collections.emptyList());
				invWareHouses.addAll(centerWhs);
			}
			for (InvWareHouseStruct wareHouseStruct : invWareHouses) {
				String mWareHouseId = wareHouseStruct.getWarehouseId() == null ? "" : wareHouseStruct.getWarehouseId();
				if (checked.contains(mWareHouseId)) {
					continue;
				}
				checked.add(mWareHouseId);
				if (mWareHouseId.equalsIgnoreCase(wareHouseId.toString())) {
					return true;
				}
			}
		}
		else if (StockSetUpEnum.IS_NOT_MRP_WAREHOUSE.getValue().equalsIgnoreCase(struct.getStockSetUp())) {
			boolean flag = true;
			List<InvWareHouseStruct> invWareHouses = inv.getInvWareHouses();
			for (InvWareHouseStruct wareHouseStruct : invWareHouses) {
				String mWareHouseId = wareHouseStruct.getWarehouseId() == null ? "" : wareHouseStruct.getWarehouseId();
				if (mWareHouseId.equalsIgnoreCase(wareHouseId.toString())) {
					flag = false;
					break;
				}
			}
			return flag;
		}
		return false;
	}

	/**
	 * 设置不参与计划仓并得到可用库存量
	 */
	private static void isNotMrpSetInv(SupplymentDataTable supplyTbl, Object[] values, BigDecimal reserveQty, 
			InvSupplyStruct inv, String wareHouseId, String locationId, Integer next, List<PriorityStruct> prioritys) {
		boolean isMrp = true;
		List<InvWareHouseStruct> invWareHouses = inv.getInvWareHouses();
		for (InvWareHouseStruct wareHouseStruct : invWareHouses) {
			String mWareHouseId = wareHouseStruct.getWarehouseId() == null ? "" : wareHouseStruct.getWarehouseId();
			String mLocationId = wareHouseStruct.getLocationId() == null ? "" : wareHouseStruct.getLocationId();
			if (wareHouseId.equalsIgnoreCase(mWareHouseId) && locationId.equalsIgnoreCase(mLocationId)) {
				isMrp = false;
				break;
			}
		}
		if (isMrp) {
			setSupplyQty(supplyTbl, values, reserveQty, inv.getRatio(), next, inv.getPriority(), prioritys);
		}
	}

	/**
	 * 指定物料设置可用库存量
	 */
	private static boolean isMaterialSetInv(SupplymentDataTable supplyTbl, Object[] values, BigDecimal reserveQty, 
			MaterialStruct materialStruct, String wareHouseId, String locationId, Integer next, List<PriorityStruct> prioritys) {
		boolean flag = false;
		if (materialStruct != null) {
			String mWareHouseId = materialStruct.getWarehouseId();
			String mLocationId = materialStruct.getLocationId() == null ? "" : materialStruct.getLocationId();
			if (mWareHouseId != null && mWareHouseId.equalsIgnoreCase(wareHouseId)
					&& mLocationId.equalsIgnoreCase(locationId)) {
				setSupplyQty(supplyTbl, values, reserveQty, materialStruct.getRatio(), next, materialStruct.getPriority(), prioritys);
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * 设置可用库存量和供应量
	 */
	private static void setSupplyQty(SupplymentDataTable supplyTbl, Object[] values, BigDecimal reserveQty, BigDecimal ratio, Integer next, BigDecimal priority, List<PriorityStruct> prioritys) {
		// 可用库存量=库存量-预占数量
		BigDecimal useQty = MRPUtil.convert(values[supplyTbl.getColIdx().get(DefaultField.SupplyField.QTY.getName())], BigDecimal.ZERO).subtract(reserveQty);
		BigDecimal qty = calcSupplyRatio(useQty, ratio, values, supplyTbl);
		values[supplyTbl.getColIdx().get(DefaultField.SupplyField.QTY.getName())] = qty;
		values[supplyTbl.getColIdx().get(DefaultField.SupplyField.USABLESTOQTY.getName())] = useQty;
		PriorityStruct invAccStruct = new PriorityStruct(true, next, priority);
		prioritys.add(invAccStruct);
	}

	private static BigDecimal calcSupplyRatio(BigDecimal useQty, BigDecimal ratio, Object[] values, SupplymentDataTable supplyTbl) {
		Object changed = values[supplyTbl.getColIdx().get(DefaultField.SupplyField.__INV_CHANGED__.getName())];
		BigDecimal qty = useQty;
		if (changed == null) {
			qty = MRPUtil.multiply(ratio, useQty);
			values[supplyTbl.getColIdx().get(DefaultField.SupplyField.__INV_CHANGED__.getName())] = 1;
		}
		return qty;
	}

	private static List<Integer> getSortList(SupplymentDataTable table, List<PriorityStruct> prioritys, Integer supplypriority, boolean isUsePriority) {
		if (prioritys == null || prioritys.isEmpty()) {
			return new ArrayList<>();
		}
		List<Integer> newRows = new ArrayList<>(prioritys.size());
		boolean isInvData = prioritys.get(0).getInvData();
		if (isInvData) {
			prioritys.sort(new PriorityComparator());
		}
		for (PriorityStruct struct : prioritys) {
			newRows.add(struct.getRow());
			if (isUsePriority) {
				table.updateValue(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName(), struct.getRow(), supplypriority);
			}
			else {
				table.updateValue(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName(), struct.getRow(), struct.getPriority() == null ? -1 : struct.getPriority().intValue());
			}
		}
		return newRows;
	}
	

	private void initMaterialWaster() {
		PlanModel planModel = env.getService(PlanModel.class);
		CacheDatas cacheDatas = env.getService(CacheDatas.class);
		HashMap<String, InvTransRatio> tmp = new HashMap<>();
		QFilter filter = null;
		QFilter[] wasteRatioFilters = {new QFilter("org", "=", Long.valueOf(planModel.getPlanOrgId()))};
		String etStr = "mrp_wasteratio";
		String selectFields = "id, materialstandard, materialtype, wastertime, ratio";
		DataSet cds = cacheDatas.loadCacheDatas(etStr, selectFields, wasteRatioFilters);
		if (cds == null) {
			cds = orm.queryDataSet(getClass().getName(), etStr, selectFields, wasteRatioFilters, null);
		}
		try {
			for (Row ratio : cds) {
				Long ms = ratio.getLong("materialstandard");
				Long mt = ratio.getLong("materialtype");
				if (mt != null && mt > 0) {
					if (filter == null) {
						filter = new QFilter("standard", "=", ms);
						filter.and(new QFilter("group", "=", mt));
					}
					else {
						QFilter sub = new QFilter("standard", "=", ms);
						sub.and(new QFilter("group", "=", mt));
						filter.or(sub);
					}
					BigDecimal t = ratio.getBigDecimal("wastertime");
					BigDecimal r = ratio.getBigDecimal("ratio");
					InvTransRatio itr = new InvTransRatio();
					itr.setDealTime(t);
					itr.setRatio(r);
					String key = String.format("%s\u0001%s", ms, mt);
					tmp.put(key, itr);
					logger.warn(String.format("mrprunner-query-materialWasteRatios key: %s", key));
				}
			}
		} finally {
			if (cds != null) {
				cds.close();
			}
		}
		if (filter != null) {
			etStr = "bd_materialgroupdetail";
			selectFields = "id,standard,group,material";
			QFilter[] filters = { filter };
			try {
				cds = cacheDatas.loadCacheDatas(etStr, selectFields, filters);
				if (cds == null) {
					cds = ORM.create().queryDataSet(getClass().getName(), etStr, selectFields, filters);
				}
				while (cds.hasNext()) {
					Row row = cds.next();
					String key = row.getString("standard") + '\u0001' + row.getString("group");
					materialWasteRatios.put(row.getString("material"), tmp.get(key));
				}
			} finally {
				if (cds != null) {
					cds.close();
				}
			}
		}
	}

	/**
	 * 核对共享模式下物料其他组织的相关值
	 */
	public Map<String, Object> loadShareMaterialPlanInfo(String materialId, String orgId, MRPRedisStore dstore) {
		return require.loadShareMaterialPlanInfo(materialId, orgId, dstore);
	}

	public String getMaterialPlanKeys(String material, String org) {
		return getMaterialPlanKeys(material, org, (InvLevelEntry) null);
	}
	
	public String getMaterialPlanKeys(String material, String org, RowData rowData, int type) {
		InventoryModel invModel = env.getService(InventoryModel.class);
		InvLevel invLevel = invModel.getInvLevel();
		InvLevelEntry entry = invLevel == null ? null : invLevel.getEntry(org, material, new HashMap<>(InvPlanUtil.getExtendValMap(env, rowData, type)));
		return getMaterialPlanKeys(material, org, entry);
	}

	public String getMaterialPlanKeys(String material, String org, Map<String, Object> entityValMap) {
		InventoryModel invModel = env.getService(InventoryModel.class);
		InvLevel invLevel = invModel.getInvLevel();
		InvLevelEntry entry = invLevel == null ? null : invLevel.getEntry(org, material, entityValMap);
		return getMaterialPlanKeys(material, org, entry);
	}
	
	public String getMaterialPlanKeys(String material, String org, InvLevelEntry entry) {
		InventoryModel invModel = env.getService(InventoryModel.class);
		List<String> extendDimensions = invModel.getExtendDimensions();
		StringBuilder sb = new StringBuilder();
		sb.append(material).append('\u0001').append(org);
		for (String type : extendDimensions) {
			sb.append('\u0001');
			if (entry != null && entry.isExistDimension(type)) {
				sb.append(entry.getDimensionValue(type));
			}
			else {
				sb.append("null");
			}
		}
		return sb.toString();
	}
}
