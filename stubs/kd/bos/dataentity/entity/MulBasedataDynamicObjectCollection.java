// Stand-in for the platform's multi base-data value: rows whose "fbasedataid" holds a referenced record
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
	private static final long serialVersionUID = 1L;

	public MulBasedataDynamicObjectCollection(DynamicObjectType itemType, Object parent) {
		super(itemType, parent);
	}
}
