/*
 * MRP environment for CPS plans. It adds index columns to the requirement and supply tables at
 * startup, and reads CPS switches from the plan record. It also lets callers temporarily override
 * the replacement flag, and rebuild or restore the requirement table.
 */
package kd.mmc.mrp.integrate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.ResDataModelCollection;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

public class KDCloudCPSEnv extends KDCloudMRPEnv {

  protected ResDataModelCollection tbls;// 模型集合
  /**
   * Null means no override, so isReplace falls back to the parent setting.
   */
  protected Boolean isReplace;

  public KDCloudCPSEnv(DynamicObject runLog) {
    super(runLog);
  }

  @Override
  public int initRuntimeEnv() {
    int ret = super.initRuntimeEnv();

    tbls = getService(ResDataModelCollection.class);
    // 增加需求表的索引列
    RequirementDataTable rTbl = tbls.getRequire().getTable();
    rTbl.addIndexCol(DefaultField.RequireField.SUPPLYBILLID.getName());
    rTbl.addIndexCol(DefaultField.RequireField.BILLID.getName());
    rTbl.addIndexCol(DefaultField.RequireField.BILLENTRYID.getName());
    // Registers the column name at the next free index without adding an index; with 12 columns
    // mapped it gets index 12.
    rTbl.getColIdx().put(DefaultField.RequireField.__UNUSED_REC_QTY__.getName(),rTbl.getColIdx().size());

    // 增加供应表的索引列
    SupplymentDataTable sTbl = tbls.getSupply().getTable();
    sTbl.addIndexCol(DefaultField.RequireField.BILLID.getName());

    return ret;
  }

  @Override
  public boolean isReplace() {
    // The parent value is computed on every call, even when an override is set.
    boolean isReplace = super.isReplace();
    if (this.isReplace == null) {
      return isReplace;
    }
    return this.isReplace;
  }

  public boolean isLet() {
    PlanModel model = this.getService(PlanModel.class);
    Boolean isLet = model.getPlan().getBoolean("islet");
    // A missing plan flag reads as false; each of these getters looks up the PlanModel again on
    // every call.
    return isLet == null ? false : isLet.booleanValue();
  }

  public boolean isLotNum() {
    PlanModel model = this.getService(PlanModel.class);
    Boolean isLotNum = model.getPlan().getBoolean("islotnum");
    return isLotNum == null ? false : isLotNum.booleanValue();
  }

  public boolean isBatch() {
    PlanModel model = this.getService(PlanModel.class);
    Boolean isBatch = model.getPlan().getBoolean("isbatch");
    return isBatch == null ? false : isBatch.booleanValue();
  }

  public boolean isAdvTime() {
    PlanModel model = this.getService(PlanModel.class);
    Boolean isAdvTime = model.getPlan().getBoolean("isadvtime");
    return isAdvTime == null ? false : isAdvTime.booleanValue();
  }

  public String getCPSType() {
    PlanModel model = this.getService(PlanModel.class);
    String cpsType = model.getPlan().getString("cpstype");
    // "B" is used when the plan has no cpstype value.
    return cpsType == null ? "B" : cpsType;
  }

  @Override
  public boolean isSpecialPlan() {
    return true;
  }

  /**
   * The override remains in force until resetReplace clears it back to null.
   */
  public void forceChangeReplace(Boolean flag) {
    this.isReplace = flag;
  }

  public void resetReplace() {
    this.isReplace = null;
  }

  public RequirementDataTable reInitRequireTbl() {
    // tbls is fetched from the service again rather than relying on the value stored in
    // initRuntimeEnv.
    tbls = getService(ResDataModelCollection.class);
    tbls.getRequire().reInitRequireTbl();
    return tbls.getRequire().getTable();
  }

  public void restoreRequireTbl(RequirementDataTable requireTbl) {
    tbls = getService(ResDataModelCollection.class);
    tbls.getRequire().restoreRequireTbl(requireTbl);
  }
}
