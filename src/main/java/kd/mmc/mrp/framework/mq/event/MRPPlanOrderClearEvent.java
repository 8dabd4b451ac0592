/*
 * A subtype of MRPEvent that adds nothing beyond a serialVersionUID and differs only in class.
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPPlanOrderClearEvent extends MRPEvent {

	private static final long serialVersionUID = -7834503745555919039L;

}
