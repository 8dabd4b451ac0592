// Stand-in for the platform MQ factory: publishers onto the in-process queues of QueueManager.
package kd.bos.mq;

import kd.bos.mq.support.QueueManager;

public class MQFactory {
	private static final MQFactory INSTANCE = new MQFactory();

	public static MQFactory get() {
		return INSTANCE;
	}

	public MessagePublisher createSimplePublisher(String appId, String queueName) {
		String realName = QueueManager.getRealQueueName(appId, queueName);
		return new MessagePublisher() {
			@Override
			public void publish(Object message) {
				QueueManager.publish(realName, message);
			}

			@Override
			public void close() {
			}
		};
	}
}
