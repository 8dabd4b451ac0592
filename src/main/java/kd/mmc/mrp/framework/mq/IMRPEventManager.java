/*
 * Declares the event manager for a distributed MRP run. It registers and destroys control queues
 * and publishers, publishes calculation and control events, waits for responses, and records
 * failure or manual termination. It also holds the OnResponse handler and the count of outstanding
 * events.
 */
package kd.mmc.mrp.framework.mq;

import kd.bos.mq.MessageConsumer;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;

/**
 * mrp分布式系统事件管理工具
 */
public interface IMRPEventManager {
    void registControlQueue(IMRPEnvProvider provider, Class<? extends MessageConsumer> controller);

    void destroyMRPControllerMQ(String mrpContextId);


    void destroyPublisher(String publisherId);

    void publishCalcEvent(MRPEvent event);

    void publishCalcEvent(MRPEvent event,boolean isPrivate);

    /**
     * 通过该方法来发送控制信号
     */
    void publishControlEvent(MRPEvent event);

    void wait4Response();

    void markManuTerminated();

    void markFailed(StackTraceElement[] element, Object errmsg);


    String getId();

    void onMessage(MRPEvent event);

    OnResponse getOnResponse();

    void setOnResponse(OnResponse response);

    /**
     * DefaultOnResponse calls this while holding a lock on the manager and treats a result of 0 as
     * the last outstanding event.
     */
    int getRemainEvtCount(String evtTypeId);

    StackTraceElement[] getErrStack();

    String getErrMsg();

    boolean isFailed();
}
