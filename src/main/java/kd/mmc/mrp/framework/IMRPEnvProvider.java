/*
 * Extends CalEnv into the full MRP run environment: run and plan identity, run options and
 * strategies, field mappings, the requirement, supply, BOM, balance and extension tables, and
 * hooks to create, restore, save, copy and tear them down. Event dispatch goes through runTask,
 * wait4Response and the MQ manager, and step setup goes through createCallableConfigurator. Many
 * defaults return a new empty collection or array, zero, or null. The two resolver getters take
 * their plugins from the ResDataModelCollection service found through getService.
 */
package kd.mmc.mrp.framework;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.step.IMRPCallableConfigurator;
import kd.mmc.mrp.integrate.entity.ResDataModelCollection;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelCalcMode;
import kd.mmc.mrp.model.struct.MRPCooperateParamStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.ExtendDataTable;
import kd.mmc.mrp.model.table.MergeDataTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.FlexFieldDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.vo.MergeCycleVo;

public abstract interface IMRPEnvProvider extends CalEnv{
	public abstract String getRunLogNumber();
	
	public default DynamicObject getRunLog(){
	  // Returns a new, empty DynamicObject on every call unless overridden, so values set on it
	  // are not kept.
	  return new DynamicObject();
	}

	public abstract boolean isDebugMode();

	public abstract String getPlanOrgId();
	
	public abstract Long getCompOrgId();
	
	public abstract String getPlanId();
	
	
	public abstract boolean isAllowPast();

	public abstract int initRuntimeEnv();

	public abstract int initWorkCalendars();

	public abstract void testEnvStatus();
	
	public abstract HashMap<String, BillSplitStrategy> strategys();

	public abstract PriorityLevelApplyType getPriorityLevelApplyType();
	
	public abstract PriorityLevelCalcMode getPriorityLevelCalcMode();
	
	public abstract Object getTolerOfForward();

	public abstract Object getTolerOfDelay();
	
	public abstract  int getPlanOutLook();
	
	public abstract  Object advanceAdjustPeriod() ;
	
	public abstract  Object delayAdjustPeriod();

	public abstract int requireDelayPeriod();
	
	public abstract int supplyDelayPeriod();
	
	public abstract List<FieldMapping> b2r();
	
	/**
	 * The flag selects the mapping set used for a dependent requirement.
	 */
	public abstract List<FieldMapping> r2s(boolean isDepentReq);
	
	public abstract List<FieldMapping> r2s();
	
	public abstract List<FieldMapping> r2po();
	
	public abstract List<FieldMapping> b2po();
	
	public abstract List<FieldMapping> requireFields();
	
	public abstract List<FieldMapping> bomFields();
	
	public abstract RequirementDataTable requireDatas();
	
	public abstract SupplymentDataTable supplyDatas();
	
	public abstract BOMStructDataTable bomDatas();
	
	public abstract  DataBalanceTable calcBalanceDetails();

	public abstract ExtendDataTable orgRelationDatas();

	public abstract ExtendDataTable materialExtDatas();
	
	public abstract boolean isCalcNetDemand();
	
	public abstract boolean isScrapRation();
	
	public abstract boolean isYield();
	
	public abstract boolean isReplace();
	
	public abstract boolean isRelaceFirst();
	
	public abstract boolean isGenReservation();
		
	public abstract void runTask(MRPEvent event);
	
	public abstract void wait4Response();
	
	public abstract IMRPEventManager getMQManager();
	
	public abstract IMRPDataSaveResolver createMappingSaver();
	
	public abstract IMRPDataFetcher createDataFetcher();
	
	public abstract void clearUnRelatedReservations();
	
	public abstract BOMStructDataTable createBOMDatas(IMRPExecuteLogRecorder logRecorder);
	
	public abstract int createRequireDatas(IMRPExecuteLogRecorder logRecorder);
	
	public abstract int createSupplyDatas(IMRPExecuteLogRecorder logRecorder);
	
	public abstract void restoreTableDatas(String evtId, String id, String groupKey, List<Object[]> datas, boolean isRequire);
	
	public abstract ExtendDataTable createOrgRelationDatas();
	
	public abstract ExtendDataTable createMaterialExtDatas();
	
	public abstract void restore(String mrpContextId);
	
	public abstract void restoreBOM();
	
	public abstract HashMap<String, SupplyStruct> getPriorityRelations();
	
	public abstract IMRPCallableConfigurator createCallableConfigurator();
	
	public abstract void loadRequireMaterialExtProps();
	
	public abstract void loadSupplyMaterialExtProps();
	
	public abstract void loadBOMMaterialExtProps();
	
	public abstract void loadRequireMaterialExtProps(RequireRowData row);
	
	public abstract void loadSupplyMaterialExtProps(RowData row);
	
	/**
	 * Does nothing unless overridden.
	 */
	public default void preLoadSysConfiguration(){}
	
	public abstract int saveCalcDetails();
	
	/**
	 * Saves nothing and reports 0 unless overridden, while saveCalcDetails has no default and must
	 * be implemented.
	 */
	public default int saveInvCalcDetails(){
	  return 0;
	}

	public abstract String getRunMode();

	public abstract String getRunModeName();

	public abstract String getRunLogPlanOrgId();

	public abstract void clearRuntimeEnv();

	public abstract void requirementMerge();

	public abstract Date getPlanDate();

	public abstract Long getPlanTs();

	public abstract String getRunLogPlanOrgName();
	
	/**
	 * Returns the indexes in rows ordered by supply priority for the organization and manufacturing strategy.
	 */
	public abstract  List<Integer> sortByPriority(SupplymentDataTable sup,String orgId,List<Integer> rows, String strategyId);

