/*
 * Decides whether a reserve-relation save event should be skipped for a material from a cached
 * reserve split count for the current MRP context.
 */
package kd.mmc.mrp.integrate;

import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;

public class DispatchMRPSaveReserveRelationDataEvent extends AbstractDispatchMRPSaveEvent {

  public DispatchMRPSaveReserveRelationDataEvent(CalEnv ctx, String modelId) {
    super(ctx, modelId);
  }

  @Override
  protected boolean isNotDispatchEvent(String materialMakerDbId) {//判断是否不触发保存消息
    Object obj = MRPCacheManager.getInst().getData(ctx,
        MRPRuntimeConsts.getReserveSplitKey(ctx.getMRPContextId(), materialMakerDbId));// 判断是否保存过数据
    if (obj == null) {
      return true;
    }
    // A missing count or one that parses to 0 or less skips the event; a non-numeric value throws
    // NumberFormatException.
    int size = Integer.parseInt(String.valueOf(obj));
    return (size <= 0);
  }

}
