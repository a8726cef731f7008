/*
 * Stores the route mode and chosen route in the "wr" SharedPreferences and works out which index
 * of a route array is selected. routeMode is the main key, and autoPick is a boolean kept in step
 * with it. preferredRoute holds the manual label, selected the last index, and lastRoute.<mode>
 * the label per automatic mode. Matching is done on cleaned labels, so a choice survives its route
 * moving to another index.
 */
package ru.weldaza.client;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

final class RoutePrefs {
    static synchronized void ensure(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("wr", Context.MODE_PRIVATE);
        // The version stamp is written on every call. Only when routeMode is missing is a mode
        // chosen: manual if a preferred route already exists, otherwise auto.
        SharedPreferences.Editor editor = prefs.edit().putInt("routingDefaultsVersion", 3);
        if (!prefs.contains("routeMode")) {
            String primary = prefs.getString("preferredRoute", "");
            String mode = primary.isEmpty() ? "auto" : "manual";
            editor.putString("routeMode", mode).putBoolean("autoPick", RoutePolicy.automatic(mode));
        }
        editor.apply();
    }

    static String remembered(Context context, String mode) {
        return context.getSharedPreferences("wr", Context.MODE_PRIVATE)
                .getString("lastRoute." + mode, "");
    }

    /**
     * Stores the cleaned label rather than an index, so the memory holds even when the list is
     * reordered.
     */
    static void remember(Context context, String mode, JSONObject route) {
        context.getSharedPreferences("wr", Context.MODE_PRIVATE).edit()
                .putString("lastRoute." + mode, RoutePolicy.label(route)).apply();
    }

    static int selected(Context context, JSONArray routes) {
        String mode = mode(context);
        // Automatic modes look up the label remembered for that mode, and manual mode uses
        // preferredRoute.
        String target = RoutePolicy.automatic(mode)
                ? remembered(context, mode)
                : context.getSharedPreferences("wr", Context.MODE_PRIVATE).getString("preferredRoute", "");
        int index = context.getSharedPreferences("wr", Context.MODE_PRIVATE).getInt("selected", -1);
        String cleanTarget = RoutePolicy.cleanLabel(target);
        // The stored index wins only if its route still carries the target label. Otherwise the
        // first route with that label is used. For example, with "Berlin" saved at index 2 but now
        // at 4, the result is 4.
        if (index >= 0 && index < routes.length() && cleanTarget.equals(RoutePolicy.label(routes.optJSONObject(index)))) {
            return index;
        }
        if (!cleanTarget.isEmpty()) {
            for (int i = 0; i < routes.length(); i++) {
                if (cleanTarget.equals(RoutePolicy.label(routes.optJSONObject(i)))) return i;
            }
        }
        if (RoutePolicy.automatic(mode)) {
            // If the label is not found in an automatic mode, the first startup choice is used.
            // Random(0) makes that pick the same on every call.
            List<Integer> startup = StartupRoutes.choices(routes,
                    -1, mode, TvActivity.isTv(context), cleanTarget, "", new Random(0));
            return startup.isEmpty() ? -1 : startup.get(0);
        }
        // In manual mode with nothing saved, the primary route is used. A saved label that has
        // vanished gives −1 instead of a silent substitute.
        return cleanTarget.isEmpty() ? RoutePolicy.primary(routes) : -1;
    }

    static String mode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("wr", Context.MODE_PRIVATE);
        // Falls back to the autoPick boolean when routeMode is absent. Any invalid stored value
        // reads as manual.
        String mode = prefs.getString("routeMode", prefs.getBoolean("autoPick", false) ? "auto" : "manual");
        return RoutePolicy.validMode(mode) ? mode : "manual";
    }

    static void mode(Context context, String mode) throws Exception {
        // The exception message is user-facing text. autoPick is written with routeMode so that
        // both keys agree.
        if (!RoutePolicy.validMode(mode)) throw new Exception("Выбери режим подключения");
        context.getSharedPreferences("wr", Context.MODE_PRIVATE).edit()
                .putString("routeMode", mode).putBoolean("autoPick", RoutePolicy.automatic(mode))
                .apply();
    }

    /**
     * Choosing a server switches to manual mode and saves both the label and the index that
     * selected matches on.
     */
    static void select(Context context, JSONArray routes, int index) throws Exception {
        if (index < 0 || index >= routes.length()) throw new Exception("Выбери сервер из списка");
        context.getSharedPreferences("wr", Context.MODE_PRIVATE).edit()
                .putString("preferredRoute", RoutePolicy.label(routes.getJSONObject(index)))
                .putInt("selected", index).putBoolean("autoPick", false)
                .putString("routeMode", "manual").apply();
    }

    /**
     * Forgets every saved pick in all modes and returns to auto.
     */
    static void reset(Context context) {
        context.getSharedPreferences("wr", Context.MODE_PRIVATE).edit()
                .remove("preferredRoute").remove("selected").remove("lastRoute.auto")
                .remove("lastRoute.youtube").remove("lastRoute.manual").putBoolean("autoPick", true)
                .putString("routeMode", "auto").apply();
    }
}