	public abstract List<Integer> sortByPriority(SupplymentDataTable sup, String orgId, List<Integer> rows, String strategyId, boolean checkCenterWarehouse);
	
	/**
	 * Methods declared without the abstract keyword in this interface are still abstract, so every
	 * implementation must provide them.
	 */
	public int createMaterialTableDatas();
	
	public boolean isMRP();
	public boolean isMPS();
	public boolean isReorderPoint();
	
	public abstract boolean isStandardPart();
	public abstract boolean isSpecialPart();
	public abstract boolean isChoosablePart();
	public abstract boolean isUnrecongnisePart();
	
	public abstract String[] getMaterialDataById(String materialId);
	
	public abstract String[] getOrgById(String orgId);
	
	@Deprecated
	public abstract String getMaterialAttr(String materialId,String orgId);
	
	public abstract MergeDataTable createMergeTable(String ruleId);

	public abstract String getAdjustEffectSet();
	
	public abstract HashMap<Integer, String> getUnit(Object unitId);

	public abstract HashSet<String> getRequirorgs();

	public abstract List<RowData[]> createCollaborateSupply(List<RequireRowData> rds);
	
	public int savePurForecast();
	
	public abstract int saveRuntimeData();

	public abstract String getRelatedSupplyBillType(int materialAttr);

	public abstract void tearDown();
	
	public abstract boolean isOnWayTransfer(String orgId);
	
	public abstract OORBillResolveStrategy getOORDataResolveStrategy();
	
	public abstract MRPCooperateParamStruct getMRPCooperateParamStruct(Long orgId, String materialAttr);
	
	public abstract void putCustomParams(String key, String value);
	
	public abstract String getCustomParams(String key);
	
	public abstract IMRPEnvProvider copy();
	
	public abstract int[] getSupplyPrioritys();
	
	/**
	 * Looks up a single priority by resource data id and returns a boxed Integer, unlike the
	 * no-argument form, which returns the whole int array.
	 */
	public abstract Integer getSupplyPrioritys(String resDataId);
	
	public abstract void setCurrentResolveMaterial(String materialId);
	
	public abstract String getCurrentResolveMaterial();
	
	public abstract void onMasterLost();
	
	/**
	 * This default returns a new empty set on every call, so anything added to it is not kept.
	 */
	public default Set<String> getEnableMaterialIds(){
		return new HashSet<>();
	}
	
	/**
	 * Returns null for every param unless overridden.
	 */
	public default Object getPlanDataByParam(String param) {
		return null;
	}
	
	/**
	 * Deprecated; the overload below also takes extendDimVals.
	 */
	@Deprecated
	public abstract Map<String, Object> getMaterialPlanInfo(String materialId,String orgId);
	
	public abstract Map<String, Object> getMaterialPlanInfo(String materialId, String orgId, Map<String, Object> extendDimVals);
	
	public abstract Long getDetailId();
	
	/**
	 * This default returns a new empty list on every call.
	 */
	public default List<Long> getAllPlanTags() {
		return new ArrayList(0);
	};
	
	/**
	 * This default returns a zero-length array, so reading index 0 throws
	 * ArrayIndexOutOfBoundsException unless an implementation overrides it.
	 */
	public default String[] getPlanTagInfo(String id) {
		return new String[0];
	}; 
	
	/**
	 * This default and the next two each return a new empty HashMap, so nothing put into them is
	 * kept between calls.
	 */
	public default Map<Long, List<MergeCycleVo>> getSpecialCycleCache(){
		return new HashMap<>(); 
	};
	
	public default Map<String, BigDecimal> getRichQtyMap(){
		return new HashMap<>();
	};
	
	public default Map<Long, List<DataBalanceTable.RSMapping>> getRsMappings(){
		return new HashMap<>();
	}
	
	/**
	 * Dereferences the ResDataModelCollection service and its require model directly, so both must
	 * be registered; with CalEnv's default getService, which returns null, this call throws
	 * NullPointerException.
	 */
	public default IMRPDataMatchPlugin getMatchResolver(){
		ResDataModelCollection models = (ResDataModelCollection)getService(ResDataModelCollection.class);
		return models.getRequire().getMatchResolver();
	}
	
	/**
	 * Returns the require model's resolver when the ResDataModelCollection service and its require
	 * model exist; otherwise it returns an inline resolver that accepts every row and gives a null
	 * filter string.
	 */
	public default IMRPDataSourceResolver getDataSourceResolver(){
		ResDataModelCollection models = (ResDataModelCollection)getService(ResDataModelCollection.class);
		if(models == null || models.getRequire() == null)
			return new IMRPDataSourceResolver() {
				
				@Override
				public boolean isValidRowData(String source, String dataBillType, Row row) {
					
					return true;
				}
				
				@Override
				public String getAlgoFilterStr(String source, String dataBillType) {
					return null;
				}
			};
		else
			return models.getRequire().getDataSourceResolver();
	}
	
	public default FlexFieldDataTable getFlexDataTable(){
	  // Builds a new FlexFieldDataTable bound to this environment on each call, passing false
	  // through as the flag.
	  return new FlexFieldDataTable(this, false);
	}
	
	public default int saveSimulateDatas(){
	  return 0;
	}
	
	public default Map<String, List<Map<String, Object>>> getReserveCacheData(){
	  return new HashMap<>(0);
	}
	
	public default Map<String, Set<String>> getRemovePlanOrders(){
	  return new HashMap<>(0);
	}
	
	/**
	 * By default putLocalParam discards its value and getLocalParams returns null, so a value only
	 * round-trips when an implementation overrides both.
	 */
	public default void putLocalParam(String key,Object val){
	}
	
	public default <T> T getLocalParams(String key){
	  return null;
	}
}
