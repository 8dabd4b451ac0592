// Stand-in for the platform message publisher: puts messages on one in-process queue.
package kd.bos.mq;

public interface MessagePublisher {
	void publish(Object message);

	void close();
}
