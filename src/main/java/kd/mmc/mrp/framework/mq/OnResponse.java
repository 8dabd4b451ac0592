/*
 * Callback for each event response, plus the log wrapper captured at publish time.
 */
package kd.mmc.mrp.framework.mq;

import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.KDCloudLogRecorder;

public interface OnResponse {
    void response(MRPEvent event);
    void setLogWrapper(KDCloudLogRecorder.Wrapper wrapper);
}
