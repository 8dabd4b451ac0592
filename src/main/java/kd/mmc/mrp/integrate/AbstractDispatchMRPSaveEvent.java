/*
 * Publishes one save event per material to the event manager, waits for the responses and returns
 * how many data responses were counted. Materials come first from the BOM table's LLC sets, in
 * list order, and then from any required materials that appear in none of those sets. Subclasses
 * filter materials through isNotDispatchEvent. The response counter is reset before publishing, so
 * the result covers only this dispatch. The event manager's response handler must be a
 * DefaultOnResponse for the cast to succeed.
 */
package kd.mmc.mrp.integrate;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IDispatchEvent;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.mq.DefaultOnResponse;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPDataSaveEvent;
import kd.mmc.mrp.integrate.entity.ResDataModelCollection;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;

public abstract class AbstractDispatchMRPSaveEvent implements IDispatchEvent {

    protected CalEnv ctx;
    protected String modelId;
    protected IMRPExecuteLogRecorder logRecorder;

    protected AbstractDispatchMRPSaveEvent(CalEnv ctx, String modelId) {
        this.ctx = ctx;
        this.modelId = modelId;
        // The recorder is fetched once and attached to every published event.
        this.logRecorder = ctx.getService(IMRPExecuteLogRecorder.class);
    }

    @Override
    public int dispatchEvent() {
        ResDataModelCollection resDataModel = ctx.getService(ResDataModelCollection.class);
        IMRPEventManager mqManager = ctx.getService(IMRPEventManager.class);
        BOMStructDataTable table = resDataModel.getBom().getTable();
        List<Set<String>> llc2m = table.getLLC();
        // Copying into a new HashSet lets removeAll below prune it without changing the table's
        // own collection.
        Set<String> requireLlc2m = new HashSet<>(table.getRequireMaterials());
        DefaultOnResponse onResponse = (DefaultOnResponse) mqManager.getOnResponse();
        onResponse.resetStatsCount("RESPONSE_DATA_COUNT");
        for (Set<String> ids : llc2m) {
            for (String id : ids) {
                // A skipped material is still removed from the required set, so it is not
                // published in the second loop either.
                if (isNotDispatchEvent(id))
                    continue;
                MRPDataSaveEvent evt = new MRPDataSaveEvent();
                evt.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, id);
                saveEventSetPublicParams(evt);
                mqManager.publishCalcEvent(evt);
            }
            // Example: LLC sets {A,B} and {C} with required materials {B,D}; the first loop
            // publishes A, B and C, and only D is left for the second loop.
            requireLlc2m.removeAll(ids);
        }
        for (String id : requireLlc2m) {
            if (isNotDispatchEvent(id))
                continue;
            MRPDataSaveEvent evt = new MRPDataSaveEvent();
            evt.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, id);
            saveEventSetPublicParams(evt);
            mqManager.publishCalcEvent(evt);
        }
        // Blocks until the published events are answered, and only then reads the count.
        mqManager.wait4Response();
        return onResponse.getStatsCount("RESPONSE_DATA_COUNT");
    }

    /**
     * 是否不为该物料分发保存事件;
     * @param materialId 物料ID
     */
    protected abstract boolean isNotDispatchEvent(String materialId);

    /**
     * Overrides should keep these shared parameters, because every event built in dispatchEvent
     * relies on them.
     */
    protected void saveEventSetPublicParams(MRPDataSaveEvent evt) {
        evt.setParam(MultiThreadCacheKey.KEY_MODEL_ID, modelId);
        evt.setMrpContextId(ctx.getMRPContextId());
        evt.setRecorder(logRecorder);
    }

}
