// Stand-in for the platform's transaction starter: hands out transaction scopes (see TXHandle)
package kd.bos.db.tx;

public class TX {
	public static TXHandle requiresNew(String name) {
		return new TXHandle();
	}

	public static TXHandle notSupported(String name) {
		return new TXHandle();
	}
}
