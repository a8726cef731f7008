/*
 * Records connection latency and failure times for each profile and mode, and uses them to reorder
 * candidate profile indices. All data lives in one JSONObject whose keys join the mode and
 * ProfileKey.of(profile). record writes into it, rank reads it back through measured and cooling,
 * and snapshot returns a copy made by reparsing its text. Every non-private method synchronizes on
 * the instance, so the shared map is only touched under that lock. Timestamps are milliseconds
 * supplied by the caller, so one ranking can use a single consistent now.
 */
package ru.weldaza.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SmartRoutes {
    /**
     * A measurement counts only while its checked time is under FRESH (five minutes) old. A
     * failure keeps the entry cooling for COOLDOWN (two minutes).
     */
    static final long FRESH = 300_000, COOLDOWN = 120_000;
    private final JSONObject entries;
    /**
     * A null argument starts an empty store. Otherwise the given object is used directly, and
     * record mutates it.
     */
    SmartRoutes(JSONObject json) { entries = json == null ? new JSONObject() : json; }
    /**
     * Example: mode "auto" and profile key K give the key "auto|K", so one profile keeps separate
     * statistics per mode.
     */
    private String key(JSONObject profile, String mode) { return mode + "|" + ProfileKey.of(profile); }
    private JSONObject entry(JSONObject profile, String mode) { return entries.optJSONObject(key(profile, mode)); }
    private boolean cooling(JSONObject p, String mode, long now) {
        JSONObject e = entry(p, mode); return e != null && recent(e.optLong("failed"), now, COOLDOWN);
    }
    /**
     * Returns the stored ms only when the entry's checked time is still fresh. A missing entry, a
     * stale check or a missing ms all give -1, which rank treats as unmeasured.
     */
    private long measured(JSONObject p, String mode, long now) {
        JSONObject e = entry(p, mode);
        return e != null && recent(e.optLong("checked"), now, FRESH) ? e.optLong("ms", -1) : -1;
    }
    /**
     * A non-negative ms stores the latency, stamps checked, and writes 0 to failed, so the profile
     * leaves cooldown at once. A negative ms only stamps failed and keeps the previous ms and
     * checked. Null profiles are ignored, and JSON errors are rethrown unchecked.
     */
    synchronized void record(JSONObject profile, String mode, long ms, long now) {
        if (profile == null) return;
        try {
            String k = key(profile, mode);
            JSONObject e = entries.optJSONObject(k);
            if (e == null) e = new JSONObject();
            if (ms >= 0) e.put("ms", ms).put("checked", now).put("failed", 0);
            else e.put("failed", now);
            e.put("updated", now);
            entries.put(k, e);
            // Evict the least recently updated entries beyond the cap.
            while (entries.length() > 128) {
                Iterator<String> it = entries.keys();
                String old = null;
                // Each eviction is a full scan. Entries without an updated field read as 0, so
                // they are removed first.
                long oldest = Long.MAX_VALUE;
                while (it.hasNext()) {
                    String candidate = it.next();
                    long updated = entries.optJSONObject(candidate).optLong("updated");
                    if (updated < oldest) {
                        oldest = updated;
                        old = candidate;
                    }
                }
                // If no entry has an updated time below Long.MAX_VALUE, nothing is picked and the
                // loop stops rather than spin.
                if (old == null) break;
                entries.remove(old);
            }
        } catch (JSONException exception) { throw new IllegalStateException(exception); }
    }
    /**
     * Same as the full overload with special false.
     */
    synchronized List<Integer> rank(JSONArray profiles, List<Integer> indices, String mode, String primary, long now) {
        return rank(profiles, indices, mode, primary, now, false);
    }
    /**
     * Copies indices, and returns them unchanged for non-automatic modes. Otherwise it first finds
     * best, the lowest fresh latency among profiles that are not cooling. It then sorts by these
     * keys in turn: non-cooling before cooling; in auto mode, lower StartupRoutes.priority; a
     * primary route within tolerance of best; measured before unmeasured; and finally ascending
     * latency.
     */
    synchronized List<Integer> rank(JSONArray profiles, List<Integer> indices, String mode, String primary, long now, boolean special) {
        List<Integer> ranked = new ArrayList<>(indices);
        if (!RoutePolicy.automatic(mode)) return ranked;
        long best = Long.MAX_VALUE;
        for (Integer index : ranked) {
            JSONObject profile = profiles.optJSONObject(index);
            long ms = measured(profile, mode, now);
            if (ms >= 0 && !cooling(profile, mode, now)) best = Math.min(best, ms);
        }
        long finalBest = best;
        ranked.sort((a, b) -> {
            JSONObject pa = profiles.optJSONObject(a), pb = profiles.optJSONObject(b);
            int cooldown = Boolean.compare(cooling(pa, mode, now), cooling(pb, mode, now));
            if (cooldown != 0) return cooldown;
            if ("auto".equals(mode)) {
                int tier = Integer.compare(StartupRoutes.priority(pa, special), StartupRoutes.priority(pb, special));
                if (tier != 0) return tier;
            }
            long ma = measured(pa, mode, now), mb = measured(pb, mode, now);
            // The primary route wins while it stays within a tolerance of the fastest one.
            boolean aPrimary = !primary.isEmpty() && primary.equals(RoutePolicy.label(pa)) && ma >= 0 && finalBest != Long.MAX_VALUE && ma <= finalBest + Math.max(100, finalBest / 4);
            boolean bPrimary = !primary.isEmpty() && primary.equals(RoutePolicy.label(pb)) && mb >= 0 && finalBest != Long.MAX_VALUE && mb <= finalBest + Math.max(100, finalBest / 4);
            // Example: best 200 gives a tolerance of max(100, 50) = 100, so a primary at 290 ms
            // sorts ahead of the 200 ms route. With best 800 the tolerance is 200. Comparing
            // bPrimary to aPrimary puts the qualifying side first.
            int primaryFirst = Boolean.compare(bPrimary, aPrimary);
            if (primaryFirst != 0) return primaryFirst;
            // Unmeasured (-1) profiles go after measured ones, and two unmeasured profiles compare
            // equal.
            int unknown = Boolean.compare(ma < 0, mb < 0);
            if (unknown != 0) return unknown;
            return ma >= 0 && mb >= 0 ? Long.compare(ma, mb) : 0;
        });
        return ranked;
    }
    synchronized JSONObject snapshot() {
        try { return new JSONObject(entries.toString()); }
        catch (JSONException exception) { throw new IllegalStateException(exception); }
    }
    /**
     * A time is recent only when it is positive, not later than now, and younger than ttl. The
     * failed value of 0 written on success therefore never counts as cooling.
     */
    private boolean recent(long value, long now, long ttl) { return value > 0 && now >= value && now - value < ttl; }
}
