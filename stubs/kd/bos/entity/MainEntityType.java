// Stand-in for the platform's main entity type: the type of a stored record, with its entries
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
	private static final long serialVersionUID = 1L;

	private String mainOrg;

	public MainEntityType(String name) {
		super(name);
	}

	public String getMainOrg() {
		return mainOrg;
	}

	public void setMainOrg(String mainOrg) {
		this.mainOrg = mainOrg;
	}

	/** this type and its entries (nested ones too), by name */
	public Map<String, EntityType> getAllEntities() {
		Map<String, EntityType> m = new LinkedHashMap<>();
		addEntities(this, m);
		return m;
	}

	private static void addEntities(EntityType t, Map<String, EntityType> m) {
		m.put(t.getName(), t);
		for (IDataEntityProperty p : t.getProperties()) {
			if (p instanceof EntryProp && ((EntryProp) p).getItemType() instanceof EntityType) {
				addEntities((EntityType) ((EntryProp) p).getItemType(), m);
			}
		}
	}

	/** the fields of this type and of its entries, by name */
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> m = new LinkedHashMap<>();
		for (EntityType t : getAllEntities().values()) {
			for (Map.Entry<String, IDataEntityProperty> e : t.getFields().entrySet()) {
				m.putIfAbsent(e.getKey(), e.getValue());
			}
		}
		return m;
	}
}
