/*
 * Exercises FDBDirectory against a fresh in-memory database: a full Lucene write, commit and
 * search round trip, write-lock exclusivity, listing, length, deletion and renaming of files,
 * unique temporary output names, and reading bytes back by position and in pieces. The write and
 * read helpers create files of seeded random bytes and read whole files back, so each test
 * compares what it wrote with what the directory returns.
 */
package sytanix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.apple.foundationdb.Database;
import com.apple.foundationdb.tuple.Tuple;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.Lock;
import org.apache.lucene.store.LockObtainFailedException;
import org.junit.Test;

public class FDBDirectoryTest {
    /**
     * JUnit 4 builds a new instance for every test method, so each test starts with an empty store
     * and never sees another test's files.
     */
    private final Database db = InMemoryFDB.open();
    private final FDBDirectory dir = new FDBDirectory(db, Tuple.from("test"));

    @Test
    public void committedDocumentsAreFound() throws IOException {
        try (IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(new StandardAnalyzer()))) {
            for (String line : new String[] {"the quick brown fox", "lazy dog sleeps", "fox and dog"}) {
                Document doc = new Document();
                doc.add(new TextField("text", line, Field.Store.YES));
                writer.addDocument(doc);
            }
            writer.commit();
        }
        // A new FDBDirectory over the same subspace must see the committed index, so the data has
        // to come from the database, not from the writer's directory object.
        try (DirectoryReader reader = DirectoryReader.open(new FDBDirectory(db, Tuple.from("test")))) {
            IndexSearcher searcher = new IndexSearcher(reader);
            // "fox" occurs in the first and third lines, which gives 2, and no line contains
            // "cat", which gives 0.
            assertEquals(2, searcher.count(new TermQuery(new Term("text", "fox"))));
            assertEquals(0, searcher.count(new TermQuery(new Term("text", "cat"))));
        }
    }

    @Test
    public void lockIsHeldUntilClosed() throws IOException {
        Lock lock = dir.obtainLock("write.lock");
        assertThrows(LockObtainFailedException.class, () -> dir.obtainLock("write.lock"));
        // A second directory over the same subspace is refused as well, so the lock holds across
        // instances, not only within one object.
        assertThrows(LockObtainFailedException.class, () -> new FDBDirectory(db, Tuple.from("test")).obtainLock("write.lock"));
        lock.ensureValid();
        lock.close();
        assertThrows(IOException.class, lock::ensureValid);
        dir.obtainLock("write.lock").close();
    }

    @Test
    public void filesAreListedOnceAndDeleted() throws IOException {
        // "b" is created first and is the larger file, so expecting {"a", "b"} checks that listAll
        // returns sorted names, each of them once.
        write("b", 40000);
        write("a", 10);
        assertArrayEquals(new String[] {"a", "b"}, dir.listAll());
        assertEquals(40000, dir.fileLength("b"));
        // Creating an output under a name that already exists fails instead of overwriting the
        // file.
        assertThrows(IOException.class, () -> dir.createOutput("b", IOContext.DEFAULT));
        dir.deleteFile("b");
        assertArrayEquals(new String[] {"a"}, dir.listAll());
        assertThrows(FileNotFoundException.class, () -> dir.openInput("b", IOContext.DEFAULT));
    }

    @Test
    public void renameMovesFileAndTempOutputsGetNewNames() throws IOException {
        byte[] bytes = write("pending_segments_1", 20000);
        dir.rename("pending_segments_1", "segments_1");
        assertArrayEquals(new String[] {"segments_1"}, dir.listAll());
        assertArrayEquals(bytes, read("segments_1"));
        assertThrows(FileNotFoundException.class, () -> dir.openInput("pending_segments_1", IOContext.DEFAULT));

        // Two temporary outputs with the same prefix and suffix, open at the same time, must get
        // different names. Each name must start with the prefix, end with .tmp and appear in
        // listAll after closing.
        IndexOutput first = dir.createTempOutput("_0", "sort", IOContext.DEFAULT);
        IndexOutput second = dir.createTempOutput("_0", "sort", IOContext.DEFAULT);
        first.writeByte((byte) 1);
        second.writeByte((byte) 2);
        first.close();
        second.close();
        assertNotEquals(first.getName(), second.getName());
        for (IndexOutput out : new IndexOutput[] {first, second}) {
            assertTrue(out.getName(), out.getName().startsWith("_0") && out.getName().endsWith(".tmp"));
            assertTrue(Arrays.asList(dir.listAll()).contains(out.getName()));
        }
    }

    @Test
    public void fileBytesReadBackAsWritten() throws IOException {
        // 4 * 16384 = 65536 bytes. After a seek to 40000 and back to 0, reading 20000 and then
        // 45536 bytes checks that the second read continues where the first one stopped.
        byte[] bytes = write("blocks", 4 * 16384);
        assertArrayEquals(bytes, read("blocks"));
        try (IndexInput in = dir.openInput("blocks", IOContext.DEFAULT)) {
            in.seek(40000);
            assertEquals(bytes[40000], in.readByte());
            in.seek(0);
            byte[] start = new byte[bytes.length];
            in.readBytes(start, 0, 20000);
            byte[] rest = new byte[bytes.length];
            in.readBytes(rest, 0, bytes.length - 20000);
            assertArrayEquals(Arrays.copyOf(bytes, 20000), Arrays.copyOf(start, 20000));
            assertArrayEquals(Arrays.copyOfRange(bytes, 20000, bytes.length), Arrays.copyOf(rest, bytes.length - 20000));
        }

        // Writing 53,000,000 bytes one at a time checks a file far larger than the others, through
        // a write path other than writeBytes.
        byte[] large = new byte[53000000];
        new Random(1).nextBytes(large);
        try (IndexOutput out = dir.createOutput("large", IOContext.DEFAULT)) {
            for (byte b : large) {
                out.writeByte(b);
            }
        }
        assertArrayEquals(large, read("large"));
    }

    private byte[] read(String name) throws IOException {
        try (IndexInput in = dir.openInput(name, IOContext.DEFAULT)) {
            // The long length is cast to int, which works for these files because they are all
            // well under Integer.MAX_VALUE bytes.
            byte[] bytes = new byte[(int) in.length()];
            in.readBytes(bytes, 0, bytes.length);
            return bytes;
        }
    }

    private byte[] write(String name, int length) throws IOException {
        byte[] bytes = new byte[length];
        // Seeding with the length means the same length always gives the same bytes, so a failure
        // reproduces.
        new Random(length).nextBytes(bytes);
        try (IndexOutput out = dir.createOutput(name, IOContext.DEFAULT)) {
            out.writeBytes(bytes, bytes.length);
        }
        return bytes;
    }
}
