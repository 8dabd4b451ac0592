// Stand-in for the platform thread pools: plain JDK threads and pools.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPools {
	/** Runs the task once on a new (non-daemon) thread of that name, with the caller's request context. */
	public static void executeOnceIncludeRequestContext(String name, Runnable task) {
		RequestContext ctx = RequestContext.get();
		new Thread(() -> {
			RequestContext.set(ctx);
			task.run();
		}, name).start();
	}

	/** A fixed pool of daemon threads named after the pool. */
	public static ExecutorService newExecutorService(String name, int size) {
		AtomicInteger seq = new AtomicInteger();
		return Executors.newFixedThreadPool(size, r -> {
			Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
	}
}
