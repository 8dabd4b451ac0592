/*
 * An empty MRPEvent subclass whose type alone tells it apart from the other events.
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPDataFetchEvent4Supply extends MRPEvent {

	private static final long serialVersionUID = -6464872813097419078L;

}
