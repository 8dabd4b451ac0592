/*
 * Presents a string-keyed map of row maps while storing each row as a compact Object[] in a
 * GridData list. The column layout is fixed by the first put. get rebuilds a new HashMap from the
 * stored array on every call, so changes to the returned map do not reach the stored row. Only
 * containsKey, get, put and clear are supported; the other Map operations throw
 * UnsupportedOperationException.
 */
package kd.mmc.mrp.model.table.res;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.table.GridData;

public class MaterialPlanInfoTable implements Map<String, HashMap<String, Object>> {

    /**
     * Key to the index of its current row in srcDatas.
     */
    private HashMap<String, Integer> mappings = new HashMap<>();
    /**
     * Column label to array position, assigned in the key order of the first value put.
     */
    private HashMap<String, Integer> cols = new HashMap<>();
    
    protected GridData srcDatas;

    public MaterialPlanInfoTable(IMRPEnvProvider ctx) {
        srcDatas = new GridData(ctx);
    }

    @Override
    public boolean containsKey(Object key) {
        return mappings.containsKey(key);
    }

    @Override
    public HashMap<String, Object> get(Object key) {
        Integer rowIdx = mappings.get(key);
        if (rowIdx == null) {
            return null;
        }
        return realGet(rowIdx);
    }
    
    private HashMap<String, Object> realGet(Integer rowIdx) {
        HashMap<String, Object> ret = new HashMap<>();
        Object[] row = srcDatas.getDatas().get(rowIdx);
        for (Entry<String, Integer> entry : cols.entrySet()) {
            ret.put(entry.getKey(), row[entry.getValue()]);
        }
        return ret;
    }

    @Override
    public HashMap<String, Object> put(String key, HashMap<String, Object> value) {
        // Later puts keep only these columns. Extra keys are dropped and missing ones are stored
        // as null.
        if (cols.isEmpty()) {
            int colIdx = 0;
            for (String colLabel : value.keySet()) {
                cols.put(colLabel, colIdx++);
            }
        }
        Object[] row = new Object[cols.size()];
        for (Entry<String, Integer> entry : cols.entrySet()) {
           row[entry.getValue()] = value.get(entry.getKey());
        }
        // Re-putting a key appends a new row and repoints the mapping. The old row stays in the
        // list and is returned rebuilt as the previous value.
        Integer old = mappings.get(key);
        mappings.put(key, srcDatas.getDatas().size());
        srcDatas.getDatas().add(row);
        if (old != null) {
            return realGet(old);
        }
        return null;
    }

    @Override
    public void clear() {
        // cols is not cleared, so the column layout from the first put survives a clear.
        srcDatas.getDatas().clear();
        mappings.clear();
    }

    @Override
    public boolean isEmpty() {
        throw new UnsupportedOperationException("not implemented.");
    }

    @Override
    public boolean containsValue(Object value) {
        throw new UnsupportedOperationException("not implemented.");
    }


    @Override
    public HashMap<String, Object> remove(Object key) {
        throw new UnsupportedOperationException("not implemented.");
    }

    @Override
    public void putAll(Map<? extends String, ? extends HashMap<String, Object>> m) {
        throw new UnsupportedOperationException("not implemented.");
    }

    @Override
    public Set<String> keySet() {
        throw new UnsupportedOperationException("not implemented.");
    }

    @Override
    public Collection<HashMap<String, Object>> values() {
        throw new UnsupportedOperationException("not implemented.");
    }

    @Override
    public Set<java.util.Map.Entry<String, HashMap<String, Object>>> entrySet() {
        throw new UnsupportedOperationException("not implemented.");
    }

    @Override
    public int size() {
        throw new UnsupportedOperationException("not implemented.");
    }

}
