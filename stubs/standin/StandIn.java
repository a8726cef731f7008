/*
 * Stand-in for the servers the app calls, which can't be had here: the TV pairing service
 * (pair.service.example), the subscription portal (portal.example), the account API
 * (api.vpn-service.example/native/v1, account.example), the update server (updates.example), the
 * connectivity check hosts and the web cabinet. One server in this JVM serves them all from its
 * own memory. The JVM reaches it as its HTTPS proxy (https.proxyHost/https.proxyPort): it answers
 * CONNECT for those hosts and speaks TLS with the certificate of standin.p12, which the JVM trusts
 * by javax.net.ssl.trustStore. Its own subscription profiles point at this server's port.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandIn {
    /** One reply: status, JSON or raw body, extra headers. */
    static final class Reply {
        final int status; final byte[] body; final String type; final Map<String, String> headers = new LinkedHashMap<>();
        Reply(int status, Object json) { this(status, json.toString().getBytes(StandardCharsets.UTF_8), "application/json"); }
        Reply(int status, byte[] body, String type) { this.status = status; this.body = body; this.type = type; }
        Reply header(String name, String value) { headers.put(name, value); return this; }
    }

    static final class Request {
        String method, host, path; final Map<String, String> headers = new LinkedHashMap<>(); byte[] body = new byte[0];
        JSONObject json() { try { return new JSONObject(new String(body, StandardCharsets.UTF_8)); } catch (Exception e) { return new JSONObject(); } }
        String header(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }
    }

    private static StandIn running;
    final int port;
    final State state;
    private final SSLContext tls;
    private final ServerSocket server;

    private StandIn(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/standin.p12"))) { keys.load(in, "standin".toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "standin".toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.port = server.getLocalPort();
        state = new State(this.port);
        Thread accept = new Thread(() -> {
            while (true) {
                try { Socket socket = server.accept(); new Thread(() -> serve(socket), "standin-conn").start(); }
                catch (IOException closed) { return; }
            }
        }, "standin");
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts the server once on https.proxyPort, the port this JVM's settings point at. */
    public static synchronized StandIn startForThisJvm() throws Exception {
        if (running == null) running = new StandIn(Integer.getInteger("https.proxyPort", 18443));
        return running;
    }

    public State state() { return state; }

    private void serve(Socket socket) {
        try (Socket plain = socket) {
            InputStream in = plain.getInputStream();
            String head = head(in);
            if (head.startsWith("CONNECT ")) {
                String target = head.substring(8, head.indexOf(' ', 8));
                String host = target.substring(0, target.lastIndexOf(':'));
                // Every CONNECT gets a 200 reply without any connection being made to the named
                // host. The requests that follow, plain for port 80 and TLS with this server's
                // certificate otherwise, are answered from this server's own state.
                plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                if (target.endsWith(":80")) { exchange(host, in, plain.getOutputStream(), head(in)); return; }
                SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, host, plain.getPort(), true);
                secure.setUseClientMode(false);
                InputStream sin = secure.getInputStream();
                String next;
                while (!(next = head(sin)).isEmpty()) exchange(host, sin, secure.getOutputStream(), next);
            } else {
                while (!head.isEmpty()) { exchange(null, in, plain.getOutputStream(), head); head = head(in); }
            }
        } catch (Exception ignored) {
        }
    }

    private void exchange(String host, InputStream in, OutputStream out, String head) throws Exception {
        Request request = new Request();
        String[] lines = head.split("\r\n");
        String[] first = lines[0].split(" ");
        request.method = first[0];
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) request.headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
        }
        String target = first[1];
        if (target.startsWith("http://") || target.startsWith("https://")) {
            int slash = target.indexOf('/', target.indexOf("//") + 2);
            host = target.substring(target.indexOf("//") + 2, slash < 0 ? target.length() : slash);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        request.host = host != null ? host : String.valueOf(request.header("host"));
        if (request.host.contains(":")) request.host = request.host.substring(0, request.host.indexOf(':'));
        request.path = target;
        int length = Integer.parseInt(request.headers.getOrDefault("content-length", "0"));
        request.body = in.readNBytes(length);
        Reply reply;
        try { reply = state.handle(request); }
        catch (Exception e) { reply = new Reply(500, new JSONObject().put("detail", String.valueOf(e))); }
        // The reason phrase is OK for any status below 400 and Error for any other, not the
        // standard phrase for that status.
        StringBuilder text = new StringBuilder("HTTP/1.1 " + reply.status + " " + (reply.status < 400 ? "OK" : "Error") + "\r\n");
        text.append("Content-Type: ").append(reply.type).append("\r\nContent-Length: ").append(reply.body.length).append("\r\n");
        for (Map.Entry<String, String> header : reply.headers.entrySet()) text.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        out.write(text.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        out.write(reply.body);
        out.flush();
    }

    static String head(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int c, last4 = 0;
        while ((c = in.read()) != -1) {
            bytes.write(c);
            // The last four bytes read, one a byte: the head ends at CR LF CR LF.
            last4 = last4 << 8 | c;
            if (last4 == 0x0d0a0d0a) break;
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    static String random(int bytes) {
        byte[] value = new byte[bytes];
        new SecureRandom().nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b & 255));
        return hex.toString();
    }
}
