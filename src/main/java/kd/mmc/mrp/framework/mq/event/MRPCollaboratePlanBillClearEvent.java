/*
 * Adds no state to MRPEvent, so all of its data travels in the inherited fields.
 */
package kd.mmc.mrp.framework.mq.event;

/**
 * 计算前，清除mrp_collaborateplanbill的多余数据。
 *
 */
public class MRPCollaboratePlanBillClearEvent extends MRPEvent {

	private static final long serialVersionUID = 1L;

}
