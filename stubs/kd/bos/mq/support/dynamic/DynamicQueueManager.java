// Stand-in for the platform dynamic queue manager: declares and deletes queues of one app in QueueManager.
package kd.bos.mq.support.dynamic;

import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.QueueManager;

public class DynamicQueueManager {
	private final String appId;

	DynamicQueueManager(String appId) {
		this.appId = appId;
	}

	public void add(QueueDef def, boolean overwrite) {
		QueueManager.add(appId, def, overwrite);
	}

	public boolean deleteQueue(String name) {
		return QueueManager.remove(QueueManager.getRealQueueName(appId, name));
	}
}
