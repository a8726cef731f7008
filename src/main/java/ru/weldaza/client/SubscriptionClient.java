/*
 * Downloads a subscription by id over HTTPS and turns it into account details plus a list of
 * usable server profiles. fetch maps HTTP statuses and a device-limit header to user-facing
 * errors, reads the body, and passes it to parse along with three response headers. parse accepts
 * a JSON array or a single object and keeps only items that VpnConfig.remote accepts. It reads an
 * expiry from the userinfo header and builds the account object. An inactive subscription yields
 * an empty profile list.
 */
package ru.weldaza.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class SubscriptionClient {
    /**
     * AccessException subclasses IOException, so any catch of IOException also catches it. It is
     * thrown for 401, 403 and 404, and for the device-limit header.
     */
    static final class AccessException extends IOException { AccessException(String message) { super(message); } }
    static final class Result { final JSONObject account; final JSONArray profiles; Result(JSONObject rootAccount, JSONArray rootProfiles) { account = rootAccount; profiles = rootProfiles; } }

    static Result fetch(String id, String hwid, String model, String deviceOs) throws Exception {
        // Redirects are not followed, so a 3xx status falls through to the generic non-200 error.
        // Connect and read time out after 12 s and 15 s. The OS value is sent under two header
        // names.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://portal.example/happ/sub/" + id).openConnection(); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(12000); connection.setReadTimeout(15000); connection.setRequestProperty("X-Hwid", hwid); connection.setRequestProperty("X-Device-Model", model); connection.setRequestProperty("X-Os", deviceOs); connection.setRequestProperty("X-Device-OS", deviceOs); connection.setRequestProperty("User-Agent", "OrbitVPN/0.18.8-tv (Android)"); connection.setRequestProperty("Accept", "application/json");
        try {
            int code = connection.getResponseCode();
            if (code == 401 || code == 403) throw new AccessException("Ссылка подписки устарела. Скопируй новую в личном кабинете");
            if (code == 404) throw new AccessException("Подписка не найдена. Проверь ссылку из личного кабинета Orbit VPN");
            if (code != 200) throw new IOException("Сервер временно недоступен (" + code + "). Попробуй ещё раз");
            // Checked only after a 200 response. The header's mere presence, whatever its value,
            // rejects the response.
            if (connection.getHeaderField("X-Hwid-Max-Devices-Reached") != null) throw new AccessException("Достигнут лимит устройств. Освободи место в личном кабинете");
            String body; try (InputStream input = connection.getInputStream()) { body = MainActivity.read(input); }
            return parse(body, connection.getHeaderField("subscription-userinfo"), connection.getHeaderField("profile-web-page-url"), connection.getHeaderField("support-url"), id, System.currentTimeMillis());
        } finally { connection.disconnect(); }
    }
    /**
     * now is in milliseconds, while the expire value in info is Unix seconds.
     */
    static Result parse(String body, String info, String portal, String support, String id, long now) throws Exception {
        Object parsed; try { parsed = new JSONTokener(body).nextValue(); } catch (JSONException ex) { throw new IOException("Сервер прислал неподдерживаемую подписку. Обнови ссылку в личном кабинете"); }
        if (!(parsed instanceof JSONArray) && !(parsed instanceof JSONObject)) throw new IOException("Сервер прислал неподдерживаемую подписку");
        // A single object is wrapped into a one-element array, so both shapes share the filtering
        // loop.
        JSONArray items = parsed instanceof JSONArray ? (JSONArray) parsed : new JSONArray().put(parsed); JSONArray servers = new JSONArray();
        for (int index = 0; index < items.length(); index++) { JSONObject item = items.optJSONObject(index); if (item != null && VpnConfig.remote(item) != null) servers.put(item); }
        // info is read as semicolon-separated key=value pairs, and only expire is used. Example:
        // "a=1; expire=42" gives 42. A non-numeric value leaves 0, which means no expiry.
        long expires = 0; if (info != null) for (String part : info.split(";")) { String[] pair = part.trim().split("=", 2); if (pair.length == 2 && "expire".equals(pair[0].trim())) try { expires = Long.parseLong(pair[1].trim()); } catch (NumberFormatException ignored) {} }
        // Example: now 5,000,000 ms is 5000 s, so expires 4999 makes the subscription inactive
        // even when servers exist.
        boolean active = servers.length() > 0 && (expires == 0 || expires > now / 1000);
        // Only an empty body array fails here. A non-empty array with no usable servers returns an
        // inactive account.
        if (items.length() == 0) throw new IOException("В подписке нет данных. Обнови ссылку");
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US); date.setTimeZone(TimeZone.getTimeZone("UTC"));
        // expires_at is UTC text in ISO-8601 form, or JSON null when there is no expiry. Missing
        // portal or support headers fall back to fixed addresses, the portal one built from id.
        JSONObject account = new JSONObject().put("name", "Orbit VPN").put("active", active).put("expires_at", expires > 0 ? date.format(new Date(expires * 1000)) : JSONObject.NULL).put("portal_url", portal == null ? "https://portal.example/p/" + id : portal).put("support_url", support == null ? "https://portal.example" : support);
        return new Result(account, active ? servers : new JSONArray());
    }
}
