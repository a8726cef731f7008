/*
 * Issues a one-time 32-byte random token stored in preferences with a 60-second expiry; consume
 * accepts it only if it matches and is still inside that window, then deletes it so it cannot be
 * used twice.
 */
package ru.weldaza.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Base64;

import java.security.SecureRandom;

final class TileRequest {
    static synchronized String issue(Context context) {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        // 32 bytes encode to 43 unpadded URL-safe characters, the exact form that consume's
        // pattern requires.
        String request = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        context.getSharedPreferences("wr", Context.MODE_PRIVATE).edit()
                .putString("tileRequest", request)
                .putLong("tileRequestUntil", SystemClock.elapsedRealtime() + 60_000L)
                .apply();
        return request;
    }

    static synchronized boolean consume(Context context, String action) {
        SharedPreferences storage = context.getSharedPreferences("wr", Context.MODE_PRIVATE);
        long now = SystemClock.elapsedRealtime();
        long limit = storage.getLong("tileRequestUntil", 0L);
        if (action == null || !action.matches("[A-Za-z0-9_-]{43}")
                || !action.equals(storage.getString("tileRequest", ""))
                || now > limit || limit - now > 60_000L) {
            return false;
        }
        storage.edit().remove("tileRequest").remove("tileRequestUntil").apply();
        return true;
    }
}
