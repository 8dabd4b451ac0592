// Stand-in for the platform's property list: properties of a record type in declaration order, found by name (any case); safe to read while fields are added
package kd.bos.dataentity.metadata.clr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends CopyOnWriteArrayList<IDataEntityProperty> {
	private static final long serialVersionUID = 1L;
	private final Map<String, IDataEntityProperty> byName = new ConcurrentHashMap<>();

	public synchronized boolean add(IDataEntityProperty p) {
		if (byName.putIfAbsent(p.getName().toLowerCase(), p) != null) {
			return false;
		}
		return super.add(p);
	}

	public IDataEntityProperty get(String name) {
		return name == null ? null : byName.get(name.toLowerCase());
	}

	public boolean containsKey(String name) {
		return get(name) != null;
	}
}
