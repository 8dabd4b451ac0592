// Stand-in for the platform's base-data property: references a record of another entity, held as that record
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicComplexProperty {
	private static final long serialVersionUID = 1L;
	private final String baseEntityId;

	public BasedataProp(String name, String baseEntityId) {
		this.name = name;
		this.propertyType = Object.class;
		this.baseEntityId = baseEntityId;
	}

	public String getBaseEntityId() {
		return baseEntityId;
	}

	@Override
	public DynamicObjectType getComplexType() {
		if (complexType == null) {
			complexType = EntityMetadataCache.getDataEntityType(baseEntityId);
		}
		return complexType;
	}
}
