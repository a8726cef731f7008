package ru.weldaza.client;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Locale;

/** Единая проверка Happ/WR VPN ссылок подписки для всех способов импорта. */
final class SubscriptionLink {
    static final String SCHEME = "weldaza";

    static String token(String value) throws Exception { return token(value, 0); }

    /**
     * Each wrapper layer adds 1 to depth: happ at 0, then weldaza at 1, then https at 2 still
     * resolves, but one more layer reaches 3 and fails.
     */
    private static String token(String value, int depth) throws Exception {
        // Nested links are unwrapped at most twice
        if (value == null || depth > 2) throw new Exception("Некорректная ссылка подписки");
        value = value.trim();
        if (value.isEmpty() || value.length() > 4096) throw new Exception("Вставь ссылку подписки WR VPN целиком");
        if (value.startsWith("happ://add/")) return token(
                URLDecoder.decode(value.substring(11), "UTF-8"), depth + 1);
        // A bare token uses the same character set and 16 to 768 length as the path segment
        // checked below.
        if (value.matches("[A-Za-z0-9._~-]{16,768}")) return value;
        URI uri; try { uri = new URI(value); } catch (Exception ignored) {
            throw new Exception("Вставь ссылку подписки WR VPN целиком"); }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (SCHEME.equals(scheme)) {
            // A null host fails the contains check; only an empty path or "/" is allowed.
            if (!Arrays.asList("import", "connect").contains(uri.getHost()) ||
                    uri.getUserInfo() != null || uri.getPort() != -1 || uri.getRawFragment() != null ||
                    uri.getRawPath() != null && !uri.getRawPath().isEmpty() && !"/".equals(uri.getRawPath()))
                throw new Exception("Некорректная ссылка WR VPN");
            String q = uri.getRawQuery();
            // Exactly one parameter, url, is allowed; substring(4) skips "url=".
            if (q == null || !q.startsWith("url=") || q.indexOf('&') >= 0)
                throw new Exception("В ссылке отсутствует подписка WR VPN");
            return token(URLDecoder.decode(q.substring(4), "UTF-8"), depth + 1);
        }
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        if (!"https".equals(scheme) || !Arrays.asList("sub.vpnhost.example", "vpnhost.example", "www.vpnhost.example").contains(host) ||
                uri.getUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443) ||
                uri.getRawQuery() != null || uri.getRawFragment() != null)
            throw new Exception("Нужна ссылка подписки с сайта WR VPN");
        String path = uri.getRawPath();
        if (path == null || !path.matches("/(happ/sub|p)/[A-Za-z0-9._~-]{16,768}/?"))
            throw new Exception("Вставь ссылку подписки WR VPN целиком");
        // Drops one trailing slash, then keeps the last segment, e.g. /p/abcdefghijklmnop/ gives
        // abcdefghijklmnop.
        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static boolean connectRequested(String value) {
        // A value that does not parse, or a null value, ends in the catch and gives false instead
        // of throwing.
        try { URI uri = new URI(value.trim());
            return SCHEME.equals(uri.getScheme()) && "connect".equals(uri.getHost());
        } catch (Exception ignored) { return false; }
    }
}
