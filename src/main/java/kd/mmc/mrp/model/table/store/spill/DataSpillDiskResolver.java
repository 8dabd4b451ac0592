/*
 * Keeps spilled rows in two temporary files: a data file of rows, each Hessian2-serialized and
 * gzip-compressed and appended back to back, and an index file of fixed 12-hex-digit records
 * holding each entry's end offset. Entries are numbered from prefix, the row index of the first
 * write, so entry k's bytes run from the end of entry k-1 to its own end. update appends the new
 * form as a fresh entry and records the mapping in updates, which read follows before seeking. The
 * iterator reads rows back through read, and close deletes both files.
 */
package kd.mmc.mrp.model.table.store.spill;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import org.apache.commons.io.FilenameUtils;

@SuppressWarnings("unchecked")
public class DataSpillDiskResolver<T> implements IMRPDataSpillResolver<T> {

    public static final String MRP_TMP_DIR = FilenameUtils.normalize(System.getProperty("java.io.tmpdir") + File.separator + "mrp");

    /**
     * Encoding of a null row; decode turns a zero-length entry back into null.
     */
    private static final byte[] empty_bs = new byte[0];

    /**
     * Width of one index record; 12 hex digits allow end offsets up to 16^12 - 1 bytes.
     */
    private static int NORMALIZE_LENGTH = 12;

    private String fileName;

    private String indexFileName;

    private RandomAccessFile buffer;

    private RandomAccessFile indexBuffer;

    /**
     * Maps a row index to the entry of its latest rewritten copy, which was appended at the end of
     * the file, or of a row written after such copies.
     */
    private Map<Integer, Integer> updates = new HashMap<>();

    /**
     * End offset of the last entry, which is the number of bytes in the data file.
     */
    private long lastFilePos = 0L;

    /**
     * Entries appended so far, update copies included; prefix + spillCnt is the next free entry
     * slot.
     */
    private int spillCnt = 0;

    // entries appended by update, which are no rows of their own
    private int updateCnt = 0;

    /**
     * Row index of entry 0; -1 until the first write and again after close.
     */
    private int prefix = -1;

    public DataSpillDiskResolver() {
        // No file exists until the first write creates it.
        this.fileName = MRP_TMP_DIR + File.separator + UUID.randomUUID().toString().replaceAll("-", "") + ".dat";
        this.indexFileName = MRP_TMP_DIR + File.separator + UUID.randomUUID().toString().replaceAll("-", "") + ".idx";
    }

    @Override
    public void close() throws Exception {
        if (buffer != null) {
            buffer.close();
            new File(fileName).delete();
            indexBuffer.close();
            new File(indexFileName).delete();
            prefix = -1;
        }
    }

    @Override
    public void write(int rowIdx, T row) throws IOException {

        try (TraceSpan ts = Tracer.create("MRPDataResolver.spillWrite", "spillWrite")) {
            if (buffer == null) {
                // The first row written fixes prefix, and later rows are located by their distance
                // from it.
                this.prefix = rowIdx;
                buffer = new RandomAccessFile(ensureFile(fileName), "rw");
            }
            // A row whose index is not the next free slot is mapped to the slot it lands in:
            // prefix 3 with rows 3 and 4 and one update copy at slot 5 sends row 5 to slot 6.
            if (rowIdx != prefix + spillCnt)
                updates.put(rowIdx, prefix + spillCnt);
            spillCnt++;
            byte[] bytes = encode(row);
            buffer.write(bytes);

            if (indexBuffer == null)
                indexBuffer = new RandomAccessFile(ensureFile(indexFileName), "rw");

            lastFilePos += bytes.length;
            // Records the entry's end offset, e.g. entries of 40 and 55 bytes give 000000000028
            // and 00000000005f.
            indexBuffer.writeBytes(normalizeStrLen(lastFilePos));
        }
    }

    private String normalizeStrLen(long len) {
        char[] chars = new char[] {'0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'};
        char[] src = Long.toHexString(len).toCharArray();
        if (src.length > chars.length)
            throw new RuntimeException("mrprunner-overflow-failed: file size exceeded");
        // Right-aligns the hex digits in the zero-filled array, so 95 becomes 00000000005f.
        System.arraycopy(src, 0, chars, chars.length - src.length, src.length);
        return new String(chars);
    }

