// Stand-in for the platform's entity type: a record type read from metadata (see EntityMetadataCache)
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityType extends DynamicObjectType {
	private static final long serialVersionUID = 1L;

	public EntityType() {
	}

	public EntityType(String name) {
		super(name);
	}

	/** the fields of this type (its entries not included), by name */
	public Map<String, IDataEntityProperty> getFields() {
		Map<String, IDataEntityProperty> m = new LinkedHashMap<>();
		for (IDataEntityProperty p : getProperties()) {
			if (!(p instanceof DynamicCollectionProperty) || p instanceof MulBasedataProp) {
				m.put(p.getName(), p);
			}
		}
		return m;
	}

	/** a property of this type or of an entry in it; a type without metadata gets the field when asked */
	public IDataEntityProperty findProperty(String name) {
		IDataEntityProperty p = find(this, name);
		if (p == null && !isTyped()) {
			addProperty(new DynamicProperty(name, Object.class));
			p = getProperty(name);
		}
		return p;
	}

	private static IDataEntityProperty find(DynamicObjectType t, String name) {
		IDataEntityProperty p = t.getProperty(name);
		for (IDataEntityProperty e : t.getProperties()) {
			if (p == null && e instanceof EntryProp) {
				p = find(((EntryProp) e).getItemType(), name);
			}
		}
		return p;
	}
}
