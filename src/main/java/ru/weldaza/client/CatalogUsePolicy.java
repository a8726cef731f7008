/*
 * Decides whether a cached catalog is usable: the account must be active, have profiles, and not
 * be expired at the given time.
 */
package ru.weldaza.client;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class CatalogUsePolicy {
    static boolean usable(JSONObject account, JSONArray profiles, long nowMillis) {
        if (account == null || profiles == null || profiles.length() == 0 || !account.optBoolean("active")) return false;
        String expires = account.optString("expires_at","");
        // A missing expiry, or one stored as the text null, means no end date.
        if (expires.isEmpty() || "null".equals(expires)) return true;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            // Strict parse of seconds-precision UTC with a literal Z. Fractional seconds or a
            // numeric offset throw and count as unusable.
            Date expiresAt = format.parse(expires);
            return expiresAt != null && expiresAt.getTime() > nowMillis;
        } catch (Exception malformed) { return false; }
    }
}
