/*
 * Stand-in for a running Xray core instance of libXray. coreRunLoop opens the config's HTTP
 * (CONNECT) and SOCKS5 inbounds on this machine, each checking its accounts, and relays every
 * accepted connection to its target directly. The descriptor of coreRunLoopWithTun has no use
 * off a device and is left alone.
 */
package libxray;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class XRayPoint {
    public static final class LogWriter { public void disable() {} }

    private final XRayVPNServiceSupportsSet callbacks;
    private final List<ServerSocket> listeners = new ArrayList<>();
    private volatile boolean running;
    private JSONObject config;

    XRayPoint(XRayVPNServiceSupportsSet callbacks) { this.callbacks = callbacks; }

    public boolean getIsRunning() { return running; }

    public LogWriter getLogWriter() { return new LogWriter(); }

    public void coreRunLoopWithTun(String text, int fd) throws Exception { coreRunLoop(text); }

    public synchronized void coreRunLoop(String text) throws Exception {
        config = new JSONObject(text);
        JSONArray inbounds = config.optJSONArray("inbounds");
        try {
            for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
                JSONObject inbound = inbounds.getJSONObject(i);
                String protocol = inbound.optString("protocol");
                if (!protocol.equals("http") && !protocol.equals("socks")) continue;
                JSONArray accounts = inbound.optJSONObject("settings") == null ? null : inbound.getJSONObject("settings").optJSONArray("accounts");
                ServerSocket server = new ServerSocket(inbound.getInt("port"), 50, InetAddress.getByName(inbound.optString("listen", "127.0.0.1")));
                listeners.add(server);
                Thread accept = new Thread(() -> {
                    while (!server.isClosed()) {
                        try {
                            Socket client = server.accept();
                            new Thread(() -> serve(client, protocol, accounts), "xray-conn").start();
                        } catch (IOException closed) { return; }
                    }
                }, "xray-" + protocol);
                accept.setDaemon(true);
                accept.start();
            }
        } catch (Exception e) {
            coreStopLoop();
            throw e;
        }
        running = true;
        callbacks.startup();
    }

    public long measureDelay(String url, String type, long timeoutSeconds) throws Exception {
        JSONObject current = config;
        if (!running || current == null) return -1;
        return Libxray.delay(current, timeoutSeconds);
    }

    public synchronized void coreStopLoop() throws Exception {
        running = false;
        for (ServerSocket server : listeners) server.close();
        listeners.clear();
        callbacks.shutdown();
    }

    private static boolean allowed(JSONArray accounts, String user, String pass) {
        if (accounts == null || accounts.length() == 0) return true;
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            if (account.optString("user").equals(user) && account.optString("pass").equals(pass)) return true;
        }
        return false;
    }

    private static void serve(Socket client, String protocol, JSONArray accounts) {
        try (Socket in = client) {
            InputStream input = in.getInputStream();
            OutputStream output = in.getOutputStream();
            Socket target;
            if (protocol.equals("http")) {
                String head = Libxray.head(input);
                String[] line = head.split("\r\n")[0].split(" ");
                String user = "", pass = "";
                for (String header : head.split("\r\n")) {
                    if (!header.toLowerCase().startsWith("proxy-authorization: basic ")) continue;
                    String[] pair = new String(Base64.getDecoder().decode(header.substring(27).trim()), StandardCharsets.UTF_8).split(":", 2);
                    user = pair[0];
                    pass = pair.length > 1 ? pair[1] : "";
                }
                if (!allowed(accounts, user, pass)) {
                    output.write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    return;
                }
                // This stub refuses any method but CONNECT with a 405, whereas Xray's HTTP inbound
                // also forwards plain proxy requests such as a GET to an absolute http URL.
                if (line.length < 2 || !line[0].equals("CONNECT")) {
                    output.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    return;
                }
                int colon = line[1].lastIndexOf(':');
                target = Libxray.direct(line[1].substring(0, colon), Integer.parseInt(line[1].substring(colon + 1)));
                output.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } else {
                DataInputStream data = new DataInputStream(input);
                data.readUnsignedByte();
                byte[] methods = new byte[data.readUnsignedByte()];
                data.readFully(methods);
                // This stub requires a username and password whenever accounts is non-empty,
                // whereas Xray's SOCKS inbound decides this by the auth field in its settings,
                // which defaults to noauth.
                boolean auth = accounts != null && accounts.length() > 0;
                output.write(new byte[]{5, (byte) (auth ? 2 : 0)});
                if (auth) {
                    data.readUnsignedByte();
                    byte[] user = new byte[data.readUnsignedByte()];
                    data.readFully(user);
                    byte[] pass = new byte[data.readUnsignedByte()];
                    data.readFully(pass);
                    boolean ok = allowed(accounts, new String(user, StandardCharsets.UTF_8), new String(pass, StandardCharsets.UTF_8));
                    output.write(new byte[]{1, (byte) (ok ? 0 : 1)});
                    if (!ok) return;
                }
                // The command byte request[1] is never checked, so this stub handles every SOCKS
                // request as CONNECT; Xray's SOCKS inbound also answers UDP ASSOCIATE when udp is
                // enabled in its settings.
                byte[] request = new byte[4];
                data.readFully(request);
                String host;
                if (request[3] == 3) {
                    byte[] name = new byte[data.readUnsignedByte()];
                    data.readFully(name);
                    host = new String(name, StandardCharsets.US_ASCII);
                } else {
                    byte[] address = new byte[request[3] == 4 ? 16 : 4];
                    data.readFully(address);
                    host = InetAddress.getByAddress(address).getHostAddress();
                }
                int port = data.readUnsignedShort();
                target = Libxray.direct(host, port);
                output.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            }
            try (Socket out = target) {
                Thread back = new Thread(() -> copy(out, in));
                back.start();
                copy(in, out);
                back.join();
            }
        } catch (Exception ignored) {
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }
}
