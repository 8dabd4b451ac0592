/*
 * Decides whether a process-data save event should be skipped for a material, and adds the detail
 * id to each event's public parameters.
 */
package kd.mmc.mrp.integrate;

import java.util.Iterator;
import java.util.Map;

import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPDataSaveEvent;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

public class DispatchMRPSaveProcessDataEvent extends AbstractDispatchMRPSaveEvent {

  /**
   * Passed into every event as the KEY_PO_HEAD_ID parameter.
   */
  private final Long detailId;
  
  public DispatchMRPSaveProcessDataEvent(CalEnv ctx, Long detailId, String modelId) {
    super(ctx, modelId);
    this.detailId = detailId;
  }

  @Override
  protected boolean isNotDispatchEvent(String material) {//判断是否不触发保存消息
    int size = 0;
    Object obj = MRPCacheManager.getInst().getData(ctx,
        MRPRuntimeConsts.getBalanceSplitKey(ctx.getMRPContextId(), material));// 判断是否保存过数据
    if (obj == null) {
      // With no cached balance split count, the material's detail rows decide: no rows means skip
      // the event.
      Iterator<Map<String, Object>> datas = MRPCacheManager.getInst().getMaterialDetails2(ctx, material);
      return !datas.hasNext();//如果没有数据则不需要触发
    }
    // A cached count is parsed from its string form; 0 or less means skip, for example "0" returns
    // true and "3" returns false.
    size = Integer.parseInt(String.valueOf(obj));
    return (size <= 0);
  }
  
  @Override
  protected void saveEventSetPublicParams(MRPDataSaveEvent evt) {//设置其他参数
    // The parent parameters are set first, so the detail id set here replaces any value the parent
    // already stored under the same key.
    super.saveEventSetPublicParams(evt);
    evt.setParam(MultiThreadCacheKey.KEY_PO_HEAD_ID, detailId);
  }

}
