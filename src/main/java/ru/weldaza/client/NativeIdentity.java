/*
 * Keeps a device session with a native API and runs a Telegram-based account confirmation on top
 * of it. All state is one JSON object stored under KEY and tagged with a hash of the stored token,
 * so it is ignored once that token changes. Authorized calls go through request(), which checks an
 * allow-list, and then send(), which builds the connection with connection() and turns error
 * statuses into user-facing messages. identity() and poll() pass verified replies through
 * enrich(), which caches profile fields and an avatar in static fields for up to two minutes.
 */
package ru.weldaza.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

final class NativeIdentity {
    static final String KEY = "nativeIdentity";

    /**
     * Returns the stored state only when its "subscription" field equals the hash of the currently
     * stored token. A missing, unparsable or mismatched value gives an empty object, so a token
     * change drops both the session and any pending claim.
     */
    static JSONObject saved(Context context) {
        try {
            JSONObject state = new JSONObject(Vault.loadValue(context, KEY));
            if (state.optString("subscription").equals(AccountController.hash(Vault.load(context))))
                return state;
        } catch (Exception ignored) {
        }
        return new JSONObject();
    }
    /**
     * Called by send on a 401, so the next session() call finds nothing stored and creates a new
     * session.
     */
    static void clear(Context context) {
        profileCache = null;
        profileAt = 0L;
        context.getSharedPreferences("wr", Context.MODE_PRIVATE).edit().remove(KEY).apply();
    }
    /**
     * Only builds the connection; the caller opens it. The session is sent as a Bearer token only
     * when non-empty, which lets session() create the first session without one.
     */
    static HttpURLConnection connection(
        Context context,
        String path,
        String method,
        String session) throws Exception {

        HttpURLConnection conn =
            (HttpURLConnection) new URL("https://api.vpn-service.example/native/v1" + path)
                .openConnection();

        conn.setUseCaches(false);
        // Redirects are not followed, so a 3xx reaches send as a non-2xx status and becomes an
        // error.
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(12000);
        conn.setReadTimeout(20000);

        conn.setRequestMethod(method);

        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", "WELDAZA/0.18.8-tv Android");

        if (!session.isEmpty()) {
            conn.setRequestProperty("Authorization", "Bearer " + session);
        }

        conn.setRequestProperty("X-HWID", Catalog.hwid(context));
        conn.setRequestProperty("X-Device-OS", "Android TV");
        conn.setRequestProperty("X-Device-Model", Build.MANUFACTURER + " " + Build.MODEL);
        conn.setRequestProperty("X-Ver-OS", Build.VERSION.RELEASE);

        return conn;
    }
    /**
     * Writes body as UTF-8 JSON when it is non-null and parses a 2xx reply as a JSON object. Any
     * other status throws an IOException whose message is chosen by status, with unlisted codes
     * giving a generic text that carries the number, such as "(500)". The connection is
     * disconnected in every case.
     */
    static JSONObject send(
        Context context,
        String path,
        String method,
        JSONObject body,
        String session) throws Exception {

        HttpURLConnection connection = connection(context, path, method, session);

        try {
            if (body != null) {
                byte[] payload = body.toString()
                    .getBytes(StandardCharsets.UTF_8);

                connection.setDoOutput(true);
                // The exact byte count is sent as the length. This must be set before
                // getOutputStream is called.
                connection.setFixedLengthStreamingMode(payload.length);
                connection.setRequestProperty("Content-Type", "application/json");

                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
            }

            int status = connection.getResponseCode();

            if (status < 200 || status >= 300) {
                if (status == 401)
                    clear(context);

                throw new IOException(
                    status == 404 || status == 503
                        ? "Подтверждение требует обновления сервера"
                        : status == 401
                            ? "Подтверди аккаунт заново"
                            : status == 403
                                ? "Для этого действия нужны права владельца"
                                : status == 410
                                    ? "QR истёк. Обнови QR на телевизоре и отсканируй снова"
                                    : status == 409
                                        ? "Запрос истёк или устройство ещё не подтверждено"
                                        : status == 429
                                            ? "Слишком много попыток. Попробуй позже"
                                            : "Не удалось выполнить действие (" + status + ")"
                );
            }

            try (InputStream input = connection.getInputStream()) {
                return new JSONObject(MainActivity.read(input));
            }

        } finally {
            connection.disconnect();
        }
    }
    /**
     * Synchronized, so concurrent callers cannot create two sessions at once. A stored value is
     * reused only if it is exactly 43 URL-safe base64 characters; otherwise the token is posted to
     * /session without authorization, and the reply must pass the same check. Saving replaces the
     * whole stored object, which drops any claim fields.
     */
    static synchronized String session(Context context) throws Exception {
        String existing = saved(context)
            .optString("session");

        if (existing.matches("[A-Za-z0-9_-]{43}")) {
            return existing;
        }

        JSONObject response =
            send(
                context,
                "/session",
                "POST",
                new JSONObject()
                    .put("token", Vault.load(context)),
                ""
            );

        String created = response.optString("session");

        if (!created.matches("[A-Za-z0-9_-]{43}")) {
            throw new IOException("Не удалось создать сеанс устройства");
        }

        Vault.saveValue(
            context,
            KEY,
            new JSONObject()
                .put("session", created)
                .put(
                    "subscription",
                    AccountController.hash(
                        Vault.load(context)
                    )
                )
                .toString()
        );

        return created;
    }
    /**
     * "/state" is sent as is, and any other path is placed under "/portal". A session is obtained,
     * and created if needed, before every call.
     */
    static HttpURLConnection portal(
            Context context, String path, String method) throws Exception {
        return connection(
                context,
                "/state".equals(path) ? "/state" : "/portal" + path,
                method,
                session(context));
    }

