// Stand-in for the platform id service: the ids of ID.
package kd.bos.id;

public class IDService {
	private static final IDService INSTANCE = new IDService();

	public static IDService get() {
		return INSTANCE;
	}

	public long[] genLongIds(int count) {
		return ID.genLongIds(count);
	}
}
