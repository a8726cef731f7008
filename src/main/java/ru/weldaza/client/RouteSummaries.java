/*
 * Builds per-route summary JSON for display. The slow classification of each route is done once
 * per array instance and kept in Row objects, while latency is read fresh on every snapshot.
 * source and rows are shared static state guarded by the class lock.
 */
package ru.weldaza.client;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RouteSummaries {
    private static JSONArray source;
    private static Row[] rows = new Row[0];

    static synchronized void prepare(JSONArray routes) {
        // Compares by identity, so passing the same array instance reuses the old rows even if its
        // contents have changed. A null array gives zero rows.
        if (routes == source) return;
        Row[] next = new Row[routes == null ? 0 : routes.length()];
        for (int index = 0; index < next.length; index++) {
            next[index] = new Row(routes.optJSONObject(index), index);
        }
        rows = next;
        source = routes;
    }

    static synchronized JSONArray snapshot(JSONArray routes) throws JSONException {
        prepare(routes);
        JSONArray result = new JSONArray();
        // Rows are matched back to routes by their stored index. With zero rows, routes is never
        // touched.
        for (Row row : rows) result.put(row.json(routes.optJSONObject(row.id)));
        return result;
    }

    private static final class Row {
        final int id;
        final String name;
        final String country;
        final boolean special;
        final boolean youtube;
        final boolean restricted;

        Row(JSONObject route, int id) {
            this.id = id;
            name = Catalog.name(route, id);
            country = Country.code(route);
            special = RoutePolicy.special(route);
            youtube = RoutePolicy.youtube(route);
            // Marks a route restricted if it is special or Russian. This is the same test as
            // RoutePolicy.restricted, except that a null route is not restricted here.
            restricted = special || "ru".equals(country) || RoutePolicy.russian(route);
            ProfileKey.of(route);
        }

        /**
         * Latency is read from the live route on each call rather than stored, so snapshots show
         * current measurements.
         */
        JSONObject json(JSONObject route) throws JSONException {
            return new JSONObject()
                    .put("id", id)
                    .put("name", name)
                    .put("country", country)
                    .put("special", special)
                    .put("youtube", youtube)
                    .put("restricted", restricted)
                    .put("latency", Latency.value(route));
        }
    }
}
