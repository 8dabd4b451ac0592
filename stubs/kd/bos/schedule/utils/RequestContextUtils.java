// Stand-in for the platform schedule context helper: sets a new request context on the current thread.
package kd.bos.schedule.utils;

import kd.bos.context.RequestContext;

public class RequestContextUtils {
	public static RequestContext createRequestContext(String tenantId, String accountId, String userId) {
		RequestContext ctx = new RequestContext(tenantId, accountId, userId);
		RequestContext.set(ctx);
		return ctx;
	}
}
