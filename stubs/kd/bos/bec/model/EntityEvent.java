// Stand-in for the platform entity event: an operation done on records (business keys = ids) of an entity.
package kd.bos.bec.model;

import java.util.List;

public class EntityEvent extends KDBizEvent {
	private final String entityNumber;
	private final String operation;
	private final List<String> businesskeys;

	public EntityEvent(String entityNumber, String operation, List<String> businesskeys) {
		this.entityNumber = entityNumber;
		this.operation = operation;
		this.businesskeys = businesskeys;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public String getOperation() {
		return operation;
	}

	public List<String> getBusinesskeys() {
		return businesskeys;
	}
}
