/*
 * An empty subclass of MRPEvent: only its runtime class sets it apart from the base event.
 */
package kd.mmc.mrp.framework.mq.event;

public class CPSWIPSupply2RequireEvent extends MRPEvent {

	private static final long serialVersionUID = -881822373587006684L;

}
