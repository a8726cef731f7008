/*
 * Turns a subscription profile (an Xray JSON config) into the config the engine runs. remote keeps
 * a profile only when it has one proxy outbound of a protocol the engine runs, with a server
 * address and port, and gives a copy without the profile's own inbounds; anything else gives null.
 * build adds the loopback HTTP inbound (the health and update proxy) and, where asked, the SOCKS
 * inbound that the tunnel bridge reads, both behind the same credentials.
 */
package ru.weldaza.client;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

final class VpnConfig {
    static JSONObject remote(JSONObject profile) {
        try {
            JSONArray outbounds = profile.getJSONArray("outbounds");
            for (int i = 0; i < outbounds.length(); i++) {
                JSONObject outbound = outbounds.getJSONObject(i);
                if (!Arrays.asList("vless", "vmess", "trojan", "shadowsocks", "socks", "http").contains(outbound.optString("protocol"))) continue;
                JSONObject settings = outbound.getJSONObject("settings");
                JSONArray servers = settings.optJSONArray(settings.has("vnext") ? "vnext" : "servers");
                JSONObject server = servers == null ? null : servers.optJSONObject(0);
                if (server == null || server.optString("address").isEmpty() || server.optInt("port") <= 0 || server.optInt("port") > 65535) continue;
                JSONObject copy = new JSONObject(profile.toString());
                copy.remove("inbounds");
                return copy;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    static JSONObject build(JSONObject profile, int healthPort, String user, String password, int socks) throws Exception {
        JSONObject config = build(profile, healthPort, user, password);
        config.getJSONArray("inbounds").put(inbound("socks", "socks", socks, user, password)
                .put("sniffing", new JSONObject().put("enabled", true).put("destOverride", new JSONArray().put("http").put("tls"))));
        return config;
    }

    static JSONObject build(JSONObject profile, int healthPort, String user, String password) throws Exception {
        JSONObject config = remote(profile);
        if (config == null) throw new IOException("Сервер подписки не поддерживается");
        config.put("inbounds", new JSONArray().put(inbound("health", "http", healthPort, user, password)));
        config.put("log", new JSONObject().put("loglevel", "warning"));
        return config;
    }

    private static JSONObject inbound(String tag, String protocol, int port, String user, String password) throws Exception {
        JSONObject settings = new JSONObject().put("accounts", new JSONArray().put(new JSONObject().put("user", user).put("pass", password)));
        if ("socks".equals(protocol)) settings.put("auth", "password").put("udp", true);
        return new JSONObject().put("tag", tag).put("listen", "127.0.0.1").put("port", port).put("protocol", protocol).put("settings", settings);
    }
}
