// Stand-in for the platform's data-set cache settings: cache id and time to live
package kd.bos.algo;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class CacheHint {
	private String cacheId = UUID.randomUUID().toString();
	private long timeoutMillis = TimeUnit.HOURS.toMillis(1);

	public String getCacheId() {
		return cacheId;
	}

	public void setCacheId(String cacheId) {
		this.cacheId = cacheId;
	}

	public long getTimeoutMillis() {
		return timeoutMillis;
	}

	public void setTimeout(long timeout, TimeUnit unit) {
		this.timeoutMillis = unit.toMillis(timeout);
	}
}
