/*
 * Indexes each line of standard input as one document in an FDBDirectory over an in-memory
 * database and commits. It then opens the same database and subspace through a new FDBDirectory,
 * runs a single-term search for args[0], and prints the hit count, up to ten matching lines and
 * the stored file names.
 */
package sytanix;

import com.apple.foundationdb.Database;
import com.apple.foundationdb.tuple.Tuple;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;

/** Indexes the lines of standard input into an FDBDirectory and searches them for the word given. */
public class Example {
    public static void main(String[] args) throws Exception {
        Database db = InMemoryFDB.open();
        Tuple subspace = Tuple.from("example");

        try (IndexWriter writer = new IndexWriter(new FDBDirectory(db, subspace), new IndexWriterConfig(new StandardAnalyzer()))) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                Document doc = new Document();
                // Field.Store.YES keeps the raw line so that get("text") can print it, while
                // StandardAnalyzer lowercases the indexed tokens.
                doc.add(new TextField("text", line, Field.Store.YES));
                writer.addDocument(doc);
            }
            writer.commit();
        }

        FDBDirectory dir = new FDBDirectory(db, subspace);
        try (DirectoryReader reader = DirectoryReader.open(dir)) {
            IndexSearcher searcher = new IndexSearcher(reader);
            // TermQuery is not analyzed, so the word must match a lowercased token exactly: for
            // the line "The Fox", "fox" hits and "Fox" does not. With no argument, args[0] throws
            // only after all input has been indexed.
            TopDocs hits = searcher.search(new TermQuery(new Term("text", args[0])), 10);
            System.out.println("hits: " + hits.totalHits);
            for (ScoreDoc hit : hits.scoreDocs) {
                System.out.println(searcher.doc(hit.doc).get("text"));
            }
        }
        System.out.println("files: " + Arrays.toString(dir.listAll()));
    }
}
