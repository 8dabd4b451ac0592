// Stand-in for the platform business event: an event with a generated id.
package kd.bos.bec.model;

import kd.bos.id.ID;

public class KDBizEvent {
	private final long eventId = ID.genLongId();

	public long getEventId() {
		return eventId;
	}
}
