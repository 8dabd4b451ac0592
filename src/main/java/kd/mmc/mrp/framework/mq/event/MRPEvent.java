/*
 * Serializable base message for a message queue, carrying routing ids, a parameter map and failure
 * state between nodes. The constructor sets the sending node from MRPRuntimeConsts.NODE_ID, a
 * fresh random UUID as eventId, an empty parameter map, a failed count of 0 and a failed reason of
 * -1. Callers then fill in the context, the manager and the parameters; most of these setters
 * return this, so calls can be chained. The recorder, subStepIdx and resolver fields are
 * transient, so after deserialization they are null or 0. onResponse hands the event to the
 * resolver when one is set.
 */
package kd.mmc.mrp.framework.mq.event;

import java.io.Serializable;
import java.util.HashMap;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * <b>消息队列事件的基类</b>
 */
public class MRPEvent implements Serializable {
	/**
	 * 序列化唯一码
	 */
	private static final long serialVersionUID = 1L;

	/** nodeId, topic用 **/
	private String nodeId;
	/** 延迟回复的专属节点用 **/
	private String replyNodeId;
	private String mrpContextId;
	private String eventManagerId;
	/** 默认为UUID, 业务用 **/
	private String eventId;
	/**
	 * Values must be Serializable so that the map can be serialized with the event; HashMap also
	 * accepts a null key or a null value.
	 */
	private HashMap<MultiThreadCacheKey, Serializable> params;
	/** 当前可处理异常次数 **/
	private int failedCount;
	/** 故障出在哪里，参见IMRPFailedHelper的FAILED_COST，FAILED_QTY_... **/
	private int failedReason;

	/** transient, 记录日志用 **/
	private transient IMRPExecuteLogRecorder recorder;
	/** MRP计算的子流程索引 **/
	private transient int subStepIdx;
	/** 处理完MQ Event后的回调处理器 **/
	private transient IResponseEventResolver resolver;

	/** 执行情况 **/
	private boolean isFailed;
	/** 计算机执行事件的剩余数量 **/
	private int remainEvtCnt;
	/** 发布时间 **/
	private long publishTime;
	/** 发布时的请求头 **/
	private RequestContext ctx;

	public MRPEvent() {
		this.failedCount = 0;
		// -1 is the value until setFailedReason is called, so it can be told apart from any reason
		// code that has been set.
		this.failedReason = -1;
		this.params = new HashMap<>();
		// Defaults to the node that builds the event. Because the field is not transient, a
		// receiving node sees the sender's value unless setNodeId replaces it.
		this.nodeId = MRPRuntimeConsts.NODE_ID;
		// Each new event gets its own random id unless setEventId overwrites it.
		this.eventId = UUID.randomUUID().toString();
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public void setReplyNodeId(String replyNodeId) {
		this.replyNodeId = replyNodeId;
	}

	public String getReplyNodeId() {
		return this.replyNodeId;
	}

	public String getMrpContextId() {
		return mrpContextId;
	}

	/**
	 * 设置MRP上下文ID
	 */
	public MRPEvent setMrpContextId(String mrpContextId) {
		this.mrpContextId = mrpContextId;
		return this;
	}

	/**
	 * Returns null when the key was never set.
	 */
	public Serializable getParam(MultiThreadCacheKey key) {
		return this.params.get(key);
	}

	/**
	 * 参数设置
	 */
	public MRPEvent setParam(MultiThreadCacheKey key, Serializable value) {
		this.params.put(key, value);
		return this;
	}

	/**
	 * Returns the live map, not a copy, so changes made through it show up in getParam and are
	 * serialized with the event.
	 */
	public HashMap<MultiThreadCacheKey, Serializable> getAllParams() {
		return this.params;
	}

	public int getFailedCount() {
		return this.failedCount;
	}

	/**
	 * 设置失败后的剩余可用次数
	 */
	public MRPEvent setFailedCount(int failedCount) {
		this.failedCount = failedCount;
		return this;
	}

	public int getFailedReason() {
		return this.failedReason;
	}

	/**
	 * 设置错误发生的原因，参见IMRPFailedHelper的FAILED_COST，FAILED_QTY_...
	 */
	public MRPEvent setFailedReason(int failedReason) {
		this.failedReason = failedReason;
		return this;
	}

	/**
	 * 设置事件的ID
	 */
	public MRPEvent setEventId(String eventId) {
		this.eventId = eventId;
		return this;
	}

	public String getEventId() {
		return this.eventId;
	}

	public void setRecorder(IMRPExecuteLogRecorder recorder) {
		this.recorder = recorder;
	}

	public IMRPExecuteLogRecorder getRecorder() {
		return this.recorder;
	}

	public int getSubStepIdx() {
		return subStepIdx;
	}

	public void setSubStepIdx(int subStepIdx) {
		this.subStepIdx = subStepIdx;
	}

	public void setResponseResolver(IResponseEventResolver rsv) {
		this.resolver = rsv;
	}

	public IResponseEventResolver getResponseResolver() {
		return this.resolver;
	}

	/**
	 * Does nothing when no resolver is set, which includes any event just deserialized, because
	 * the resolver field is transient.
	 */
	public void onResponse() {
		if (this.resolver != null) {
			// Passes this same instance, so the resolver reads the event's current failure flags
			// and parameters.
			this.resolver.resolve(this);
		}
	}

	public String getEventManagerId() {
		return this.eventManagerId;
	}

	public void setEventManagerId(String eventManagerId) {
		this.eventManagerId = eventManagerId;
	}

	public boolean isFailed() {
		return isFailed;
	}

	public void setFailed(boolean failed) {
		isFailed = failed;
	}

	public int getRemainEvtCnt() {
		return remainEvtCnt;
	}

	public void setRemainEvtCnt(int remainEvtCnt) {
		this.remainEvtCnt = remainEvtCnt;
	}

	public long getPublishTime() {
		return publishTime;
	}

	public void setPublishTime(long publishTime) {
		this.publishTime = publishTime;
	}

	public RequestContext getCtx() {
		return ctx;
	}

	public void setCtx(RequestContext ctx) {
		this.ctx = ctx;
	}
}
