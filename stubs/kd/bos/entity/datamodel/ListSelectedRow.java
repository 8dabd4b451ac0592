// Stand-in for the platform's selected list row: the id of a chosen record
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class ListSelectedRow implements Serializable {
	private static final long serialVersionUID = 1L;
	private Object primaryKeyValue;

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}

	public void setPrimaryKeyValue(Object primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}
}
