// Stand-in for the platform message acker: confirms, returns or drops one delivered message.
package kd.bos.mq;

public interface MessageAcker {
	void ack(String messageId);

	void deny(String messageId);

	void discard(String messageId);
}
