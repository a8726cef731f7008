/*
 * Prepares a proxy profile so that its server hostnames are answered from addresses resolved ahead
 * of time. hosts lists the outbound server hostnames for the caller to resolve. prepare then
 * writes the resolved addresses into dns.hosts of a copy of the profile and sets a dual-stack
 * domainStrategy on proxy outbounds.
 */
package ru.weldaza.client;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProfileBootstrap {

    static boolean literal(String host) {
        // Treats any string with a colon as an IPv6 literal and a string of only digits and dots
        // as IPv4; neither needs a lookup.
        return host.indexOf(':') >= 0 || host.matches("[0-9.]+");
    }

    /**
     * Reads the address of each entry in settings.vnext and settings.servers of every outbound;
     * the LinkedHashSet drops duplicates and keeps first-seen order.
     */
    static List<String> hosts(JSONObject root) {
        Set<String> result = new LinkedHashSet<>();
        JSONArray outbounds = root == null ? null : root.optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            JSONObject settings = outbound == null ? null : outbound.optJSONObject("settings");
            for (String name : new String[]{"vnext", "servers"}) {
                JSONArray servers = settings == null ? null : settings.optJSONArray(name);
                for (int j = 0; servers != null && j < servers.length(); j++) {
                    JSONObject server = servers.optJSONObject(j);
                    String host = server == null ? "" : server.optString("address");
                    if (!host.isEmpty() && !literal(host)) result.add(host);
                }
            }
        }
        return new ArrayList<>(result);
    }

    static JSONObject prepare(JSONObject profile, Map<String, InetAddress[]> resolved,
                              boolean preferIpv6) throws Exception {
        // Works on a deep copy made by reparsing the text, so the caller's profile is left
        // unchanged.
        JSONObject out = new JSONObject(profile.toString());
        JSONObject dns = out.optJSONObject("dns");
        if (dns == null) {
            // A profile without a dns section gets one that uses localhost as its server.
            dns = new JSONObject().put("servers", new JSONArray().put("localhost"));
            out.put("dns", dns);
        }
        JSONObject hosts = dns.optJSONObject("hosts");
        if (hosts == null) {
            hosts = new JSONObject();
            dns.put("hosts", hosts);
        }
        for (String host : hosts(profile)) {
            InetAddress[] addresses = resolved.get(host);
            // A host with no resolved entry, or one the profile already pins, is left as it is.
            if (addresses == null || hosts.has(host)) continue;
            JSONArray values = new JSONArray();
            for (InetAddress address : addresses) {
                // Wildcard, loopback and link-local results are dropped, and a host with nothing
                // left gets no entry at all.
                if (!address.isAnyLocalAddress() && !address.isLoopbackAddress()
                        && !address.isLinkLocalAddress()) values.put(address.getHostAddress());
            }
            if (values.length() > 0) hosts.put(host, values);
        }

        JSONArray outbounds = out.optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            if (outbound == null || !Arrays.asList("vless", "vmess", "trojan", "shadowsocks",
                    "socks", "http", "hysteria").contains(outbound.optString("protocol")))
                continue;
            JSONObject stream = outbound.optJSONObject("streamSettings");
            if (stream == null) {
                stream = new JSONObject();
                outbound.put("streamSettings", stream);
            }
            JSONObject socket = stream.optJSONObject("sockopt");
            if (socket == null) {
                socket = new JSONObject();
                stream.put("sockopt", socket);
            }
            String strategy = socket.optString("domainStrategy");
            // Only an unset, AsIs or UseIP strategy is replaced; e.g. with preferIpv6 false, UseIP
            // becomes UseIPv4v6, while an explicit UseIPv4 stays.
            if (strategy.isEmpty() || "AsIs".equals(strategy) || "UseIP".equals(strategy))
                socket.put("domainStrategy", preferIpv6 ? "UseIPv6v4" : "UseIPv4v6");
        }
        return out;
    }
}
