package kd.mmc.mrp.calcnode.framework.mq.consumer;

import kd.bos.context.RequestContext;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.mmc.mrp.calcnode.framework.thread.MRPCalcWorker;
import kd.mmc.mrp.framework.mq.event.MRPEvent;

/**
 * Calc node consumer of the calc queue (distributed mode) and of the Redis calc events handed on
 * by MRPCalcEventListener.
 */
public class MRPCalcNodeConsumer implements MessageConsumer {

	@Override
	public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
		// Any other message type throws here, before the message is acked.
		MRPEvent event = (MRPEvent) message;
		// Events pushed through Redis carry the publisher's request context.
		if (event.getCtx() != null) {
			// Events without a context run under the thread's current request context.
			RequestContext.set(event.getCtx());
		}
		MRPCalcWorker.resolveAlone(event);
		// Acked only after the result has been handed to the event manager.
		acker.ack(messageId);
	}
}
