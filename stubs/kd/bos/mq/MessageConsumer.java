// Stand-in for the platform message consumer: receives the messages of its queue.
package kd.bos.mq;

public interface MessageConsumer {
	void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
