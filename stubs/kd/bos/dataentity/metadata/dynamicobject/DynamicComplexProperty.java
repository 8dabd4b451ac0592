// Stand-in for the platform's reference property: holds a record of another type (base data)
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicComplexProperty extends DynamicProperty {
	private static final long serialVersionUID = 1L;
	protected DynamicObjectType complexType;

	public DynamicComplexProperty() {
	}

	public DynamicObjectType getComplexType() {
		return complexType;
	}

	@Override
	public Object getDefaultValue() {
		return null;
	}
}
