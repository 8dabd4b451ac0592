/*
 * An empty MRPEvent subclass in the alloc package, set apart by its runtime type alone.
 */
package kd.mmc.mrp.framework.mq.event.alloc;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class AllocDataBalanceEvent extends MRPEvent {

	/**
	 * 序列化唯一码
	 */
	private static final long serialVersionUID = -3641889360862713516L;

}
