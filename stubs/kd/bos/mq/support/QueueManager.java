// Stand-in for the platform queue manager: in-process queues by real name; messages wait until the queue has consumers.
package kd.bos.mq.support;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mq.config.QueueDef;

public class QueueManager {
	private static final Map<String, QueueDef> QUEUES = new ConcurrentHashMap<>();
	private static final Map<String, Consumer> CONSUMERS = new ConcurrentHashMap<>();
	private static final Map<String, List<Object>> WAITING = new ConcurrentHashMap<>();

	/** appId + "." + name; the name alone when appId is empty. */
	public static String getRealQueueName(String appId, String name) {
		return appId == null || appId.isEmpty() ? name : appId + '.' + name;
	}

	/** The declared queue of that real name, null when there is none. */
	public static QueueDef getQueueDefWithRealQueueName(String appId, String realQueueName) {
		return QUEUES.get(realQueueName);
	}

	/** Real queue name -> running consumer, for the queues declared with consumers. */
	public static Map<String, Consumer> getConsumers() {
		return CONSUMERS;
	}

	/** Declares the queue (an existing one is kept unless overwrite) and starts its consumers. */
	public static synchronized void add(String appId, QueueDef def, boolean overwrite) {
		String realName = getRealQueueName(appId, def.getName());
		if (!overwrite && QUEUES.containsKey(realName)) {
			return;
		}
		QUEUES.put(realName, def);
		Consumer old = CONSUMERS.remove(realName);
		if (old != null) {
			old.$$stop();
		}
		if (def.getConsumers() != null && !def.getConsumers().isEmpty()) {
			Consumer consumer = new Consumer(def);
			CONSUMERS.put(realName, consumer);
			List<Object> waiting = WAITING.remove(realName);
			if (waiting != null) {
				for (Object message : waiting) {
					consumer.deliver(message, UUID.randomUUID().toString(), false);
				}
			}
		}
	}

	/** Deletes the queue, its consumer and its waiting messages; false when it was not declared. */
	public static synchronized boolean remove(String realQueueName) {
		Consumer consumer = CONSUMERS.remove(realQueueName);
		if (consumer != null) {
			consumer.$$stop();
		}
		WAITING.remove(realQueueName);
		return QUEUES.remove(realQueueName) != null;
	}

	public static synchronized void publish(String realQueueName, Object message) {
		Consumer consumer = CONSUMERS.get(realQueueName);
		if (consumer != null) {
			consumer.deliver(message, UUID.randomUUID().toString(), false);
		} else {
			WAITING.computeIfAbsent(realQueueName, k -> new ArrayList<>()).add(message);
		}
	}
}
