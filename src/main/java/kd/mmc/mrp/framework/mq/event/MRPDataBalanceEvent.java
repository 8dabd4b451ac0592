/*
 * A subtype of MRPEvent with no members besides its serialVersionUID, told apart only by class.
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPDataBalanceEvent extends MRPEvent {

	private static final long serialVersionUID = -1855537111732306418L;

}
