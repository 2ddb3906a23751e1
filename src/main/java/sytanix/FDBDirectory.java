/*
 * Stores Lucene index files in FoundationDB under one subspace split into three parts. "dir" holds
 * one empty-valued key per file name. "data" holds file contents as numbered blocks keyed by name
 * and block index. "lock" holds lock keys. createOutput registers a name and returns an
 * FDBIndexOutput that writes the blocks; openInput reads every block of a file in one transaction,
 * preloads them into an FDBIndexInput's cache and sets its length. Each operation runs in its own
 * db.run transaction, and each lock stores a random 32-byte token so that only its holder can
 * release it.
 */
package sytanix;

import com.apple.foundationdb.Database;
import com.apple.foundationdb.KeyValue;
import com.apple.foundationdb.Range;
import com.apple.foundationdb.async.AsyncIterator;
import com.apple.foundationdb.tuple.Tuple;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.lucene.index.IndexFileNames;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.Lock;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.store.LockReleaseFailedException;

public class FDBDirectory extends Directory {
    /**
     * One shared generator produces the owner tokens for every lock taken through any instance.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private final Database db;
    /**
     * Keys here are (subspace..., "dir", name) with an empty value; the key's presence alone marks
     * the file as existing.
     */
    private final Tuple dirSubspace;
    /**
     * Keys here are (subspace..., "data", name, blockIndex), each holding one block of file bytes.
     */
    private final Tuple dataSubspace;
    private final Tuple lockSubspace;
    /**
     * Atomic, so concurrent createTempOutput calls on this instance draw distinct suffix numbers.
     */
    private final AtomicLong nextTempFileCounter = new AtomicLong();

    public FDBDirectory(Database db, Tuple subspace) {
        this.db = db;
        this.dirSubspace = subspace.add("dir");
        this.dataSubspace = subspace.add("data");
        this.lockSubspace = subspace.add("lock");
    }


    @Override
    public String[] listAll() throws IOException {
        // Only the packed keys are gathered inside the transaction; decoding them into names
        // happens afterwards.
        List<byte[]> kvs = db.run(txn -> {
            List<byte[]> keys = new ArrayList<>();
            AsyncIterator<KeyValue> iterator = txn.getRange(dirSubspace.range()).iterator();
            while (iterator.hasNext()) {
                KeyValue kv = iterator.next();
                keys.add(kv.getKey());
            }
            return keys;
        });
        String[] result = new String[kvs.size()];
        for (int i = 0; i < result.length; i++) {
            // The name is the tuple element just after the dir prefix: with subspace ("idx"),
            // dirSubspace is ("idx","dir") of size 2, so the name is element 2.
            result[i] = Tuple.fromBytes(kvs.get(i)).getString(dirSubspace.size());
        }
        return result;
    }

    @Override
    public void deleteFile(String name) throws IOException {
        // Blocks and directory entry are cleared in the same transaction, so both go or neither
        // does; clearing a name that is not present raises no error.
        Range dataRange = dataSubspace.add(name).range();
        byte[] fileKey = dirSubspace.add(name).pack();
        db.run(txn -> {
            txn.clear(dataRange);
            txn.clear(fileKey);
            return null;
        });
    }

    @Override
    public long fileLength(String name) throws IOException {
        // The length comes from opening the file, which reads all its blocks; a missing file
        // therefore raises FileNotFoundException here.
        return openInput(name, null).length();
    }

    @Override
    public IndexOutput createOutput(String name, IOContext ioContext) throws IOException {
        byte[] key = dirSubspace.add(name).pack();
        // The existence check and the marker write share one transaction, so FoundationDB's
        // conflict detection makes a racing creator retry, see the key, and fail.
        boolean exists = db.run(txn -> {
            try {
                if (txn.get(key).get() != null) {
                    return true;
                }
            } catch (InterruptedException | ExecutionException e) {
                return false;
            }
            txn.set(key, new byte[0]);
            return false;
        });
        if (exists) {
            throw new FileAlreadyExistsException(name + " already exists");
        }

        // The marker is already committed, so listAll shows the name before any data block is
        // written.
        return new FDBIndexOutput(db, dataSubspace.add(name));
    }

    @Override
    public IndexOutput createTempOutput(String prefix, String suffix, IOContext ioContext) throws IOException {
        while (true) {
            // The counter is written in base 36: prefix "_0", suffix "x" and counter 37 give
            // "_0_x_11.tmp".
            String name = IndexFileNames.segmentFileName(prefix, suffix + "_" + Long.toString(nextTempFileCounter.getAndIncrement(), Character.MAX_RADIX), "tmp");
            try {
                // A name collision surfaces as FileAlreadyExistsException, and the loop moves on
                // to the next counter value, which only grows.
                return createOutput(name, ioContext);
            } catch (FileAlreadyExistsException e) {
                // name in use, try the next one
            }
        }
    }

