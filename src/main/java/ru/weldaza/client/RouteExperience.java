/*
 * Keeps SmartRoutes' results apart for each kind of network (Wi-Fi, Ethernet, cellular, other) in
 * the "wr" preferences, so a route that works on one network is not ranked by its results on
 * another. record stores each result at once.
 */
package ru.weldaza.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.json.JSONObject;

final class RouteExperience {
    final SmartRoutes routes;
    private final Context context;
    private final String key;

    private RouteExperience(Context context, String key, SmartRoutes routes) { this.context = context; this.key = key; this.routes = routes; }

    static RouteExperience load(Context context, ConnectivityManager connectivity) {
        NetworkCapabilities caps = connectivity == null ? null : connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        String kind = caps == null ? "other" : caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular" : "other";
        String key = "routeExperience." + kind;
        JSONObject saved;
        try { saved = new JSONObject(Vault.loadValue(context, key)); } catch (Exception e) { saved = null; }
        return new RouteExperience(context.getApplicationContext(), key, new SmartRoutes(saved));
    }

    void record(JSONObject profile, String mode, long ms) {
        routes.record(profile, mode, ms, System.currentTimeMillis());
        Vault.saveValue(context, key, routes.snapshot().toString());
    }
}
