/*
 * Declares only a serialVersionUID, so it behaves exactly like MRPEvent apart from its class.
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPDataSaveEvent extends MRPEvent {

	private static final long serialVersionUID = -3476425713331399675L;

}
