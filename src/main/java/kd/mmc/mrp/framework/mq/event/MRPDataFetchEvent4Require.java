/*
 * Carries only inherited MRPEvent state; its distinct class is the sole difference from the base.
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPDataFetchEvent4Require extends MRPEvent {

	private static final long serialVersionUID = 3295767425430546542L;

}