    @Override
    public void sync(Collection<String> names) throws IOException {

    }

    @Override
    public void syncMetaData() throws IOException {

    }

    @Override
    public void rename(String source, String dest) throws IOException {
        Tuple sourceData = dataSubspace.add(source);
        Tuple destData = dataSubspace.add(dest);
        // Copying the blocks, clearing the source and moving the directory entry all happen in one
        // transaction.
        boolean renamed = db.run(txn -> {
            boolean found = false;
            AsyncIterator<KeyValue> iterator = txn.getRange(sourceData.range()).iterator();
            while (iterator.hasNext()) {
                KeyValue kv = iterator.next();
                // The block index is the long at position sourceData.size() of the source key,
                // re-appended under the destination name.
                txn.set(destData.add(Tuple.fromBytes(kv.getKey()).getLong(sourceData.size())).pack(), kv.getValue());
                found = true;
            }
            // A source with no data blocks counts as missing even if its directory entry exists,
            // and nothing is changed.
            if (!found) {
                return false;
            }
            txn.clear(sourceData.range());
            txn.clear(dirSubspace.add(source).pack());
            txn.set(dirSubspace.add(dest).pack(), new byte[0]);
            return true;
        });
        if (!renamed) {
            throw new FileNotFoundException(source + " does not exist");
        }
    }

    @Override
    public IndexInput openInput(String name, IOContext ioContext) throws IOException {
        FDBIndexInput input = new FDBIndexInput(db, dataSubspace.add(name));
        // Range order equals stored block order because the tuple encoding sorts longs
        // numerically, so entryNum matches each block's stored index when blocks run contiguously
        // from 0.
        long length = db.run(txn -> {
            long totalLen = 0;
            long entryNum = 0;
            AsyncIterator<KeyValue> iterator = txn.getRange(dataSubspace.add(name).range()).iterator();
            while (iterator.hasNext()) {
                KeyValue kv = iterator.next();
                byte[] value = kv.getValue();
                input.addToCache(entryNum, value);
                totalLen += value.length;
                entryNum++;
            }
            return totalLen;
        });
        // Zero total bytes covers both an absent name and one whose blocks hold no bytes.
        if (length == 0) {
            throw new FileNotFoundException(name + " does not exist");
        }
        // The length must be set before any read, because getPage only fetches pages that start
        // below it.
        input.setLength(length);
        return input;
    }

    @Override
    public void close() throws IOException {

    }

    @Override
    public Lock obtainLock(String name) throws IOException {
        Tuple lockKey = lockSubspace.add(name);
        byte[] key = lockKey.pack();
        byte[] value = randomValue();
        // The check and the set share one transaction; any existing value, or a failed read, means
        // the lock is not acquired.
        boolean lockAcquired = db.run(txn -> {
            try {
                if (txn.get(key).get() != null) {
                    return false;
                }
            } catch (InterruptedException | ExecutionException e) {
                return false;
            }
            txn.set(key, value);
            return true;
        });

        if (!lockAcquired) {
            throw new LockObtainFailedException("Lock already acquired on " + lockKey);
        }

        return new FDBLock(db, key, value);
    }

    private byte[] randomValue() {
        byte[] result = new byte[32];
        RANDOM.nextBytes(result);
        return result;
    }

    /**
     * Lock handle that keeps the key and this holder's token for later release and validation.
     */
    private class FDBLock extends Lock {
        private final Database db;
        private final byte[] key;
        private final byte[] value;

        private FDBLock(Database db, byte[] key, byte[] value) {
            this.db = db;
            this.key = key;
            this.value = value;
        }

        @Override
        public void close() throws IOException {
            boolean released = db.run(txn -> {
                try {
                    // The key is cleared only when it still holds this holder's token, so a lock
                    // now held by someone else is left in place; a mismatch, an absent key or a
                    // failed read all raise LockReleaseFailedException.
                    if (Arrays.equals(txn.get(key).get(), value)) {
                        txn.clear(key);
                        return true;
                    } else {
                        return false;
                    }
                } catch (InterruptedException | ExecutionException e) {
                    return false;
                }
            });
            if (!released) {
                throw new LockReleaseFailedException("Lock release failed.");
            }
        }

        @Override
        public void ensureValid() throws IOException {
            // An absent key or a failed read yields null and "not valid"; a different token yields
            // "not ours".
            byte[] value = db.run(txn -> {
                try {
                    return txn.get(key).get();
                } catch (InterruptedException | ExecutionException e) {
                    return null;
                }
            });
            if (value == null) {
                throw new IOException("Lock is not valid.");
            }
            if (!Arrays.equals(value, this.value)) {
                throw new IOException("Lock is not ours.");
            }
        }
    }

}
