// Stand-in for the platform id generator: increasing long ids, unique within the process.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
	private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() << 10);

	public static long genLongId() {
		return NEXT.incrementAndGet();
	}

	public static long[] genLongIds(int count) {
		long first = NEXT.getAndAdd(count) + 1;
		long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ids[i] = first + i;
		}
		return ids;
	}
}
