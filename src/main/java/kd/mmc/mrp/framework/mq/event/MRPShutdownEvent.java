package kd.mmc.mrp.framework.mq.event;

/**
 * 为了保证版本的一致性，此类慎修改
 */
public class MRPShutdownEvent extends MRPEvent {

	/**
	 * 序列化唯一码
	 */
	private static final long serialVersionUID = -4857235516416655118L;
}
