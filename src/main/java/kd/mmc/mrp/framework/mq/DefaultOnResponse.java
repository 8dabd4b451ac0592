/*
 * Handles replies to MRP calculation events on the control side. Each reply adds to running
 * counters and updates its sub-step entry in the execution log with the remaining event count, a
 * status and the elapsed minutes. response installs the wrapper from setLogWrapper in
 * IMRPExecuteLogRecorder.LOCAL for the call, then runs responseImpl under a lock on this object,
 * which serialises the counter updates. The remaining-count lookup, the log update and the event
 * callback run under a second lock, on the MQ manager. The counters are read and cleared by name
 * through IStats.
 */
package kd.mmc.mrp.framework.mq;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.KDCloudLogRecorder;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.utils.MRPUtil;

public class DefaultOnResponse implements OnResponse, IStats {

    private static Log logger = LogFactory.getLog(DefaultOnResponse.class);
    private IMRPExecuteLogRecorder logRecorder;
    private IMRPEnvProvider ctx;
    private KDCloudLogRecorder.Wrapper wrapper;


    public static final String RESPONSE_DATA_COUNT = "RESPONSE_DATA_COUNT";
    public static final String DETAIL_COUNT = "DETAIL_COUNT";
    public static final String DEPENDENT_COUNT = "DEPENDENT_COUNT";
    public static final String REQUIRE_COUNT = "REQUIRE_COUNT";
    public static final String SUPPLY_COUNT = "SUPPLY_COUNT";



    /**
     * Running totals, changed only in responseImpl while the lock on this is held, and cleared
     * through resetStatsCount.
     */
    private int response_data_count;
    private int detail_count;
    private int dependent_count;
    private int require_count;
    private int supply_count;

    public DefaultOnResponse(IMRPEnvProvider ctx, IMRPExecuteLogRecorder logRecorder) {
        this.ctx = ctx;
        this.logRecorder = logRecorder;
    }

    @Override
    public int getStatsCount(String fieldName) {
        if (RESPONSE_DATA_COUNT.equals(fieldName)) {
            return response_data_count;
        }
        if (DETAIL_COUNT.equals(fieldName))
            return detail_count;
        if (DEPENDENT_COUNT.equals(fieldName))
            return dependent_count;
        if (REQUIRE_COUNT.equals(fieldName))
            return require_count;
        if (SUPPLY_COUNT.equals(fieldName))
            return supply_count;
        // -1 signals a name that matches none of the five constants.
        return -1;
    }

    @Override
    public void resetStatsCount(String... fieldNames) {
        // Several counters can be cleared in one call; unknown names are ignored.
        for (String fieldName : fieldNames) {
            if (RESPONSE_DATA_COUNT.equals(fieldName)) {
                response_data_count = 0;
            } else if (DETAIL_COUNT.equals(fieldName)) {
                detail_count = 0;
            } else if (DEPENDENT_COUNT.equals(fieldName)) {
                dependent_count = 0;
            } else if (REQUIRE_COUNT.equals(fieldName)) {
                require_count = 0;
            } else if (SUPPLY_COUNT.equals(fieldName)) {
                supply_count = 0;
            }

        }
    }

    @Override
    public void response(MRPEvent event) {
        // The caller's thread-local recorder is saved and put back in finally, even if handling
        // throws. Until setLogWrapper has been called, LOCAL holds null while a reply is handled.
        KDCloudLogRecorder.Wrapper old = IMRPExecuteLogRecorder.LOCAL.get();
        try {
            IMRPExecuteLogRecorder.LOCAL.set(wrapper);
            synchronized (this) {
                this.responseImpl( event);
            }
        } finally {
            IMRPExecuteLogRecorder.LOCAL.set(old);
        }
    }

    private void responseImpl(MRPEvent event) {
        boolean failed = event.isFailed();
        // The event's own recorder takes precedence; the one given to the constructor is only a
        // fallback.
        IMRPExecuteLogRecorder recorder = event.getRecorder() == null ? logRecorder : event.getRecorder();
        int logIdx = event.getSubStepIdx();
        long start = event.getPublishTime();
        String materialId = String.valueOf(event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID));

