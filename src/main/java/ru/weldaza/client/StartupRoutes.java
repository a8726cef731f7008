/*
 * Orders profile indices for startup connection attempts. An "auto" word with an optional number
 * in a profile's label sets a preference tier, and priority combines that tier with whether the
 * profile is special. choices keeps eligible profiles and sorts them by priority, or in youtube
 * mode by group and then last-used label. Profiles whose label matches excluded are used only as a
 * fallback.
 */
package ru.weldaza.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class StartupRoutes {
    static int autoNumber(JSONObject profile) {
        // Matches a standalone auto word in Latin or Cyrillic, in any case, optionally followed by
        // digits. No digits means 1; no match or an unparseable number gives -1. Example: a label
        // with "Auto 2" returns 2.
        Matcher match = Pattern.compile("(?iu)(?:^|[^\\p{L}\\p{N}])(?:авто|auto)\\s*([0-9]*)(?:$|[^\\p{L}\\p{N}])").matcher(RoutePolicy.label(profile));
        if (!match.find()) return -1;
        try { return match.group(1).isEmpty() ? 1 : Integer.parseInt(match.group(1)); }
        catch (Exception ignored) { return -1; }
    }
    /**
     * Number 1 maps to tier 0 and number 2 to tier 1; everything else, including no marker, maps
     * to 2.
     */
    static int preferred(JSONObject profile) { int number = autoNumber(profile); return number == 1 ? 0 : number == 2 ? 1 : 2; }
    /**
     * With special set, special profiles take 0–2 and the others 3–5; without it the order flips.
     * Example: a special profile marked auto 2 scores 1 with special and 4 without.
     */
    static int priority(JSONObject profile, boolean special) { return special ? (RoutePolicy.special(profile) ? preferred(profile) : 3 + preferred(profile)) : preferred(profile) + (RoutePolicy.special(profile) ? 3 : 0); }
    static List<Integer> choices(JSONArray profiles, int current, String mode, boolean tv, String last, String excluded) { return choices(profiles, current, mode, tv, last, excluded, new Random()); }
    static List<Integer> choices(JSONArray profiles, int current, String mode, boolean tv, String last, String excluded, Random random) { return choices(profiles, current, mode, tv, last, excluded, false); }
    /**
     * Non-automatic modes return only current, and only if it is in range. Otherwise
     * excluded-label profiles are added, unsorted, only when no other eligible profile exists.
     */
    static List<Integer> choices(JSONArray profiles, int current, String mode, boolean tv, String last, String excluded, boolean special) {
        List<Integer> list = new ArrayList<>(); List<Integer> fallback = new ArrayList<>();
        if (!RoutePolicy.automatic(mode)) { if (current >= 0 && current < profiles.length()) list.add(current); }
        else {
            for (int index = 0; index < profiles.length(); index++) { JSONObject p = profiles.optJSONObject(index); if (RoutePolicy.eligible(p, mode)) { if (!excluded.isEmpty() && excluded.equals(RoutePolicy.label(p))) fallback.add(index); else list.add(index); } }
            // Within one group, the profile whose label equals last sorts first.
            Comparator<Integer> order = "youtube".equals(mode)
                ? Comparator.comparingInt((Integer i) -> AdaptiveSelection.group(profiles.optJSONObject(i), mode)).thenComparingInt(i -> !last.isEmpty() && last.equals(RoutePolicy.label(profiles.optJSONObject(i))) ? 0 : 1)
                : Comparator.comparingInt(i -> priority(profiles.optJSONObject(i), special));
            list.sort(order);
            if (list.isEmpty()) list.addAll(fallback);
        }
        return list;
    }
}
