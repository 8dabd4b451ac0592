/*
 * Callback that MRPEvent.onResponse calls with the event itself, once it has been set through
 * setResponseResolver.
 */
package kd.mmc.mrp.framework.mq.event;

public interface IResponseEventResolver {

	void resolve(MRPEvent event);

}
