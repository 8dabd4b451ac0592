// Stand-in for the platform distributed lock: an in-process reentrant lock per key.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Each key maps to an in-process ReentrantLock, so the lock holds only within this JVM, unlike the
 * platform's lock, which is distributed across processes.
 */
public abstract class DLock implements AutoCloseable {
	private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

	public static DLock create(String key, String desc) {
		ReentrantLock lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
		return new DLock() {
			@Override
			public boolean tryLock(long millis) {
				try {
					return lock.tryLock(millis, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return false;
				}
			}

			@Override
			public boolean tryLock() {
				return lock.tryLock();
			}

			@Override
			public DLock fastMode() {
				return this;
			}

			@Override
			public DLock stableMode() {
				return this;
			}

			@Override
			public void lock() {
				lock.lock();
			}

			@Override
			public void unlock() {
				lock.unlock();
			}

			@Override
			public void close() {
				if (lock.isHeldByCurrentThread()) {
					lock.unlock();
				}
			}
		};
	}

	public abstract boolean tryLock(long millis);

	public abstract boolean tryLock();

	public abstract DLock fastMode();

	public abstract DLock stableMode();

	public abstract void lock();

	public abstract void unlock();

	@Override
	public abstract void close();
}
