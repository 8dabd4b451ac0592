/*
 * Map that keeps its values in an Object array positioned by a key-to-index map, which many
 * instances built by wrap can share. parseHeader numbers one map's keys 0..n-1 in its iteration
 * order. wrap then copies another map's values into an array at those positions, so maps with the
 * same keys share one index while each instance owns only its array. Keys cannot be added after
 * wrapping: put replaces the value of an existing key, and remove copies the index before dropping
 * a key so other sharers keep it. putAll, values and most entry-set operations throw
 * RuntimeException.
 */
package kd.mmc.mrp.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ArrayBasedHashMap<K, V> implements Map<K, V> {

    /**
     * Key to slot position; it may be the same object as other instances' until remove or clear
     * replaces it.
     */
    private Map<K, Integer> indexes;
    /**
     * Value slots; a removed key's slot is set to null while the array keeps its length.
     */
    private Object[] values;
    /**
     * Set by wrap when any source value is null; containsValue(null) answers from this flag alone
     * instead of scanning.
     */
    private boolean containsNullVal = false;

    @Override
    public int size() {

        return indexes.size();
    }

    @Override
    public boolean isEmpty() {

        return indexes.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {

        return indexes.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {

        // A null argument is answered by the flag; any other value is compared with equals against
        // every slot, including slots emptied by remove.
        if (value == null) {
            return containsNullVal;
        }

        for (Object val : values) {
            if (value.equals(val)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public V get(Object key) {

        // An instance not filled by wrap has no array or index yet, so lookups return null.
        if (values == null) {
            return null;
        }

        Integer idx = indexes.get(key);
        if (idx == null) {
            return null;
        }

        return (V) values[idx];
    }

    @SuppressWarnings("unchecked")
    @Override
    public V put(K key, V value) {

        // The key must already be in the index: a new key has no slot, indexes.get returns null,
        // and unboxing it throws NullPointerException.
        Object old = values[indexes.get(key)];
        values[indexes.get(key)] = value;
        return (V) old;
    }

    @SuppressWarnings("unchecked")
    @Override
    public V remove(Object key) {

        Integer idx = null;
        if (indexes != null) {
            // Each remove copies the index first, so the map shared with other instances is never
            // changed.
            indexes = new HashMap<>(indexes);
            idx = indexes.remove(key);
        }
        if (idx != null) {
            Object old = values[idx];
            // The key leaves this instance's own copy of the index map, so other instances wrapped
            // with the same index keep that key.
            values[idx] = null;
            return (V) old;
        }
        return null;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {

        throw new RuntimeException("unsupport method.");
    }

    @Override
    public void clear() {

        // A fresh empty index replaces the reference instead of clearing it, so instances sharing
        // the old index keep their keys.
        indexes = new HashMap<>();
        values = new Object[0];
    }

    @Override
    public Set<K> keySet() {

        return indexes.keySet();
    }

    @Override
    public Collection<V> values() {

        throw new RuntimeException("unsupport method.");
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {

        // The entries are views: getValue reads this map's array when called, so later put calls
        // show through.
        WrapSet ret = new WrapSet();
        ret.innerSet = indexes.entrySet();
        return ret;
    }

    /**
     * Example: a map iterating keys a, b, c yields {a=0, b=1, c=2}; another map can be wrapped
     * with this index only if it has the same keys.
     */
    public static <K, V> Map<K, Integer> parseHeader(Map<K, V> map) {

        Map<K, Integer> header = new HashMap<>(map.size());
        int idx = 0;
        for (Map.Entry<K, V> e : map.entrySet()) {
            header.put(e.getKey(), idx++);
        }
        return header;
    }

    /**
     * Each key of map must be in indexes with a position below map.size(); otherwise unboxing or
     * the array store throws. A null map gives null.
     */
    public static <K, V> ArrayBasedHashMap<K, V> wrap(Map<K, Integer> indexes, Map<K, V> map) {

        if (map == null) {
            return null;
        }

        ArrayBasedHashMap<K, V> wrap = new ArrayBasedHashMap<>();
        Object[] values = new Object[map.size()];
        for (Map.Entry<K, V> e : map.entrySet()) {
            values[indexes.get(e.getKey())] = e.getValue();
            if (!wrap.containsNullVal && e.getValue() == null) {
                wrap.containsNullVal = true;
            }
        }

        wrap.indexes = indexes;
        wrap.values = values;
        return wrap;
    }

    /**
     * Read-only entry view: it pairs each index entry with that entry's slot in the enclosing
     * map's array, and its size follows the index map.
     */
    private class WrapSet implements Set<Entry<K, V>> {

        private Set<Map.Entry<K, Integer>> innerSet;

        @Override
        public int size() {

            return innerSet.size();
        }

        @Override
        public boolean isEmpty() {

            return innerSet.isEmpty();
        }

        @Override
        public boolean contains(Object o) {

            throw new RuntimeException("unsupport method.");
        }

        @Override
        public Iterator<Map.Entry<K, V>> iterator() {

            return new Iterator<Map.Entry<K, V>>() {

                // Walks the index entries captured when entrySet was called, even if remove or
                // clear later replaces the map's index.
                Iterator<Map.Entry<K, Integer>> iter = innerSet.iterator();

                @Override
                public boolean hasNext() {

                    return iter.hasNext();
                }

                @Override
                public Map.Entry<K, V> next() {

                    Map.Entry<K, Integer> next = iter.next();
                    Map.Entry<K, V> ret = new Map.Entry<K, V>() {

                        @Override
                        public K getKey() {

                            return next.getKey();
                        }

                        @SuppressWarnings("unchecked")
                        @Override
                        public V getValue() {

                            // Reads the slot at call time, so a value set by put after next() is
                            // still seen.
                            return (V) values[next.getValue()];
                        }

                        @Override
                        public V setValue(V value) {

                            throw new RuntimeException("unsupport method.");
                        }
                    };
                    return ret;
                }
            };
        }

        @Override
        public Object[] toArray() {

            // These return key-to-value entries.
            return entryList().toArray();
        }

        @SuppressWarnings("hiding")
        @Override
        public <T> T[] toArray(T[] a) {

            return entryList().toArray(a);
        }

        /**
         * Builds detached entries by running this set's own iterator, so toArray holds the same
         * key-to-value views.
         */
        private List<Map.Entry<K, V>> entryList() {

            List<Map.Entry<K, V>> list = new ArrayList<>(innerSet.size());
            for (Map.Entry<K, V> e : this) {
                list.add(e);
            }
            return list;
        }

        @Override
        public boolean add(Map.Entry<K, V> e) {

            throw new RuntimeException("unsupport method.");
        }

        @Override
        public boolean remove(Object o) {

            throw new RuntimeException("unsupport method.");
        }

        @Override
        public boolean containsAll(Collection<?> c) {

            throw new RuntimeException("unsupport method.");
        }

        @Override
        public boolean addAll(Collection<? extends Map.Entry<K, V>> c) {

            throw new RuntimeException("unsupport method.");
        }

        @Override
        public boolean retainAll(Collection<?> c) {

            throw new RuntimeException("unsupport method.");
        }

        @Override
        public boolean removeAll(Collection<?> c) {

            throw new RuntimeException("unsupport method.");
        }

        @Override
        public void clear() {

            // Only drops this view's link to the index entries; the map itself keeps its keys and
            // values.
            innerSet = null;
        }
    }
}
