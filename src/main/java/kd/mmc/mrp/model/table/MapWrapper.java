/*
 * Presents one row array as a read-only Map, finding values through a column-name-to-position map.
 * Only get is supported. Every other Map method throws UnsupportedOperationException, so the
 * wrapper cannot be sized, iterated or copied into another map.
 */
package kd.mmc.mrp.model.table;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MapWrapper implements Map<String, Object>{

	private Map<String,Integer> columns;
	
	private Object[] values;
	
	public MapWrapper(Map<String,Integer> columns,Object[] values) {
		this.columns = columns;
		this.values = values;
	}
	
	@Override
	public int size() {
		throw new UnsupportedOperationException("MapWrapper not implemented.");
	}

	@Override
	public boolean isEmpty() {
		throw new UnsupportedOperationException("MapWrapper not implemented.");
	}

	@Override
	public boolean containsKey(Object key) {
		throw new UnsupportedOperationException("MapWrapper not implemented.");
	}

	@Override
	public boolean containsValue(Object value) {
		throw new UnsupportedOperationException("MapWrapper not implemented.");
	}

	@Override
	public Object get(Object key) {
		// Tries four keys in turn: the key as given, its upper case, the key prefixed with
		// "ENTRYENTITY.", then that prefixed key upper-cased. For "qty" with columns
		// {"ENTRYENTITY.QTY": 2}, the fourth try matches and values[2] is returned.
		if(key == null)return null;
		String str = key.toString();
		Integer idx = columns.get(str);
		if(idx == null) {
			// Locale.ENGLISH keeps upper-casing independent of the default locale, which for
			// Turkish would map i to a dotted capital.
			idx = columns.get(str.toUpperCase(Locale.ENGLISH));
		}
		if(idx == null) {
			str = "ENTRYENTITY." + str;
			idx = columns.get(str);
		}
		if(idx == null) {
			idx = columns.get(str.toUpperCase(Locale.ENGLISH));
		}
		// A null key, an unknown column and a null cell all come back as null, so callers cannot
		// tell them apart.
		if(idx == null) return null;
		return values[idx];
	}

	@Override
	public Object put(String key, Object value) {
		throw new UnsupportedOperationException("MapWrapper not implemented.");
	}

	@Override
	public Object remove(Object key) {
		throw new UnsupportedOperationException("MapWrapper not implemented.");
	}

	@Override
	public void putAll(Map<? extends String, ? extends Object> m) {
		throw new UnsupportedOperationException("MapWrapper not implemented.");
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException("MapWrapper not implemented.");
	}

	@Override
	public Set<String> keySet() {
		throw new UnsupportedOperationException("MapWrapper not implemented.");
	}

	@Override
	public Collection<Object> values() {
		throw new UnsupportedOperationException("MapWrapper not implemented.");
	}

	@Override
	public Set<java.util.Map.Entry<String, Object>> entrySet() {
		throw new UnsupportedOperationException("MapWrapper not implemented.");
	}

}
