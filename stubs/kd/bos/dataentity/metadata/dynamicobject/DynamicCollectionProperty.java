// Stand-in for the platform's collection property: holds the rows (records of the item type) of an entry
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty extends DynamicProperty {
	private static final long serialVersionUID = 1L;
	protected DynamicObjectType itemType;

	public DynamicCollectionProperty() {
	}

	public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
		super(name, Object.class);
		this.itemType = itemType;
	}

	public DynamicObjectType getItemType() {
		return itemType;
	}

	@Override
	public Object getDefaultValue() {
		return null;
	}
}
