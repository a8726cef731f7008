/*
 * Runs the Xray core behind an Android VPN file descriptor in one of two modes. In one, the core
 * reads the descriptor itself; in the other, the core serves a local SOCKS5 port and TProxyService
 * bridges the descriptor to it using a generated YAML config. start always stops the previous
 * session first and calls stop on any failure, so point, hevLoaded and backend describe either a
 * full session or none. ensureRunning and measureRunning check that session, and start calls
 * prepare to install the assets and set up the library environment.
 */
package ru.weldaza.client;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import go.Seq;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import libxray.Libxray;
import libxray.XRayPoint;
import libxray.XRayVPNServiceSupportsSet;

import su.happ.tunnel.TProxyService;

final class HappEngine {
    private XRayPoint point;
    private boolean hevLoaded;
    /**
     * Holds "none" while stopped, "hev" in SOCKS bridge mode, and "xray-tun" when the core owns
     * the descriptor.
     */
    private String backend = "none";

    synchronized String backend() { return backend; }

    synchronized void ensureRunning() throws IOException {
        // && binds tighter than ||, so the bridge is only checked when it was loaded.
        if (point == null || !point.getIsRunning() || hevLoaded && !TProxyService.running()) {
            throw new IOException("VPN-туннель остановлен");
        }
    }

    static synchronized void prepare(Context context) throws Exception {
        EngineAssets.prepare(context);
        Seq.setContext(context.getApplicationContext());
        // The environment key is 32 random bytes made once per install and kept in its storage.
        String key = Vault.loadValue(context, "engineKey");
        if (key.isEmpty()) {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            key = Base64.encodeToString(random, Base64.NO_PADDING | Base64.URL_SAFE);
            Vault.saveValue(context, "engineKey", key);
        }
        Libxray.initXEnv(context.getFilesDir().getAbsolutePath(), key);
        Libxray.disableWrapperLogs();
    }

    /**
     * This is static and ignores any running point: it measures an outbound built from config
     * against testUrl with a GET request.
     */
    static long measureProfileUrl(String config, String testUrl) throws Exception {
        return Libxray.measureOutboundDelayWithType(config, testUrl, "GET", "default", 5);
    }

    long measureRunning(String testUrl) throws Exception {
        XRayPoint current;
        synchronized (this) {
            ensureRunning();
            current = point;
        }
        long delay = current.measureDelay(testUrl, "default", 5);
        synchronized (this) {
            // A different point means the session was stopped or restarted during the check, so
            // its delay is not reported.
            if (point != current) throw new InterruptedIOException();
            ensureRunning();
        }
        if (delay < 0) throw new IOException("Проверка соединения не прошла");
        return delay;
    }

    synchronized void start(Context context, String config, int fd) throws Exception {
        // A port of 0 selects the mode where the core reads the descriptor directly.
        start(context, config, fd, 0, "", "");
    }

    synchronized void start(Context context, String config, int fd, int socksPort, String socksUser, String socksPassword) throws Exception {
        stop();
        // This check comes after stop, so a bad descriptor still leaves the engine fully stopped.
        if (fd < 0) throw new IOException("Не удалось открыть VPN-туннель");
        prepare(context);
        point = Libxray.newXRayPoint(new XRayVPNServiceSupportsSet() {
            @Override public long onEmitStatus(long event, String message) { return 0; }
            @Override public long shutdown() { return 0; }
            @Override public long startup() { return 0; }
        }, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1);
        try {
            if (point.getLogWriter() != null) point.getLogWriter().disable();
            if (socksPort > 0) {
                point.coreRunLoop(config);
                File tunnelConfig = new File(context.getFilesDir(), "hev-socks5-tunnel.yaml");
                // Single quotes in the credentials are doubled for YAML single-quoted strings, so
                // a'b becomes 'a''b'.
                String configText = "tunnel:\n"
                        + "  mtu: 1500\n"
                        + "  ipv4: 26.26.26.1\n"
                        + "  ipv6: 'da26:2626::1'\n"
                        + "socks5:\n"
                        + "  port: " + socksPort + "\n"
                        + "  address: 127.0.0.1\n"
                        + "  udp: 'udp'\n"
                        + "  username: '" + socksUser.replace("'", "''") + "'\n"
                        + "  password: '" + socksPassword.replace("'", "''") + "'\n"
                        + "misc:\n"
                        + "  tcp-read-write-timeout: 300000\n"
                        + "  udp-read-write-timeout: 60000\n"
                        + "  log-level: error\n";
                try (Writer out = new OutputStreamWriter(
                        new FileOutputStream(tunnelConfig), StandardCharsets.UTF_8)) {
                    out.write(configText);
                }
                // The flag is set before starting, so a failed start still makes stop call
                // TProxyService.stop.
                hevLoaded = true;
                if (!TProxyService.start(tunnelConfig.getAbsolutePath(), fd)) {
                    throw new IOException("Не удалось запустить VPN-туннель");
                }
                // Waits 100 ms, then polls every 20 ms until the bridge reports running or two
                // seconds pass.
                Thread.sleep(100);
                long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
                while (!TProxyService.running() && System.nanoTime() < deadline) {
                    Thread.sleep(20);
                }
                if (!TProxyService.running()) throw new IOException("Не удалось запустить VPN-туннель");
                backend = "hev";
            } else {
                point.coreRunLoopWithTun(config, fd);
                backend = "xray-tun";
            }
            if (!point.getIsRunning()) throw new IOException("Ядро HAPP не запустило подключение");
        } catch (LinkageError error) {
            stop();
            throw new IOException("Не удалось загрузить VPN-туннель", error);
        } catch (Exception error) {
            stop();
            throw error;
        }
    }

    synchronized void stop() {
        if (hevLoaded) {
            // Link errors from the bridge are ignored, so the core below is still stopped.
            try {
                TProxyService.stop();
            } catch (LinkageError ignored) {
            }
            hevLoaded = false;
        }
        backend = "none";
        XRayPoint current = point;
        // point is cleared before stopping the core, so the engine reads as stopped even if
        // coreStopLoop throws.
        point = null;
        if (current != null) {
            try {
                current.coreStopLoop();
            } catch (Exception ignored) {
            }
        }
    }
}
