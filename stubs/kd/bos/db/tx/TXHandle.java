// Stand-in for the platform's transaction scope: the in-memory store and each SQL statement commit at once, so a rollback undoes nothing
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
	public void markRollback() {
	}

	@Override
	public void close() {
	}
}