        boolean isDetailLog = "1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG));
        if (isDetailLog) {
            logger.warn(String.format("mrprunner-saveplanorders-response, mid: %s, savecount: %s, evtId: %s, class: %s", materialId, event.getParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT), event.getEventId(), event.getClass()));
        }
        if (event.getParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT) != null) {
            // The save count is parsed from its string form, so "12" adds 12 and a non-integer
            // value throws NumberFormatException.
            Integer count = Integer.valueOf(String.valueOf(event.getParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT)));
            response_data_count += count;
            if (isDetailLog) {
                if ("po".equals(String.valueOf(event.getParam(MultiThreadCacheKey.KEY_MODEL_ID)))) {
                    logger.warn(String.format("ctxid: %s, mrprunner-pocount-sum mid: %s, count: %s, sum-sount: %s", ctx.getMRPContextId(), materialId, count, response_data_count));
                } else {
                    logger.warn(String.format("ctxid: %s, mrprunner-detail-sum mid: %s, count: %s, sum-sount: %s", ctx.getMRPContextId(), materialId, count, response_data_count));
                }
            }
        }
        if (event.getParam(MultiThreadCacheKey.KEY_DETAILS)!=null){
            // The JSON int array is read by position as the require, supply, detail and dependent
            // counts. For example, [3,5,10,2] adds 3 to require_count and 2 to dependent_count; an
            // array shorter than four throws ArrayIndexOutOfBoundsException.
            int[] details = JSON.parseObject(String.valueOf(event.getParam(MultiThreadCacheKey.KEY_DETAILS)),int[].class);
            require_count+=details[0];
            supply_count+=details[1];
            detail_count+=details[2];
            dependent_count+=details[3];
        }
        String eventId = event.getEventId();
        boolean isDebug = "1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG));
        if (isDebug) {
            logger.warn(String.format("ctxid: %s, mrprunner-ctrl-node-receive: %s", event.getMrpContextId(), eventId));
        }

        // Holding the manager's lock keeps the remaining-count lookup, the log writes and
        // event.onResponse together, so replies handled here are processed one at a time against
        // that count.
        synchronized (ctx.getMQManager()) {
            int remainEvtCnt = ctx.getMQManager().getRemainEvtCount(event.getEventId());
            boolean lastEvent = remainEvtCnt == 0;
            String msg;
            // A failure takes precedence over completion, so a failed event is logged as
            // ERROR_STOP even when it is the last. Otherwise zero remaining gives FINISHED and any
            // other count gives RUNNING.
            if (failed) {
                msg = MRPExecuteStatus.ERROR_STOP.getAlias();
                String exception = (String) event.getParam(MultiThreadCacheKey.KEY_SERVICE_EXCEPTION);
                if (exception != null) {
                    // The exception detail is written to the step log only when an exception
                    // summary came with the event.
                    String errMsg = (String) event.getParam(MultiThreadCacheKey.KEY_SERVICE_EXCEPTION_DETAIL);
                    recorder.updateStepLog("entrydetailmsg_tag", errMsg);
                }
            } else if (lastEvent) {
                msg = MRPExecuteStatus.FINISHED.getAlias();
            } else {
                msg = MRPExecuteStatus.RUNNING.getAlias();
            }


            Object notUpdateRunLog = event.getParam(MultiThreadCacheKey.KEY_IS_NOT_UPDATE_RUNLOG);

            // The log writes are skipped only when the flag is present and true; event.onResponse
            // below runs either way.
            if (notUpdateRunLog== null || !MRPUtil.isTrue(notUpdateRunLog)) {
                recorder.updateSubStepLog(logIdx, "entrydetailmsg", String.format(ResManager.loadKDString("剩余计算事件：%s", "DefaultOnResponse_0", "mmc-mrp-mservice"), remainEvtCnt));
                recorder.updateSubStepLog(logIdx, "entryresult", msg);
                long now = System.currentTimeMillis();
                // Minutes since the event was published; for example, 90000 ms gives 1.5.
                double time = (now - start) / 1000.0 / 60.0;
                recorder.updateSubStepLog(logIdx, "entryoperatmin", time);
                recorder.saveStepLog(false);
            }
            event.onResponse();
        }
    }

    @Override
    public void setLogWrapper(KDCloudLogRecorder.Wrapper wrapper) {
        this.wrapper = wrapper;

    }
}
