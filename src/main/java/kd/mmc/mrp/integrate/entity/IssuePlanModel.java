/*
 * Supplies a plan model for issue calculation whose settings are mostly fixed: it registers itself
 * as the env's PlanModel service, answers true for MRP and MPS, turns off reorder point, max-min
 * inventory, replacement, scrap and yield, and returns zero tolerances and adjust periods. Only
 * the minimum-pack, water-level, stock-reserve, allocation and issue switches are read from the
 * plan record's boolean fields.
 */
package kd.mmc.mrp.integrate.entity;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.struct.SupplyStruct;

public class IssuePlanModel extends PlanModel {
	public IssuePlanModel(CalEnv env) {
		super(env);
		// Registering under PlanModel.class makes env.getService(PlanModel.class) return this
		// instance, so ModelUtil.isMrpCalc sees true.
		env.addService(PlanModel.class, this);
	}

	@Override
	public boolean isMRP() {
		return true;
	}

	@Override
	public boolean isMPS() {
		return true;
	}

	@Override
	public boolean isReorderPoint() {
		return false;
	}

	@Override
	public boolean isMaxMinInventory() {
		return false;
	}

	@Override
	public Long getInvLevel() {
		// With no inventory level id, InventoryModel keeps its level null and getExtendDimensions
		// returns an empty list.
		return null;
	}

	@Override
	public OORBillResolveStrategy getOORDataResolveStrategy() {
		return OORBillResolveStrategy.REMOVE;
	}

	@Override
	public HashMap<String, BillSplitStrategy> getStrategys() {
		return new HashMap<>(1);
	}

	@Override
	public boolean isReplace() {
		return false;
	}

	@Override
	public String getAdjustEffectSet() {
		return "A";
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
	public Object getTolerOfForward() {
		return 0;
	}

	@Override
	public Object getTolerOfDelay() {
		return 0;
	}

	@Override
	public Object advanceAdjustPeriod() {
		return 0;
	}

	@Override
	public Object delayAdjustPeriod() {
		return 0;
	}

	public boolean isMinPack() {
		return this.plan.getBoolean("minpack");
	}

	public boolean isWaterLevel() {
		return this.plan.getBoolean("waterlevel");
	}

	public boolean isStockreserve() {
		return this.plan.getBoolean("stockreserve");
	}

	public boolean isAlloc() {
		return this.plan.getBoolean("calalloc");
	}

	public boolean isIssue() {
		return this.plan.getBoolean("calissue");
	}

	@Override
	protected void initPlanPrioritySettings(DynamicObject planOrg, SupplyStruct struct) {
	}

	@Override
	protected void initReqiurePrioritySettings(DynamicObject orgRow, SupplyStruct struct) {
	}
}
