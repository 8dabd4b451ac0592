// Stand-in for the platform dynamic queue manager factory: one manager per app id.
package kd.bos.mq.support.dynamic;

public class DynamicQueueManagerFactory {
	public static DynamicQueueManager get(String appId) {
		return new DynamicQueueManager(appId);
	}
}
