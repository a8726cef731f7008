/*
 * Sends JSON POST requests to the TV pairing service, tagging each with the device's hardware ID,
 * model and OS version, and returns the parsed JSON reply. A 200 reply is returned as is; any
 * other status throws an IOException carrying the reply's detail field or a default message. proof
 * checks the format of a pairing secret before wrapping it as the proof body.
 */
package ru.weldaza.client;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class TvPairApi {
    static JSONObject post(Context context, String operation, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://pair.service.example/tv/v1/" + operation).openConnection();
        // A redirect comes back as a non-200 code and is reported as an error instead of being
        // followed.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(10_000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-HWID", Catalog.hwid(context));
        connection.setRequestProperty("X-Device-OS", "Android TV");
        connection.setRequestProperty("X-Device-Model", Build.MANUFACTURER + " " + Build.MODEL);
        connection.setRequestProperty("X-Ver-OS", Build.VERSION.RELEASE);
        connection.setRequestProperty("User-Agent", "WELDAZA/0.18.8-tv AndroidTV");
        connection.setDoOutput(true);
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        // Fixed-length streaming sends the body with its exact length, without buffering it first.
        connection.setFixedLengthStreamingMode(payload.length);
        try {
            try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
            int code = connection.getResponseCode();
            try (InputStream input = code == 200 ? connection.getInputStream() : connection.getErrorStream()) {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                if (input != null) {
                    byte[] chunk = new byte[2048]; int count;
                    while ((count = input.read(chunk)) != -1) {
                        result.write(chunk, 0, count);
                        // Reading stops with an error once the body passes 65,536 bytes.
                        if (result.size() > 65_536) throw new IOException("Некорректный ответ сервера");
                    }
                }
                // An empty or non-JSON body makes the JSONObject constructor throw JSONException,
                // even on error statuses.
                JSONObject answer = new JSONObject(result.toString(StandardCharsets.UTF_8.name()));
                if (code != 200) throw new IOException(answer.optString("detail", "Привязка временно недоступна"));
                return answer;
            }
        } finally {
            connection.disconnect();
        }
    }

    static JSONObject proof(String secret) throws Exception {
        // Accepts exactly 43 URL-safe base64 characters, the length of 32 random bytes encoded
        // without padding.
        if (!secret.matches("[A-Za-z0-9_-]{43}")) {
            throw new IOException("Обнови QR на телевизоре");
        }
        return new JSONObject().put("proof", secret);
    }
}
