/*
 * Base implementation of IPLSEnvProvider in which each query returns null, false, 0 or an empty
 * array and each void hook does nothing. Subclasses override only the members they need. Every
 * reference-typed result other than the three array methods is null, so code that uses a result
 * from an environment that does not override it must check for null before dereferencing it.
 */
package kd.mmc.mrp.integrate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.IPLSEnvProvider;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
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
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.wrapper.FieldMapping;

/**
 * Abstract only to block direct instantiation; it declares no abstract methods of its own, so a
 * concrete subclass may override any subset.
 */
public abstract class AbstractMRPEnv implements IPLSEnvProvider {

  @Override
  public boolean isDebugMode() {
    return false;
  }

  @Override
  public Long getCompOrgId() {
    // Null rather than an id, so unboxing this Long without a check throws NullPointerException.
    return null;
  }

  @Override
  public void restore(String ctxId) {}

  @Override
  public boolean isAllowPast() {
    return false;
  }

  /**
   * Null, not an empty map, so iterating the strategies without a null check throws
   * NullPointerException.
   */
  @Override
  public HashMap<String, BillSplitStrategy> strategys() {
    return null;
  }

  @Override
  public PriorityLevelApplyType getPriorityLevelApplyType() {
    return null;
  }

  @Override
  public PriorityLevelCalcMode getPriorityLevelCalcMode() {
    return null;
  }

  @Override
  public Object getTolerOfForward() {
    return null;
  }

  @Override
  public Object getTolerOfDelay() {
    return null;
  }

  @Override
  public int getPlanOutLook() {
    // A zero outlook makes any horizon derived from it empty.
    return 0;
  }

  @Override
  public Object advanceAdjustPeriod() {
    return null;
  }

  @Override
  public Object delayAdjustPeriod() {
    return null;
  }

  @Override
  public int requireDelayPeriod() {
    return 0;
  }

  @Override
  public int supplyDelayPeriod() {
    return 0;
  }

  @Override
  public List<FieldMapping> b2r() {
    // Each field-mapping getter returns null rather than an empty list; an override should return
    // a list even when it has no mappings if callers iterate it directly.
    return null;
  }

  @Override
  public List<FieldMapping> r2s(boolean isDepentReq) {
    return null;
  }

  @Override
  public List<FieldMapping> r2s() {
    return null;
  }

  @Override
  public List<FieldMapping> r2po() {
    return null;
  }

  @Override
  public List<FieldMapping> b2po() {
    return null;
  }

  @Override
  public List<FieldMapping> requireFields() {
    return null;
  }

  @Override
  public List<FieldMapping> bomFields() {
    return null;
  }

  @Override
  public RequirementDataTable requireDatas() {
    // The requirement, supply and BOM tables are all null here, so these defaults provide no data.
    return null;
  }

  @Override
  public SupplymentDataTable supplyDatas() {
    return null;
  }

  @Override
  public BOMStructDataTable bomDatas() {
    return null;
  }

  @Override
  public DataBalanceTable calcBalanceDetails() {
    return null;
  }

  @Override
  public MRPWorkCalendarManager dateManager() {
    return null;
  }

  @Override
  public ExtendDataTable orgRelationDatas() {
    return null;
  }

  @Override
  public ExtendDataTable materialExtDatas() {
    return null;
  }

  @Override
  public boolean isCalcNetDemand() {
    // All calculation switches default to off: net demand, scrap ratio, yield, replacement and
    // reservation generation.
    return false;
  }

  @Override
  public boolean isScrapRation() {
    return false;
  }

  @Override
  public boolean isYield() {
    return false;
  }

  @Override
  public boolean isReplace() {
    return false;
  }

  @Override
  public boolean isRelaceFirst() {
    return false;
  }

  @Override
  public boolean isGenReservation() {
    return false;
  }

  @Override
  public void clearUnRelatedReservations() {

  }

  @Override
  public BOMStructDataTable createBOMDatas(IMRPExecuteLogRecorder lr) {
    // The create methods either return null or a count of 0, meaning nothing was built.
    return null;
  }

  @Override
  public int createRequireDatas(IMRPExecuteLogRecorder lr) {
    return 0;
  }

  @Override
  public int createSupplyDatas(IMRPExecuteLogRecorder lr) {
    return 0;
  }

  @Override
  public void restoreTableDatas(String evtId, String id, String groupKey, List<Object[]> datas,
      boolean isRequire) {}

  @Override
  public ExtendDataTable createOrgRelationDatas() {
    return null;
  }

