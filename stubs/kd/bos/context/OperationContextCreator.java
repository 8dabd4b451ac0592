// Stand-in for the platform operation context creator: makes sure the thread has a request context.
package kd.bos.context;

public class OperationContextCreator {
	public static void getOrCreateForBos() {
		RequestContext.getOrCreate();
	}
}
