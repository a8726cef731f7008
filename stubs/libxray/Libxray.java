/*
 * Stand-in for the Xray core library (libXray), a device-side native library that can't be had
 * here. It keeps the members HappEngine calls: a point runs the config's HTTP and SOCKS inbounds
 * on this machine and passes their traffic on directly; delay is the time of a real TCP connect to
 * the host of the config's proxy outbound.
 */
package libxray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Libxray {
    static String home = "";
    /** The environment key the app gave, as the core keeps it for its session. */
    public static String key = "";

    public static void initXEnv(String directory, String key) { home = directory; Libxray.key = key; }

    public static void disableWrapperLogs() {}

    public static long measureOutboundDelayWithType(String config, String url, String method, String type, long timeoutSeconds) throws Exception {
        return delay(new JSONObject(config), timeoutSeconds);
    }

    public static XRayPoint newXRayPoint(XRayVPNServiceSupportsSet callbacks, boolean tun) { return new XRayPoint(callbacks); }

    /** Milliseconds (at least 1) of a TCP connect to the first proxy outbound's server, or -1. */
    static long delay(JSONObject config, long timeoutSeconds) {
        JSONArray outbounds = config.optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            JSONObject settings = outbound == null ? null : outbound.optJSONObject("settings");
            JSONArray servers = settings == null ? null : settings.optJSONArray(settings.has("vnext") ? "vnext" : "servers");
            if (servers == null || servers.length() == 0) continue;
            JSONObject server = servers.optJSONObject(0);
            long start = System.nanoTime();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(server.optString("address"), server.optInt("port")), (int) timeoutSeconds * 1000);
                return Math.max(1, (System.nanoTime() - start) / 1_000_000);
            } catch (IOException | RuntimeException e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Opens the direct route to host:port. Where the JVM is given an HTTPS proxy (as on this
     * machine), direct traffic goes through it by CONNECT, the way every other client here does.
     */
    static Socket direct(String host, int port) throws IOException {
        String proxy = System.getProperty("https.proxyHost");
        if (proxy == null) return new Socket(host, port);
        Socket socket = new Socket(proxy, Integer.getInteger("https.proxyPort", 443));
        OutputStream out = socket.getOutputStream();
        out.write(("CONNECT " + host + ":" + port + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\n\r\n").getBytes("ISO-8859-1"));
        String status = head(socket.getInputStream());
        if (!status.matches("HTTP/1\\.[01] 200[\\s\\S]*")) { socket.close(); throw new IOException(status); }
        return socket;
    }

    /** Reads an HTTP head up to the blank line. */
    static String head(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        int c, last4 = 0;
        // last4 holds the last four bytes read, one a byte: the head ends at CR LF CR LF.
        while (last4 != 0x0d0a0d0a && (c = in.read()) != -1) { text.append((char) c); last4 = last4 << 8 | c; }
        return text.toString();
    }
}