  @Override
  public ExtendDataTable createMaterialExtDatas() {
    return null;
  }

  @Override
  public void restoreBOM() {}

  @Override
  public HashMap<String, SupplyStruct> getPriorityRelations() {
    return null;
  }

  @Override
  public void loadRequireMaterialExtProps() {}

  @Override
  public void loadSupplyMaterialExtProps() {

  }

  @Override
  public void loadBOMMaterialExtProps() {

  }

  @Override
  public void loadRequireMaterialExtProps(RequireRowData rowData) {

  }

  @Override
  public void loadSupplyMaterialExtProps(RowData rowData) {

  }

  @Override
  public void requirementMerge() {

  }

  @Override
  public List<Integer> sortByPriority(SupplymentDataTable allSupplys, String orgId,
      List<Integer> rows, String strategyId) {
    // Returns null instead of the input row list, so the supply order is lost unless a subclass
    // sorts and returns rows.
    return null;
  }

  @Override
  public List<Integer> sortByPriority(SupplymentDataTable allSupplys, String orgId,
      List<Integer> rows, String strategyId, boolean checkCenterWarehouse) {
    return null;
  }

  @Override
  public int createMaterialTableDatas() {
    return 0;
  }

  @Override
  public boolean isMRP() {
    // Both plan-type checks are false, so this default matches no plan type.
    return false;
  }

  @Override
  public boolean isMPS() {
    return false;
  }

  @Override
  public boolean isReorderPoint() {
    return false;
  }

  @Override
  public boolean isStandardPart() {
    return false;
  }

  @Override
  public boolean isSpecialPart() {
    return false;
  }

  @Override
  public boolean isChoosablePart() {
    return false;
  }

  @Override
  public boolean isUnrecongnisePart() {
    return false;
  }

  @Override
  public String[] getMaterialDataById(String id) {
    // An empty array rather than null, so reading element 0 throws ArrayIndexOutOfBoundsException
    // instead of NullPointerException.
    return new String[0];
  }

  @Override
  public String[] getOrgById(String orgId) {
    return new String[0];
  }

  @Override
  public String getMaterialAttr(String materialId, String orgId) {
    return null;
  }

  @Override
  public MergeDataTable createMergeTable(String ruleId) {
    return null;
  }

  @Override
  public String getAdjustEffectSet() {
    return null;
  }

  @Override
  public HashMap<Integer, String> getUnit(Object unitId) {
    return null;
  }

  @Override
  public HashSet<String> getRequirorgs() {
    return null;
  }

  @Override
  public List<RowData[]> createCollaborateSupply(List<RequireRowData> requires) {
    return null;
  }

  @Override
  public int savePurForecast() {
    return 0;
  }

  @Override
  public int saveRuntimeData() {
    return 0;
  }

  @Override
  public String getRelatedSupplyBillType(int mAttr) {
    return null;
  }

  @Override
  public boolean isOnWayTransfer(String orgId) {
    return false;
  }

  @Override
  public OORBillResolveStrategy getOORDataResolveStrategy() {
    return null;
  }

  @Override
  public MRPCooperateParamStruct getMRPCooperateParamStruct(Long collaborateOrgId, String materialAttr) {
    return null;
  }

  /**
   * Values put here are discarded, so getCustomParams returns null even for a key that was just
   * put.
   */
  @Override
  public void putCustomParams(String key, String value) {

  }

  @Override
  public String getCustomParams(String key) {
    return null;
  }

  @Override
  public IMRPEnvProvider copy() {
    // Copying yields null, so the result must be checked before use.
    return null;
  }

  @Override
  public int[] getSupplyPrioritys() {
    // An empty array for the list form, while the per-id overload below returns null.
    return new int[0];
  }

  /**
   * Null means no priority is known for the resource data; callers unboxing to int would fail.
   */
  @Override
  public java.lang.Integer getSupplyPrioritys(String resDataId) {
    return null;
  }

  /**
   * The setter stores nothing, so getCurrentResolveMaterial stays null after it.
   */
  @Override
  public void setCurrentResolveMaterial(String matDbId) {}

  @Override
  public String getCurrentResolveMaterial() {
    return null;
  }

  @Override
  public Long getDetailId() {
    return null;
  }

  @Override
  public HashMap<String, Object> getMaterialPlanInfo(String material, String org) {
    return null;
  }

  /**
   * The overload with extra dimension values returns null as well; it does not delegate to the
   * two-argument form.
   */
  @Override
  public HashMap<String, Object> getMaterialPlanInfo(String material, String org,
      Map<String, Object> extendDimVals) {
    return null;
  }

}
