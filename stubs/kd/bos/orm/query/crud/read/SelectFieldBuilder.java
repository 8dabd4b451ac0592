// Stand-in for the platform's select-field builder: the field list of all fields of an entity (entry fields as entry.field)
package kd.bos.orm.query.crud.read;

import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;

public class SelectFieldBuilder {
	private final String entityName;

	public SelectFieldBuilder(String entityName, Map<String, IDataEntityType> entityTypeCache) {
		this.entityName = entityName;
	}

	public String buildSelectFields(boolean withEntries) {
		StringJoiner j = new StringJoiner(",");
		add(j, DataStore.typeOf(entityName), "", withEntries);
		return j.toString();
	}

	private static void add(StringJoiner j, DynamicObjectType t, String prefix, boolean withEntries) {
		for (IDataEntityProperty p : t.getProperties()) {
			if (!(p instanceof DynamicCollectionProperty)) {
				j.add(prefix + p.getName());
			} else if (withEntries) {
				add(j, ((DynamicCollectionProperty) p).getItemType(), prefix + p.getName() + ".", true);
			}
		}
	}
}
