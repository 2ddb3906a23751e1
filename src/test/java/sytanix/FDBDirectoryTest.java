package sytanix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.apple.foundationdb.Database;
import com.apple.foundationdb.tuple.Tuple;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Random;

import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.Lock;
import org.apache.lucene.store.LockObtainFailedException;
import org.junit.Test;

public class FDBDirectoryTest {
    private final Database db = InMemoryFDB.open();
    private final FDBDirectory dir = new FDBDirectory(db, Tuple.from("test"));

    @Test
    public void lockIsHeldUntilClosed() throws IOException {
        Lock lock = dir.obtainLock("write.lock");
        assertThrows(LockObtainFailedException.class, () -> dir.obtainLock("write.lock"));
        assertThrows(LockObtainFailedException.class, () -> new FDBDirectory(db, Tuple.from("test")).obtainLock("write.lock"));
        lock.ensureValid();
        lock.close();
        assertThrows(IOException.class, lock::ensureValid);
        dir.obtainLock("write.lock").close();
    }

    @Test
    public void filesAreListedOnceAndDeleted() throws IOException {
        write("b", 40000);
        write("a", 10);
        assertArrayEquals(new String[] {"a", "b"}, dir.listAll());
        assertEquals(40000, dir.fileLength("b"));
        assertThrows(IOException.class, () -> dir.createOutput("b", IOContext.DEFAULT));
        dir.deleteFile("b");
        assertArrayEquals(new String[] {"a"}, dir.listAll());
        assertThrows(FileNotFoundException.class, () -> dir.openInput("b", IOContext.DEFAULT));
    }

    private byte[] write(String name, int length) throws IOException {
        byte[] bytes = new byte[length];
        new Random(length).nextBytes(bytes);
        try (IndexOutput out = dir.createOutput(name, IOContext.DEFAULT)) {
            out.writeBytes(bytes, bytes.length);
        }
        return bytes;
    }
}
