/*
 * Subclass of MRPDataBalanceEvent, so any instanceof check for the parent type also matches it.
 */
package kd.mmc.mrp.framework.mq.event;

/**
 * 多线程，采用新方案（提取到第1主线程的方式）的均衡器。
 *
 */
public class MRPDataBalanceNewEvent extends MRPDataBalanceEvent {

	private static final long serialVersionUID = -4179159911437910111L;

}
