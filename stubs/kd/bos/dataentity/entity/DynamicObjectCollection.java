// Stand-in for the platform's record list: the rows of an entry (or a query result), all of one item type
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private DynamicObjectType itemType;
	private Object parent;

	public DynamicObjectCollection() {
	}

	public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
		this.itemType = itemType;
		this.parent = parent;
	}

	public DynamicObjectCollection(DynamicObjectType itemType, Object parent, Collection<DynamicObject> rows) {
		this(itemType, parent);
		addAll(rows);
	}

	public DynamicObjectType getDynamicObjectType() {
		return itemType;
	}

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(itemType);
		if (itemType.getProperty("seq") != null) {
			row.set("seq", size() + 1);
		}
		add(row);
		return row;
	}

	@Override
	public boolean add(DynamicObject row) {
		if (parent != null) {
			row.setParent(parent);
		}
		return super.add(row);
	}
}
