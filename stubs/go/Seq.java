/*
 * Stand-in for the Go runtime binding (gomobile's go.Seq) that the generated dravofen classes and
 * the engine call. There is no Go library here: it keeps the context and counts the references
 * the Java side holds on each Go object.
 */
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
    public interface Proxy { int incRefnum(); }

    private static final Map<Integer, Integer> refs = new HashMap<>();
    private static Object context;

    public static void touch() {}

    public static void setContext(Object value) { context = value; }

    public static synchronized void trackGoRef(int refnum, Proxy proxy) { refs.merge(refnum, 1, Integer::sum); }

    public static synchronized void incGoRef(int refnum, Proxy proxy) { refs.merge(refnum, 1, Integer::sum); }
}
