/*
 * Reads a file stored as consecutive 16 KiB blocks through Lucene's BufferedIndexInput, which
 * calls seekInternal and readInternal to refill its own buffer. Blocks come from an LRU page cache
 * that FDBDirectory.openInput fills with every block before setting the total length. A block
 * evicted from the cache is fetched again singly from the database. The read position is kept as a
 * block index plus an offset inside that block.
 */
package sytanix;

import com.apple.foundationdb.Database;
import com.apple.foundationdb.tuple.Tuple;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.lucene.store.BufferedIndexInput;

public class FDBIndexInput extends BufferedIndexInput {

    /**
     * 3200 blocks of 16 KiB cap the cache at 50 MiB per input.
     */
    private static final int MAX_ENTRIES = 3200;

    private static final int BLOCK_SIZE = 16 * 1024;

    /**
     * Access order makes this map LRU, and removeEldestEntry drops the least recently used block
     * once size exceeds MAX_ENTRIES.
     */
    private final Map<Long, byte[]> pageCache = Collections.synchronizedMap(new LinkedHashMap<Long, byte[]>(16, 0.75f, true) {

        private static final long serialVersionUID = 3003265732029038699L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, byte[]> eldest) {
            return size() > MAX_ENTRIES;
        }

    });

    private final Database db;

    private final Tuple key;

    /**
     * Block index and the offset within it; seekInternal sets them and readInternal advances them.
     */
    private long entryNum = 0;

    private int entryOffSet = 0;

    private long length = 0;

    /**
     * Bytes copied so far, used only in the printed progress and reset by close.
     */
    private int total_bytes_read = 0;

    public FDBIndexInput(Database db, Tuple key) {
        super("fdb_in", BLOCK_SIZE);
        this.db = db;
        this.key = key;
    }


    @Override
    protected void readInternal(byte[] b, int offset, int length) throws IOException {
        System.out.println("Total Need to be read: " + this.length);
        System.out.println("read internal: " + key + " pageNumber: " + entryNum);
        int copyLength;
        int b_size = offset + length;
        System.out.println("byte array size: "+ b_size);
        byte[] entry;
        // Copying continues across consecutive blocks until b is filled or getPage returns null
        // past the end.
        while((entry = getPage(entryNum)) != null){
            System.out.println("Start while loop entrynum: " + entryNum);
            copyLength = entry.length - entryOffSet;
            System.out.println("copyLength: "+ copyLength);
            System.out.println("copyLength: "+ copyLength);
            // b_size is the end index in b; this branch runs when the rest of the block fits.
            if(b_size >= offset + copyLength){
                /* Buffer has room for the rest of the entry, so copy all of it and move to the next entry */
                System.arraycopy(entry, entryOffSet, b, offset, copyLength);
                entryOffSet = 0;
                offset += copyLength;
                entryNum += 1;
                total_bytes_read += copyLength;
                System.out.println("Buffer big enough so copy remaining bytes: "+ copyLength);
                System.out.println("Remaining: "+ (this.length - total_bytes_read));
            } else{
                /* Buffer does not have enough space, so copy whatever fits and stop */
                int copyUpTo = b_size - offset;
                System.arraycopy(entry, entryOffSet, b, offset, copyUpTo);
                entryOffSet += copyUpTo;
                total_bytes_read += copyUpTo;
                System.out.println("Buffer space not big enough so only copy a portion: "+ copyUpTo);
                System.out.println("Remaining: "+ (this.length - total_bytes_read));
                break;
            }
        }
    }

    @Override
    protected void seekInternal(long pos) throws IOException {
        // This relies on every block but the last being exactly BLOCK_SIZE: pos 40000 gives block
        // 2, offset 7232.
        this.entryNum = pos / BLOCK_SIZE;
        this.entryOffSet = (int) (pos % BLOCK_SIZE);
    }

    @Override
    public void close() throws IOException {
        total_bytes_read = 0;
    }

    @Override
    public long length() {
        return length;
    }

    protected void setLength(long length) {
        this.length = length;
    }

    private byte[] getPage(long i) {
        byte[] entry = pageCache.get(i);
        // With length 40000, block 2 (starting at 32768) is fetched, but block 3 (starting at
        // 49152) yields null, which ends readInternal's loop.
        if (entry == null && i * BLOCK_SIZE < length) {
            /* Page was evicted from the cache, so fetch it again */
            entry = db.run(txn -> txn.get(key.add(i).pack()).join());
            addToCache(i, entry);
        }
        return entry;
    }

    protected void addToCache(long i, byte[] entry) {
        // An existing entry is kept; put may evict the least recently used block.
        if (!pageCache.containsKey(i)) {
            pageCache.put(i, entry);
        }
    }
}
