/*
 * Satisfies the spill interface without keeping any data: write, update and close do nothing, read
 * returns null for every index, and iterator returns null.
 */
package kd.mmc.mrp.model.table.store.spill;

import java.io.IOException;
import java.util.Iterator;

public class DataSpillRedisResolver<T> implements IMRPDataSpillResolver<T> {

    @Override
    public void close() throws Exception {

    }

    @Override
    public void write(int rowIdx, T row) throws IOException {

    }

    @Override
    public T read(int rowIdx) throws IOException {
        return null;
    }

    @Override
    public Iterator<T> iterator() {
        return null;
    }

    @Override
    public void update(int rowIdx, T row) throws IOException {

    }

}
