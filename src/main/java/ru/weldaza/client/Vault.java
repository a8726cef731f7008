/*
 * Keeps the subscription token and the app's stored JSON records in the "wr" preferences. load
 * gives "" when no subscription is stored; loadValue gives "" for a missing record.
 */
package ru.weldaza.client;

import android.content.Context;

final class Vault {
    static String load(Context context) { return loadValue(context, "token"); }
    static void save(Context context, String token) { saveValue(context, "token", token); }
    static void clear(Context context) { context.getSharedPreferences("wr", Context.MODE_PRIVATE).edit().remove("token").remove("catalog").apply(); }
    static String loadValue(Context context, String key) { return context.getSharedPreferences("wr", Context.MODE_PRIVATE).getString(key, ""); }
    static void saveValue(Context context, String key, String value) { context.getSharedPreferences("wr", Context.MODE_PRIVATE).edit().putString(key, value).apply(); }
}
