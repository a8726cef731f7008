/*
 * Classifies route entries by matching regular expressions against their labels and metadata, then
 * uses those classes to choose and order candidate routes for a connection mode. label and
 * category build the text that special, youtube and russian search. eligible and restricted
 * combine those checks. choices orders the eligible indexes by a group from AdaptiveSelection and
 * then by a latency from Latency. primary finds a default route once per array and keeps it in a
 * weak cache guarded by the class lock.
 */
package ru.weldaza.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class RoutePolicy {
    private static final Map<JSONArray, Integer> primaryCache = new WeakHashMap<>();

    static String cleanLabel(String label) {
        // Removes either of two emoji code points (with an optional variation selector and a
        // trailing ПК/PC), or a standalone ПК/PC word, along with any separators before it, then
        // trims. For example, "Germany | PC" loses " | PC" and becomes "Germany". A null label
        // throws.
        return label.replaceAll("(?iu)(?:[ ·|:/—–-]*)(?:[\\x{1F5A5}\\x{1F4BB}]\\x{FE0F}?\\s*(?:ПК|PC)?|(?<![\\p{L}\\p{N}])(?:ПК|PC)(?![\\p{L}\\p{N}]))", "").trim();
    }
    /**
     * Prefers remarks, then name, then an empty string, so the result is never null and cleanLabel
     * gets a non-null string.
     */
    static String label(JSONObject item) { return item == null ? "" : cleanLabel(item.optString("remarks", item.optString("name", ""))); }
    /**
     * Joins the label, category, tags and meta.category with spaces so that one regex search
     * covers all of them. Unlike label, it throws on a null item, so callers check for null first.
     */
    static String category(JSONObject item) {
        JSONObject meta = item.optJSONObject("meta");
        return label(item) + " " + item.optString("category") + " " + item.optString("tags")
                + " " + (meta == null ? "" : meta.optString("category"));
    }
    /**
     * A null item counts as special, and restricted builds on that, so a missing entry is never
     * treated as an ordinary route. The pattern is compiled again on every call.
     */
    static boolean special(JSONObject item) {
        return item == null || Pattern.compile("(?iu)unblock|анблок|глушил|jammer|white[ -]?list"
                + "|бел[а-я]*\\s+спис|(?:^|[^\\p{L}\\p{N}])бс(?:$|[^\\p{L}\\p{N}])")
                .matcher(category(item)).find();
    }
    static boolean youtube(JSONObject item) {
        return item != null && Pattern.compile("(?iu)youtube|ютуб").matcher(category(item)).find();
    }
    static boolean russian(JSONObject item) {
        if (item == null) return false;
        // A Country.code of "ru" decides the case at once. Otherwise the ASCII tokens match only
        // as whole words, while the Cyrillic stems match anywhere in the text.
        if ("ru".equals(Country.code(item))) return true;
        return Pattern.compile("(?iu)росси|москв|(?:^|[^\\p{L}\\p{N}])(ru|rus|russia|russian|moscow)(?:$|[^\\p{L}\\p{N}])")
                .matcher(label(item) + " " + item.optString("country") + " "
                        + item.optString("countryCode") + " " + item.optString("region")).find();
    }
    static boolean eligible(JSONObject item, String mode) {
        // In youtube mode any non-null route qualifies, including YouTube and Russian ones. Every
        // other mode excludes both.
        return item != null && ("youtube".equals(mode) || (!youtube(item) && !russian(item)));
    }
    static boolean restricted(JSONObject item) {
        return item == null || special(item) || russian(item);
    }
    /**
     * Only "auto" and "youtube" are automatic. validMode adds "manual", so null or any other
     * string is invalid.
     */
    static boolean automatic(String mode) { return "auto".equals(mode) || "youtube".equals(mode); }
    static boolean validMode(String mode) { return automatic(mode) || "manual".equals(mode); }
    static String modeName(String mode) {
        if ("youtube".equals(mode)) return "YouTube авто";
        if ("auto".equals(mode)) return "Авто";
        return "Вручную";
    }
    /**
     * In manual mode the result is only the selected index, or empty if that index is out of
     * range. Automatic modes sort the eligible indexes by group, then by latency. A route whose
     * label equals affectedLabel gets group 10 and latency Long.MAX_VALUE, which pushes it toward
     * the end. affectedLabel must not be null.
     */
    static List<Integer> choices(JSONArray routes, int selectedIndex, String mode, String affectedLabel) {
        List<Integer> result = new ArrayList<>();
        if (!automatic(mode)) {
            if (selectedIndex >= 0 && selectedIndex < routes.length()) result.add(selectedIndex);
            return result;
        }
        for (int i = 0; i < routes.length(); i++) if (eligible(routes.optJSONObject(i), mode)) result.add(i);
        result.sort(Comparator.comparingInt((Integer i) -> {
            String label = label(routes.optJSONObject(i));
            return !affectedLabel.isEmpty() && affectedLabel.equals(label) ? 10
                    : AdaptiveSelection.group(routes.optJSONObject(i), mode);
        }).thenComparingLong(i -> {
            JSONObject route = routes.optJSONObject(i);
            String label = label(route);
            if (!affectedLabel.isEmpty() && affectedLabel.equals(label)) return Long.MAX_VALUE;
            // A negative value means unmeasured and maps to MAX_VALUE−1, after every real
            // measurement but ahead of affected routes. For latencies 80, −1 and 40 in one group,
            // the order is [2, 0, 1]. List.sort is stable, so ties keep array order.
            long value = Latency.value(route, mode);
            return value >= 0 ? value : Long.MAX_VALUE - 1;
        }));
        return result;
    }
    /**
     * Maps the boolean onto "auto" or "manual" with no affected label.
     */
    static List<Integer> choices(JSONArray routes, int selectedIndex, boolean autoEnabled) {
        return choices(routes, selectedIndex, autoEnabled ? "auto" : "manual", "");
    }

    static boolean autoProfile(JSONObject item) {
        return Pattern.compile("(?iu)(?:^|[^\\p{L}\\p{N}])(авто|auto)(?:$|[^\\p{L}\\p{N}])")
                .matcher(label(item)).find();
    }
    /**
     * Returns the cached index for the same array without scanning it again. The WeakHashMap entry
     * is dropped once nothing else holds the key. The method is synchronized because WeakHashMap
     * is not thread-safe.
     */
    static synchronized int primary(JSONArray routes) {
        Integer cached = primaryCache.get(routes);
        if (cached != null) return cached;
        int value = findPrimary(routes);
        primaryCache.put(routes, value);
        return value;
    }
    /**
     * Tries three tiers. First comes the first unrestricted route whose label has a standalone
     * auto/авто not followed by a number starting 2–9, so "Auto" and "Auto 1" qualify but "Auto 2"
     * does not. Then comes the first unrestricted route, then 0, and −1 only when the array is
     * empty.
     */
    private static int findPrimary(JSONArray routes) {
        for (int i = 0; i < routes.length(); i++) if (!restricted(routes.optJSONObject(i))
                && autoProfile(routes.optJSONObject(i)) && !Pattern.compile("(?iu)(авто|auto)\\s*[2-9][0-9]*")
                .matcher(label(routes.optJSONObject(i))).find()) return i;
        for (int i = 0; i < routes.length(); i++) if (!restricted(routes.optJSONObject(i))) return i;
        return routes.length() > 0 ? 0 : -1;
    }
    /**
     * Each row holds a host, a path and the expected HTTP status as a string. YouTube mode checks
     * YouTube itself, and other modes check two generate_204 endpoints.
     */
    static String[][] probes(String mode) {
        return "youtube".equals(mode)
                ? new String[][]{{"www.youtube.com", "/generate_204", "204"},
                        {"www.youtube.com", "/", "200"}}
                : new String[][]{{"cp.cloudflare.com", "/generate_204", "204"},
                        {"www.gstatic.com", "/generate_204", "204"}};
    }
}
