/*
 * An MRPEvent subtype with no added fields; receivers can tell it apart only by its class.
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPDataFetchEvent4BOM extends MRPEvent {

	private static final long serialVersionUID = 6648315183765182392L;
}
