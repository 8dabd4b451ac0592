package kd.mmc.mrp.framework.mq.resolver;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;

/**
 * 事件处理
 */
public interface IEventResolver {

	/**
	 * 执行
	 */
	void execute(MRPEvent e, IMRPEnvProvider prvdr);

}
