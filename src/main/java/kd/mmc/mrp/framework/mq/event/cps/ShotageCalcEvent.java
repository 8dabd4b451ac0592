/*
 * An empty MRPEvent subclass in the cps package; its class is its only distinguishing feature.
 */
package kd.mmc.mrp.framework.mq.event.cps;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

public class ShotageCalcEvent extends MRPEvent {

	/**
	 * 序列化唯一码
	 */
	private static final long serialVersionUID = 6396417698032672438L;

}