    /**
     * GET is allowed only for /identity and /roles, POST only for the listed profile, Telegram and
     * TV paths, and DELETE only for /session. PATCH is allowed only for /roles/ followed by a
     * positive number without a leading zero: "/roles/12" passes, while "/roles/0" and "/roles/01"
     * fail. Every other method, and a null path, is refused.
     */
    static boolean allowedRequest(String path, String method) {
        if (null == path)
            return false;
        if ("GET".equals(method))
            return Arrays
                    .asList(
                            "/identity",
                            "/roles"
                    )
                    .contains(path);
        if ("POST".equals(method))
            return Arrays
                    .asList(
                            "/profile",
                            "/telegram/start",
                            "/telegram/status",
                            "/tv/code",
                            "/tv/approve")
                    .contains(path);
        if ("DELETE".equals(method))
            return "/session".equals(path);
        return "PATCH".equals(method) && path.matches("/roles/[1-9][0-9]*");
    }

    static JSONObject request(
            Context context, String path, String method, JSONObject body) throws Exception {
        if (!allowedRequest(path, method))
            throw new IOException("Команда недоступна");
        return send(context, path, method, body, session(context));
    }

    static synchronized JSONObject identity(Context context) throws Exception {
        return enrich(context, request(context, "/identity", "GET", null));
    }

    /**
     * An unverified reply clears the cache and passes through unchanged. A verified reply triggers
     * a refetch when there is no cache, when profile_key is empty or differs from the cached one,
     * or when the cache is at least 120000 ms old. Otherwise the cached avatar is copied in, and
     * any empty name fields are filled from the cache.
     */
    static JSONObject enrich(Context context, JSONObject response) throws Exception {
        if (!response.optBoolean("verified")) {
            profileCache = null;
            return response;
        }
        String key = response.optString("profile_key");
        long now = System.currentTimeMillis();
        if (profileCache == null
                || key.isEmpty()
                || !key.equals(profileCache.optString("profile_key"))
                || now - profileAt >= 120000L) {
            // If the /profile call fails, the original identity reply is kept, and forceProfile
            // stays as it was for the next refresh.
            try {
                JSONObject update = request(context, "/profile", "POST",
                        new JSONObject().put("force", forceProfile));
                forceProfile = false;
                response = update;
            } catch (IOException ignored) {
            }
            // The avatar is fetched only when photo_version is present. Any failure leaves it
            // empty, and that empty value is cached too.
            String avatar = "";
            if (!response.optString("photo_version").isEmpty())
                try {
                    avatar = photo(context);
                } catch (Exception ignored) {
                }
            response.put("avatar", avatar);
            // The cache holds a copy reparsed from the JSON text, so later changes to the returned
            // object do not reach it.
            profileCache = new JSONObject(response.toString());
            profileAt = now;
            return response;
        }
        response.put("avatar", profileCache.optString("avatar"));
        for (String field : new String[] {
                "first_name",
                "last_name",
                "username"
        })
            if (response.optString(field).isEmpty())
                response.put(field, profileCache.optString(field));
        return response;
    }

