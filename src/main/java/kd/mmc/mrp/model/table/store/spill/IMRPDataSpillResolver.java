/*
 * Contract for spill storage: rows are written, read and replaced by row index, iterated, and
 * released through close.
 */
package kd.mmc.mrp.model.table.store.spill;

import java.io.IOException;

public interface IMRPDataSpillResolver<T> extends AutoCloseable, Iterable<T> {

    public void write(int rowIdx, T row) throws IOException;

    public T read(int rowIdx) throws IOException;

    public void update(int rowIdx, T row) throws IOException;

}
