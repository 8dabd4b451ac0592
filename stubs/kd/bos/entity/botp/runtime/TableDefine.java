// Stand-in for a conversion table definition: the entity and the entity key (entry key, or the entity number for the header) behind a table id
package kd.bos.entity.botp.runtime;

public class TableDefine {
	private final String entityNumber;
	private final String entityKey;

	public TableDefine(String entityNumber, String entityKey) {
		this.entityNumber = entityNumber;
		this.entityKey = entityKey;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public String getEntityKey() {
		return entityKey;
	}
}