    /**
     * Returns the photo as a PNG data URI, or "" on a non-200 status, on a size outside 1 to 2048
     * pixels per side, or when the data cannot be decoded. Reading aborts with an IOException once
     * more than 131072 bytes have arrived.
     */
    static String photo(Context context) throws Exception {
        HttpURLConnection connection = connection(context, "/profile/photo", "GET", session(context));
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return "";
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    raw.write(buffer, 0, count);
                    if (raw.size() > 128 * 1024)
                        throw new IOException("Изображение слишком большое");
                }
            }
            byte[] bytes = raw.toByteArray();
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            // Reads only the width and height. A failed decode leaves them below 1, which the
            // check below rejects.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, size);
            if (size.outWidth < 1
                    || size.outHeight < 1
                    || size.outWidth > 2048
                    || size.outHeight > 2048)
                return "";
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size until both sides fit in 160 pixels. For example, 1000x600
            // becomes 500x300, then 250x150, then 125x75, ending at a sample size of 8.
            while (size.outWidth / options.inSampleSize > 160
                    || size.outHeight / options.inSampleSize > 160)
                options.inSampleSize *= 2;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            if (bitmap == null)
                return "";
            raw.reset();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, raw);
            bitmap.recycle();
            return "data:image/png;base64,"
                    + Base64.encodeToString(raw.toByteArray(), Base64.NO_WRAP);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The reply must hold a 43-character claim and a six-digit code. Its link must be an https
     * t.me link with no user info or port, a path of 5 to 32 word characters, and a query equal to
     * "start=wrdev_" plus the claim. Anything else throws. The claim, link, expiry and code are
     * merged into the stored state, keeping the session, and only the code and expiry are
     * returned.
     */
    static JSONObject start(Context context) throws Exception {
        JSONObject response =
                request(
                        context,
                        "/telegram/start",
                        "POST",
                        new JSONObject());

        String claim = response.optString("claim");
        String url = response.optString("telegram_url");

        URI claimUri = new URI(url);

        if (!claim.matches("[A-Za-z0-9_-]{43}")
                || !"https".equals(claimUri.getScheme())
                || !"t.me".equals(claimUri.getHost())
                || null != claimUri.getUserInfo()
                || -1 != claimUri.getPort()
                || !claimUri.getPath().matches("/[A-Za-z0-9_]{5,32}")
                || !("start=wrdev_" + claim).equals(claimUri.getRawQuery())
                || !response.optString("code").matches("[0-9]{6}")) {
            throw new IOException("Не удалось открыть подтверждение");
        }

        JSONObject state =
                saved(context)
                        .put("claim", claim)
                        .put("claim_url", url)
                        .put(
                                "claim_expires",
                                response.optLong("expires_at"))
                        .put(
                                "code",
                                response.getString("code"));

        Vault.saveValue(
                context,
                KEY,
                state.toString());

        return new JSONObject()
                .put(
                        "code",
                        response.getString("code"))
                .put(
                        "expires_at",
                        response.optLong("expires_at"));
    }

    /**
     * Returns the saved link only while claim_expires, in epoch seconds, is still ahead and the
     * link has the shape start() checked. A missing expiry reads as 0 and so counts as expired.
     */
    static String telegram(Context context) throws Exception {
        JSONObject state = saved(context);
        if (state.optLong("claim_expires") <= System.currentTimeMillis() / 1000L)
            throw new IOException("Начни подтверждение заново");
        String url = state.optString("claim_url");
        if (!url.matches("https://t\\.me/[A-Za-z0-9_]{5,32}\\?start=wrdev_[A-Za-z0-9_-]{43}"))
            throw new IOException("Начни подтверждение заново");
        return url;
    }

    /**
     * Without a valid pending claim, this is a plain identity fetch. On a "confirmed", "expired"
     * or "cancelled" status, the claim, link and code are removed from the stored state, while
     * claim_expires stays. A verified reply is enriched in the same way as identity().
     */
    static JSONObject poll(Context context) throws Exception {
        JSONObject state = saved(context);
        String claim = state.optString("claim");
        if (!claim.matches("[A-Za-z0-9_-]{43}"))
            return identity(context);
        JSONObject response = request(context, "/telegram/status", "POST",
                new JSONObject().put("claim", claim));
        if (Arrays
                .asList(
                        "confirmed",
                        "expired",
                        "cancelled"
                )
                .contains(response.optString("status"))) {
            state.remove("claim");
            state.remove("claim_url");
            state.remove("code");
            Vault.saveValue(context, KEY, state.toString());
        }
        return response.optBoolean("verified") ? enrich(context, response) : response;
    }
    /**
     * The millisecond time of the last profile refresh, which enrich compares against its 120000
     * ms limit.
     */
    static long profileAt;
    static boolean forceProfile;
    /**
     * Reset by clear() and by any unverified identity reply.
     */
    static JSONObject profileCache;
}
