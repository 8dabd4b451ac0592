// Stand-in for the platform business-event plug-in: handles an event handed on by the host.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {
	Object handleEvent(KDBizEvent evt);
}
