// Stand-in for the platform's multi base-data property: rows whose "fbasedataid" references a record of another entity
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {
	private static final long serialVersionUID = 1L;

	public MulBasedataProp(String name, DynamicObjectType itemType) {
		super(name, itemType);
	}
}
