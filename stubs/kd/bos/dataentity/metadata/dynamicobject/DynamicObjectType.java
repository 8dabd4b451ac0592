// Stand-in for the platform's record type: name, table alias, db route and the properties records of this type hold
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Serializable {
	private static final long serialVersionUID = 1L;
	protected String name;
	protected String alias;
	protected String dbRouteKey = "scm";
	/** false when the type has no metadata: fields are then added as records set them */
	protected boolean typed;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

	public DynamicObjectType() {
	}

	public DynamicObjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDBRouteKey() {
		return dbRouteKey;
	}

	public void setDBRouteKey(String key) {
		this.dbRouteKey = key;
	}

	public boolean isTyped() {
		return typed;
	}

	public void setTyped(boolean typed) {
		this.typed = typed;
	}

	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	public DynamicProperty getProperty(String name) {
		return (DynamicProperty) properties.get(name);
	}

	public void addProperty(DynamicProperty p) {
		p.setParent(this);
		properties.add(p);
	}

	public DynamicObject createInstance() {
		return new DynamicObject(this);
	}

	@Override
	public String toString() {
		return name;
	}
}
