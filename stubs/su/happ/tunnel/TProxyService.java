/*
 * Stand-in for the hev-socks5-tunnel bridge, a device-side native library that can't be had here.
 * start reads the YAML it is handed and logs in to its SOCKS5 server with the given credentials;
 * the bridge counts as running while that session is open. The descriptor has no use off a device.
 */
package su.happ.tunnel;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public final class TProxyService {
    private static Socket session;

    public static synchronized boolean start(String path, int fd) {
        stop();
        try {
            Map<String, String> values = new HashMap<>();
            String section = "";
            for (String line : Files.readAllLines(Paths.get(path))) {
                if (!line.startsWith(" ")) { section = line.replace(":", "").trim(); continue; }
                String[] pair = line.trim().split(":\\s*", 2);
                String value = pair.length > 1 ? pair[1] : "";
                if (value.startsWith("'")) value = value.substring(1, value.length() - 1).replace("''", "'");
                values.put(section + "." + pair[0], value);
            }
            Socket socket = new Socket(values.get("socks5.address"), Integer.parseInt(values.get("socks5.port")));
            byte[] user = values.getOrDefault("socks5.username", "").getBytes(StandardCharsets.UTF_8);
            byte[] pass = values.getOrDefault("socks5.password", "").getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out.write(new byte[]{5, 1, 2});
            if (in.readUnsignedByte() != 5 || in.readUnsignedByte() != 2) { socket.close(); return false; }
            out.write(1);
            out.write(user.length);
            out.write(user);
            out.write(pass.length);
            out.write(pass);
            in.readUnsignedByte();
            if (in.readUnsignedByte() != 0) { socket.close(); return false; }
            session = socket;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static synchronized boolean running() { return session != null && !session.isClosed(); }

    public static synchronized void stop() {
        try { if (session != null) session.close(); } catch (Exception ignored) {}
        session = null;
    }
}
