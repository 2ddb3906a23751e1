/*
 * Stand-in for a FoundationDB cluster: no FoundationDB server or native client library (libfdb_c)
 * can be installed here, so this keeps the keys in memory and hands out a real
 * com.apple.foundationdb.Database that answers only what the project calls: run(Function), and on
 * its Transaction get, set, clear(byte[]), clear(Range) and getRange(Range). Every other method
 * throws UnsupportedOperationException. Each run is one transaction: it sees its own writes, they
 * are kept only if it returns normally, and runs do not interleave.
 */
package sytanix;

import com.apple.foundationdb.Database;
import com.apple.foundationdb.KeyValue;
import com.apple.foundationdb.Range;
import com.apple.foundationdb.Transaction;
import com.apple.foundationdb.async.AsyncIterable;
import com.apple.foundationdb.async.AsyncIterator;
import com.apple.foundationdb.tuple.ByteArrayUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

public final class InMemoryFDB {
    private TreeMap<byte[], byte[]> store = new TreeMap<>(ByteArrayUtil::compareUnsigned);

    private InMemoryFDB() {
    }

    public static Database open() {
        InMemoryFDB fdb = new InMemoryFDB();
        return proxy(Database.class, (proxy, method, args) -> {
            if (!method.getName().equals("run")) {
                throw new UnsupportedOperationException("Database." + method.getName());
            }
            synchronized (fdb) {
                TreeMap<byte[], byte[]> writes = new TreeMap<>(fdb.store);
                @SuppressWarnings("unchecked")
                Object result = ((Function<Transaction, Object>) args[0]).apply(transaction(writes));
                fdb.store = writes;
                return result;
            }
        });
    }

    private static Transaction transaction(TreeMap<byte[], byte[]> kvs) {
        return proxy(Transaction.class, (proxy, method, args) -> {
            switch (method.getName()) {
                case "get":
                    return CompletableFuture.completedFuture(kvs.get((byte[]) args[0]));
                case "set":
                    // This stub accepts keys and values of any size, unlike FoundationDB, which
                    // rejects keys over 10,000 bytes and values over 100,000 bytes.
                    kvs.put(((byte[]) args[0]).clone(), ((byte[]) args[1]).clone());
                    return null;
                case "clear":
                    if (args[0] instanceof Range) {
                        range(kvs, (Range) args[0]).clear();
                    } else {
                        kvs.remove((byte[]) args[0]);
                    }
                    return null;
                case "getRange":
                    List<KeyValue> result = new ArrayList<>();
                    for (Map.Entry<byte[], byte[]> e : range(kvs, (Range) args[0]).entrySet()) {
                        result.add(new KeyValue(e.getKey(), e.getValue()));
                    }
                    return iterable(result);
                default:
                    throw new UnsupportedOperationException("Transaction." + method.getName());
            }
        });
    }

    private static Map<byte[], byte[]> range(TreeMap<byte[], byte[]> kvs, Range range) {
        return kvs.subMap(range.begin, true, range.end, false);
    }

    private static AsyncIterable<KeyValue> iterable(List<KeyValue> list) {
        return new AsyncIterable<KeyValue>() {
            @Override
            public AsyncIterator<KeyValue> iterator() {
                Iterator<KeyValue> it = list.iterator();
                return new AsyncIterator<KeyValue>() {
                    @Override
                    public CompletableFuture<Boolean> onHasNext() {
                        return CompletableFuture.completedFuture(it.hasNext());
                    }

                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public KeyValue next() {
                        return it.next();
                    }

                    @Override
                    public void cancel() {
                    }
                };
            }

            @Override
            public CompletableFuture<List<KeyValue>> asList() {
                return CompletableFuture.completedFuture(new ArrayList<>(list));
            }
        };
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }
}
