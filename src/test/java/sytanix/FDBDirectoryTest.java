package sytanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.apple.foundationdb.Database;
import com.apple.foundationdb.tuple.Tuple;

import java.io.IOException;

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
}
