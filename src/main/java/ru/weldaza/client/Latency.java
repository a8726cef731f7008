/*
 * Caches measured latencies per server key, optionally prefixed with a generation string, for five
 * minutes and at most 512 entries. Writers build new maps under a lock and publish them through
 * volatile fields, so readers never take the lock.
 */
package ru.weldaza.client;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Latency {
    private static volatile Map<String, Long> values = Collections.emptyMap();
    private static volatile Map<String, Long> times = Collections.emptyMap();

    static String key(JSONObject server) { return ProfileKey.of(server); }
    static long value(JSONObject server) { return lookup(key(server)); }
    static long value(JSONObject server, String generation) { return lookup(generation + "|" + key(server)); }
    /**
     * Returns -2 when the entry is missing, has no latency, or is older than five minutes.
     */
    private static long lookup(String identity) {
        Long time = times.get(identity);
        Long latency = values.get(identity);
        if (time == null
                || System.currentTimeMillis() - time > 5 * 60_000L
                || latency == null) return -2;
        return latency;
    }
    private static synchronized void put(String identity, long latency) {
        Map<String, Long> nextValues = new LinkedHashMap<>(values);
        Map<String, Long> nextTimes = new LinkedHashMap<>(times);
        nextValues.put(identity, latency);
        nextTimes.put(identity, System.currentTimeMillis());
        // Eviction follows insertion order, and re-putting a key keeps its first position, so the
        // earliest-added key goes first even if it was just updated.
        while (nextValues.size() > 512) {
            String oldest = nextValues.keySet().iterator().next();
            nextValues.remove(oldest);
            nextTimes.remove(oldest);
        }
        values = Collections.unmodifiableMap(nextValues);
        times = Collections.unmodifiableMap(nextTimes);
    }
    static void record(JSONObject server, long latency) {
        // Only non-negative latencies are stored here.
        if (server != null && latency >= 0) put(key(server), latency);
    }
    static void attempt(JSONObject server, String generation, long latency) {
        if (server == null) return;
        // Any value, including a negative one, is stored under both the generation-qualified key
        // and the plain key.
        put(generation + "|" + key(server), latency);
        put(key(server), latency);
    }

    static boolean allFresh(JSONArray servers, List<Integer> indexes, String generation) {
        for (int index : indexes) {
            Long time = times.get(generation + "|" + key(servers.optJSONObject(index)));
            // An entry exactly five minutes old counts as stale here; an empty index list returns
            // true.
            if (time == null || System.currentTimeMillis() - time >= 5 * 60_000L) return false;
        }
        return true;
    }

    static void refresh(JSONArray servers) {
        // Сетевые проверки здесь не выполняются.
    }
}
