/*
 * Decides whether a plan-order save event should be skipped for a material by reading a cached
 * split count for the current MRP context.
 */
package kd.mmc.mrp.integrate;

import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;

public class DispatchMRPSavePlanOrderDataEvent extends AbstractDispatchMRPSaveEvent {

  public DispatchMRPSavePlanOrderDataEvent(CalEnv ctx, String modelId) {
    super(ctx, modelId);
  }

  @Override
  protected boolean isNotDispatchEvent(String materialMakerDbId) {//判断是否不触发保存消息
    Object obj = MRPCacheManager.getInst().getData(ctx,
        MRPRuntimeConsts.getPlanOrderSplitKey(ctx.getMRPContextId(), materialMakerDbId));// 判断是否保存过数据
    if (obj == null) {
      return true;
    }
    // The cached value is parsed from its string form, so a non-numeric value throws
    // NumberFormatException; a count of 0 or less means there is nothing to save.
    int size = Integer.parseInt(String.valueOf(obj));
    return (size <= 0);
  }

}
