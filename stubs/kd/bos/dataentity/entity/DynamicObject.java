// Stand-in for the platform's record: a map of field values typed by a DynamicObjectType; base-data fields hold the referenced record (read from the store when first got)
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.DataStore;

public class DynamicObject implements Serializable {
	private static final long serialVersionUID = 1L;
	private final DynamicObjectType type;
	private final Map<String, Object> values = Collections.synchronizedMap(new HashMap<>());
	private Object parent;

	public DynamicObject() {
		this(new DynamicObjectType());
	}

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	public Object getPkValue() {
		return get("id");
	}

	public boolean containsProperty(String name) {
		return type.getProperty(name) != null;
	}

	public Object get(String name) {
		IDataEntityProperty p = type.getProperty(name);
		if (p != null) {
			return get(p);
		}
		if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof DynamicComplexProperty) {
			Object v = values.get(type.getProperty(name.substring(0, name.length() - 3)).getName());
			return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v == null ? 0L : v;
		}
		int dot = name.indexOf('.');
		if (dot > 0) {
			String first = name.substring(0, dot);
			String rest = name.substring(dot + 1);
			IDataEntityProperty fp = type.getProperty(first);
			Object raw = fp == null ? null : values.get(fp.getName());
			Object v = fp instanceof DynamicComplexProperty && "id".equals(rest) && !(raw instanceof DynamicObject) ? raw : get(first);
			if (v instanceof DynamicObject) {
				return ((DynamicObject) v).get(rest);
			}
			return "id".equals(rest) ? v : null;
		}
		return null;
	}

	public Object get(IDataEntityProperty p) {
		if (type.getProperty(p.getName()) != null) {
			p = type.getProperty(p.getName());
		}
		String name = p.getName();
		Object v = values.get(name);
		if (v == null && !values.containsKey(name)) {
			if (p instanceof DynamicCollectionProperty) {
				DynamicObjectType it = ((DynamicCollectionProperty) p).getItemType();
				v = p instanceof MulBasedataProp ? new MulBasedataDynamicObjectCollection(it, this) : new DynamicObjectCollection(it, this);
				values.put(name, v);
			} else if (p instanceof DynamicProperty) {
				v = ((DynamicProperty) p).getDefaultValue();
			}
		} else if (v != null && p instanceof DynamicComplexProperty && !(v instanceof DynamicObject)) {
			String entity = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId()
					: ((DynamicComplexProperty) p).getComplexType().getName();
			v = DataStore.ref(entity, v);
			values.put(name, v);
		}
		return v;
	}

	public void set(String name, Object value) {
		IDataEntityProperty p = type.getProperty(name);
		if (p == null) {
			if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof DynamicComplexProperty) {
				set(name.substring(0, name.length() - 3), value);
				return;
			}
			int dot = name.indexOf('.');
			if (dot > 0) {
				Object v = get(name.substring(0, dot));
				if (v instanceof DynamicObject) {
					((DynamicObject) v).set(name.substring(dot + 1), value);
					return;
				}
			}
			if (value instanceof DynamicObjectCollection) {
				p = new EntryProp(name, ((DynamicObjectCollection) value).getDynamicObjectType());
			} else if (value instanceof DynamicObject) {
				p = new BasedataProp(name, ((DynamicObject) value).getDataEntityType().getName());
			} else {
				p = new DynamicProperty(name, Object.class);
			}
			type.addProperty((DynamicProperty) p);
			p = type.getProperty(name);
		}
		set(p, value);
	}

	public void set(IDataEntityProperty p, Object value) {
		String name = p.getName();
		if (type.getProperty(name) == null) {
			set(name, value);
			return;
		}
		p = type.getProperty(name);
		name = p.getName();
		if (p instanceof DynamicCollectionProperty) {
			DynamicObjectCollection c = (DynamicObjectCollection) value;
			if (c != null) {
				for (DynamicObject row : c) {
					row.parent = this;
				}
			}
		} else if (p instanceof DynamicComplexProperty) {
			if (!(value instanceof DynamicObject) && value != null) {
				String s = value.toString().trim();
				value = s.isEmpty() || "0".equals(s) ? null : value instanceof Number ? (Object) ((Number) value).longValue() : value;
			}
		} else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			value = p.getPropertyType() == Integer.class ? value : ((DynamicProperty) p).toValue(((Number) value).longValue());
		} else {
			value = ((DynamicProperty) p).toValue(value);
		}
		values.put(name, value);
	}

	public long getLong(String name) {
		Object v = value(name);
		return v == null ? 0L : (Long) DynamicProperty.convert(v, Long.class);
	}

	public int getInt(String name) {
		Object v = value(name);
		return v == null ? 0 : (Integer) DynamicProperty.convert(v, Integer.class);
	}

	public boolean getBoolean(String name) {
		Object v = get(name);
		return v != null && (Boolean) DynamicProperty.convert(v, Boolean.class);
	}

	public String getString(String name) {
		Object v = get(name);
		return v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : (String) DynamicProperty.convert(v, String.class);
	}

	public BigDecimal getBigDecimal(String name) {
		Object v = get(name);
		return v == null ? BigDecimal.ZERO : (BigDecimal) DynamicProperty.convert(v, BigDecimal.class);
	}

	public Date getDate(String name) {
		Object v = get(name);
		return v instanceof Date ? (Date) v : (Date) DynamicProperty.convert(v, Date.class);
	}

	public LocaleString getLocaleString(String name) {
		Object v = get(name);
		return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		if (type.getProperty(name) == null && name.indexOf('.') < 0) {
			EntityMetadataCache.entryType(type, name);
		}
		return (DynamicObjectCollection) get(name);
	}

	/** the value, or for a base-data field the referenced id (without reading the referenced record) */
	private Object value(String name) {
		if (type.getProperty(name) instanceof DynamicComplexProperty) {
			Object v = values.get(type.getProperty(name).getName());
			return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
		}
		Object v = get(name);
		return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
	}

	/** the values set so far, by field name (a synchronized map: lock it to iterate) */
	public Map<String, Object> getValues() {
		return values;
	}

	@Override
	public String toString() {
		return type.getName() + values;
	}
}
