/*
 * Fetches account state for a subscription token over HTTPS and reduces it to a summary through
 * AccountSummary.project. Every failure reaches the caller as an exception, and the HTTP errors
 * carry a Russian message meant for the user.
 */
package ru.weldaza.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class AccountClient {
  static JSONObject summary(String token) throws Exception {
    // Only 16 to 768 URL-unreserved characters are accepted, so the token can go into the path
    // without escaping.
    if (!token.matches("[A-Za-z0-9._~-]{16,768}"))
      throw new IOException("Добавь действующую подписку");
    HttpURLConnection connection =
        (HttpURLConnection) new URL("https://account.example/p/" + token + "/state").openConnection();
    // With redirects off, any 3xx reply reaches the non-200 branch and fails.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(12000);
    connection.setReadTimeout(15000);
    connection.setRequestProperty("Accept", "application/json");
    try {
      int code = connection.getResponseCode();
      // These codes count as a stale link, not as a transient failure.
      if (code == 401 || code == 403 || code == 404)
        throw new IOException("Обнови ссылку подписки в приложении");
      if (code != 200) throw new IOException("Не удалось загрузить подписку. Попробуй ещё раз");
      try (InputStream body = connection.getInputStream()) {
        return AccountSummary.project(new JSONObject(MainActivity.read(body)));
      }
    } finally {
      // Runs on both success and error paths.
      connection.disconnect();
    }
  }
}