    private File ensureFile(String fp) throws IOException {
        File file = new File(fp);
        // An existing file is deleted; opening it in rw mode afterwards creates it again, empty.
        if (file.exists())
            file.delete();
        else {
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        return file;
    }

    @Override
    public T read(int rowIdx) throws IOException {

        try (TraceSpan ts = Tracer.create("MRPDataResolver.spillRead", "spillRead")) {
            if (buffer == null)
                return null;

            // Leads to the latest copy of an updated row, or to the real slot of a shifted row.
            Integer newRowIdx = updates.get(rowIdx);

            if (newRowIdx != null)
                rowIdx = newRowIdx;

            // save current positions
            long pos = indexBuffer.getFilePointer();
            long filePos = buffer.getFilePointer();

            // read indexFile
            byte[] bytes = new byte[NORMALIZE_LENGTH];

            long len = -1;

            if (rowIdx < prefix)
                throw new RuntimeException(
                    String.format("mrprunner-load-spill-data-error: wrong rowIdx(%s), may be in memory?", rowIdx));

            // Entry 0 starts at offset 0, so its end offset is also its length.
            if (rowIdx == prefix) {
                indexBuffer.seek(0);
                indexBuffer.read(bytes);
                len = Long.valueOf(new String(bytes), 16);
                buffer.seek(0L);
            } else {
                // Record k-1 holds entry k's start offset, and the next record, read straight
                // after, holds its end: for entry 2 the records at bytes 12 and 24 give offsets
                // whose difference is the length.
                indexBuffer.seek((rowIdx - prefix - 1) * NORMALIZE_LENGTH);
                indexBuffer.read(bytes);
                len = Long.valueOf(new String(bytes), 16);
                buffer.seek(len);
                indexBuffer.read(bytes);
                len = Long.valueOf(new String(bytes), 16) - len;
            }
            // restore positions
            indexBuffer.seek(pos);
            bytes = new byte[(int)len];
            buffer.read(bytes);
            buffer.seek(filePos);
            return (T)decode(bytes);
        }

    }

    @Override
    public void update(int rowIdx, T row) throws IOException {
        // Before any write there is no entry to replace.
        if (buffer == null)
            return;

        // the updated row is appended as a new entry after the last spilled one
        int newRowIdx = prefix + spillCnt;
        write(newRowIdx, row);
        // The old entry stays in the file unread; updateCnt keeps the copy out of the iterator's
        // row count.
        updates.put(rowIdx, newRowIdx);
        updateCnt++;

    }

    private byte[] encode(Object val) {
        if (val == null)
            return empty_bs;
        try {
            byte[] bs;
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
            try (GZIPOutputStream gos = new GZIPOutputStream(bos);) {
                Hessian2Output output = new Hessian2Output(gos);
                output.writeObject(val);
                output.getBytesOutputStream().flush();
                output.close();
                // finish writes the gzip trailer before the bytes are taken, so the entry
                // decompresses completely.
                gos.finish();
                bs = bos.toByteArray();
            }
            return bs;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private final Object decode(byte[] bs) {
        if (bs == null || bs.length == 0)
            return null;
        try {
            Object result;
            try (InputStream is = new ByteArrayInputStream(bs); GZIPInputStream gis = new GZIPInputStream(is)) {
                Hessian2Input input = new Hessian2Input(gis);
                Object ret = input.readObject();
                input.close();
                result = ret;
            }
            return result;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Iterator<T> iterator() {
        return new InnerIterator();
    }

    @Override
    public String toString() {
        // The size counts update copies as well as rows.
        return "path: " + fileName + ", spill size: " + spillCnt;
    }

    private class InnerIterator implements Iterator<T> {

        private int idx = 0;

        @Override
        public boolean hasNext() {
            // Update copies are entries but not rows, so 4 entries with 1 copy give 3 rows.
            return idx < spillCnt - updateCnt;
        }

        @Override
        public T next() {
            try {
                // Goes through read, so updated rows come back in their latest form.
                return read(prefix + idx++);
            } catch (IOException e) {
                throw new KDBizException(e, new ErrorCode("FAILED_TO_READ_SPILL_DATAS", "FAILED_TO_READ_SPILL_DATAS"));
            }

        }

    }

}
