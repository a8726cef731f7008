/*
 * Talks to the account portal over connections opened by NativeIdentity, and only on a fixed set
 * of paths. request can send a JSON body, turns any non-2xx code into an ApiError with a
 * user-facing message, and otherwise parses the JSON reply; every non-GET call clears the cached
 * state afterwards. state keeps the last /state reply for up to 8 seconds per token. view reshapes
 * that reply through PortalData.project, and image downloads a picture and re-encodes it as a PNG
 * data URI.
 */
package ru.weldaza.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class PortalApi {
    /**
     * Carries the HTTP status, so callers can tell a 401 from a 429 and still show the message.
     */
    static final class ApiError extends IOException {
        final int status;
        ApiError(int status, String message) { super(message); this.status = status; }
    }

    private final Context context;
    /**
     * cache, cachedAt and cachedToken are guarded by the instance lock, and invalidate resets all
     * three together.
     */
    private JSONObject cache;
    private long cachedAt;
    private String cachedToken = "";

    PortalApi(Context context) { this.context = context.getApplicationContext(); }

    String token() throws IOException {
        String token = Vault.load(context);
        // Accepts only 16 to 768 characters drawn from letters, digits and the four marks . _ ~ -;
        // any other stored value is reported as a missing subscription.
        if (!token.matches("[A-Za-z0-9._~-]{16,768}")) throw new IOException("Добавь действующую подписку");
        return token;
    }

    // Only these portal paths may be requested.
    static boolean route(String path) {
        // The whole string must match. Numeric ids must start with 1-9, so /devices/0 is rejected,
        // while /tickets/5/files/7 and /referral/friends?offset=20 pass.
        return path.matches("/(state|renew|qr|support|devices/slots/checkout|devices/[1-9][0-9]*|"
                + "referral/(qr|apply|preferences|events)|referral/friends\\?offset=[0-9]+|"
                + "partner/(invites|configs)|"
                + "tickets/[1-9][0-9]*(\\?before=[0-9]+|/messages|/(files|attachments|reply-attachments)/[1-9][0-9]*)?)");
    }

    private HttpURLConnection open(String path, String method) throws Exception {
        // Every request and every image download passes this check before a connection is opened.
        if (!route(path)) throw new IOException("Команда недоступна");
        return NativeIdentity.portal(context, path, method);
    }

    JSONObject request(String method, String path, JSONObject payload) throws Exception {
        HttpURLConnection c = open(path, method);
        try {
            if (payload != null) {
                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
                // The size is checked on the encoded bytes, and that count is also the exact fixed
                // length declared for the body.
                if (body.length > 4_000_000) throw new IOException("Слишком большой запрос");
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(body.length);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) { out.write(body); }
            }
            int status = c.getResponseCode();
            if (status < 200 || status >= 300) {
                // A 401 also drops the stored identity before the error is thrown.
                if (status == 401) NativeIdentity.clear(context);
                String message = status == 401 || status == 403 ? "Нет доступа. Проверь привязку аккаунта и подписку"
                        : status == 404 ? "Данные не найдены. Обнови список"
                        : status == 429 ? "Слишком много запросов. Попробуй немного позже"
                        : "Не удалось выполнить действие (" + status + ")";
                InputStream error = c.getErrorStream();
                String errorBody = "";
                if (error != null) {
                    try (InputStream in = error) { errorBody = MainActivity.read(in); }
                }
                try {
                    String detail = new JSONObject(errorBody).optString("detail");
                    // A server detail replaces the generic message only if the body is JSON and
                    // the detail is under 300 characters and has at least one Cyrillic letter; a
                    // missing or unparsable body keeps the generic text.
                    if (detail.length() < 300 && detail.matches("[\\s\\S]*[А-Яа-я][\\s\\S]*")) message = detail;
                } catch (Exception ignored) {}
                throw new ApiError(status, message);
            }
            try (InputStream input = c.getInputStream()) { return new JSONObject(MainActivity.read(input)); }
        } finally {
            c.disconnect();
            // Runs even when the call throws, so a failed write still makes the next state call
            // reload.
            if (!"GET".equals(method)) invalidate();
        }
    }

    synchronized JSONObject state(boolean force) throws Exception {
        String check = token();
        // The cached reply is returned only when not forced, the token is unchanged and the reply
        // is under 8 seconds old; a new token therefore always refetches.
        if (!force && cache != null && check.equals(cachedToken)
                && System.currentTimeMillis() - cachedAt < 8_000) return cache;
        // The lock is held during the network call, so concurrent state callers wait and can then
        // reuse the fresh reply.
        cache = request("GET", "/state", null);
        cachedAt = System.currentTimeMillis();
        cachedToken = check;
        return cache;
    }

    synchronized void invalidate() {
        cache = null;
        cachedAt = 0;
        cachedToken = "";
    }

    JSONObject view(boolean force) throws Exception {
        return PortalData.project(state(force));
    }

    String image(String path) throws Exception {
        HttpURLConnection c = open(path, "GET");
        try {
            if (c.getResponseCode() != 200) throw new IOException("Изображение недоступно");
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    raw.write(buffer, 0, read);
                    // The limit is checked after each 8 KB chunk, so reading stops just past
                    // 4,000,000 bytes instead of buffering the whole stream.
                    if (raw.size() > 4_000_000) throw new IOException("Изображение слишком большое");
                }
            }
            byte[] source = raw.toByteArray();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only the dimensions are read and no pixels are
            // allocated.
            BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
            if (bounds.outWidth < 1 || bounds.outHeight < 1
                    || bounds.outWidth > 12_000 || bounds.outHeight > 12_000)
                throw new IOException("Формат изображения не поддерживается");
            BitmapFactory.Options options = new BitmapFactory.Options();
            int sample = 1;
            while (bounds.outWidth / sample > 1800 || bounds.outHeight / sample > 1800) sample *= 2;
            options.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeByteArray(source, 0, source.length, options);
            if (bitmap == null) throw new IOException("Не удалось открыть изображение");
            // The download buffer is reused to hold the PNG output.
            raw.reset();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, raw);
            bitmap.recycle();
            return "data:image/png;base64," + Base64.encodeToString(raw.toByteArray(), Base64.NO_WRAP);
        } finally { c.disconnect(); }
    }
}
