/*
 * Writes a file as numbered 16 KiB blocks. Bytes pass through an OutputStreamIndexOutput, which
 * supplies the file pointer and checksum, into an in-memory buffer. Once that buffer reaches 8
 * MiB, its full blocks are written in one transaction and the tail is kept. close writes
 * everything left, including the last block.
 */
package sytanix;

import com.apple.foundationdb.Database;
import com.apple.foundationdb.tuple.Tuple;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.OutputStreamIndexOutput;

public class FDBIndexOutput extends IndexOutput {
    private static final int TXN_SIZE = 8 * 1024 * 1024;
    private static final int BLOCK_SIZE = 16 * 1024;

    private final Database db;
    private final Tuple key;
    private final ByteArrayOutputStream bout;
    private final OutputStreamIndexOutput out;
    private int blockNumber = 0;

    public FDBIndexOutput(Database db, Tuple key) {
        // The resource name is the last tuple element, the file name.
        super("fdb_out", key.getString(key.size() - 1));
        this.db = db;
        this.key = key;
        this.bout = new ByteArrayOutputStream(TXN_SIZE);
        // The inner output adds its own BLOCK_SIZE buffer, so bout can lag behind the file pointer
        // until close.
        this.out = new OutputStreamIndexOutput("fdb", null, bout, BLOCK_SIZE);
    }

    @Override
    public void close() throws IOException {
        // The inner output is closed first so its buffered bytes reach bout before the final
        // flush.
        out.close();
        flush(true);
    }

    @Override
    public long getFilePointer() {
        return out.getFilePointer();
    }

    @Override
    public long getChecksum() throws IOException {
        return out.getChecksum();
    }

    @Override
    public void writeByte(byte b) throws IOException {
        // The check runs before the write, so bout can pass 8 MiB by one write's worth.
        maybeFlush(false);
        out.writeByte(b);
    }

    @Override
    public void writeBytes(byte[] b, int offset, int length) throws IOException {
        maybeFlush(false);
        out.writeBytes(b, offset, length);
    }

    private void maybeFlush(boolean flushFinalBlock) {
        if (bout.size() >= TXN_SIZE) {
            flush(flushFinalBlock);
        }
    }

    private void flush(boolean flushFinalBlock) {
        byte[] buf = bout.toByteArray();
        int blocksWritten = db.run(txn -> {
            // Counting from a local copy means a retried transaction rewrites the same keys;
            // blockNumber advances only after commit.
            int block = blockNumber;
            int off = 0;
            // Strictly greater always holds back a tail: 40000 bytes write 2 blocks and keep 7232,
            // while 32768 bytes write 1 block and keep 16384.
            for (int remaining = buf.length; remaining > BLOCK_SIZE; remaining -= BLOCK_SIZE) {
                txn.set(key.add(block++).pack(), Arrays.copyOfRange(buf, off, off + BLOCK_SIZE));
                off += BLOCK_SIZE;
            }
            return block - blockNumber;
        });
        blockNumber += blocksWritten;
        int finalBlockLength = buf.length - blocksWritten * BLOCK_SIZE;
        if (flushFinalBlock) {
            db.run(txn -> {
                txn.set(key.add(blockNumber).pack(), Arrays.copyOfRange(buf, buf.length - finalBlockLength, buf.length));
                return null;
            });
            blockNumber++;
        } else {
            // Moving the tail to the start of bout makes the next flush begin on a block boundary.
            bout.reset();
            bout.write(buf, buf.length - finalBlockLength, finalBlockLength);
        }
    }
}
