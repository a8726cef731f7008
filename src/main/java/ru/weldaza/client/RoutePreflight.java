/*
 * Measures the TCP connect time to each candidate route's single proxy server in parallel, under a
 * shared 1200 ms deadline, then ranks the candidates. endpoint pulls the host and port out of a
 * route config only when one direct server clearly carries the traffic. start creates a Batch that
 * submits one job per index to a shared six-thread pool and schedules close on a timer. ranked
 * waits for the jobs or the deadline, then sorts. Guard lets the caller handle each socket before
 * it connects, and returning false skips that route.
 */
package ru.weldaza.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class RoutePreflight {
    interface Guard {
        boolean protect(Socket socket);
    }

    /**
     * The pool is shared by all batches, and its daemon threads do not keep the process alive.
     * Extra jobs wait in its queue. The cast gives access to purge, which close uses.
     */
    private static final ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(6, runnable -> {
        Thread thread = new Thread(runnable, "wr-route-preflight");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * A single daemon thread runs each batch's deadline close.
     */
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "wr-route-deadline");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Returns null when one direct measurement would mean nothing. That covers balancers, a second
     * proxy outbound, an unlisted protocol, a UDP-style transport, or anything other than exactly
     * one server. Outbounds using freedom, blackhole, dns or loopback are skipped.
     */
    static JSONObject endpoint(JSONObject config) {
        if (config == null) return null;
        JSONObject routing = config.optJSONObject("routing");
        JSONArray balancers = routing == null ? null : routing.optJSONArray("balancers");
        if (balancers != null && balancers.length() > 0) return null;
        JSONArray outbounds = config.optJSONArray("outbounds");
        if (outbounds == null) return null;
        JSONObject proxy = null;
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            if (outbound == null) continue;
            String protocol = outbound.optString("protocol");
            if (Arrays.asList("freedom", "blackhole", "dns", "loopback").contains(protocol)) continue;
            if (proxy != null || !Arrays.asList("vless", "vmess", "trojan", "shadowsocks", "socks", "http")
                    .contains(protocol)) return null;
            proxy = outbound;
        }
        if (proxy == null) return null;
        JSONObject stream = proxy.optJSONObject("streamSettings");
        if (stream != null && Arrays.asList("kcp", "mkcp", "quic", "hysteria", "hysteria2", "udp")
                .contains(stream.optString("network"))) return null;
        JSONObject settings = proxy.optJSONObject("settings");
        if (settings == null) return null;
        // Reads vnext first, then falls back to servers. The returned object is that server entry,
        // and it must have a non-empty address and a port from 1 to 65535.
        JSONArray servers = settings.optJSONArray("vnext");
        if (servers == null) servers = settings.optJSONArray("servers");
        if (servers == null || servers.length() != 1) return null;
        JSONObject server = servers.optJSONObject(0);
        return server != null && !server.optString("address").isEmpty()
                && server.optInt("port") > 0 && server.optInt("port") < 65536
                ? server : null;
    }

    static Batch start(JSONArray routes, List<Integer> indexes, Guard guard, BooleanSupplier shouldMeasure) {
        return new Batch(routes, indexes, guard, shouldMeasure);
    }

    static final class Batch implements AutoCloseable {
        /**
         * Each entry maps an index to milliseconds (at least 1) or to −1 on failure. An index with
         * no entry was never measured.
         */
        final Map<Integer, Long> results = new ConcurrentHashMap<>();
        final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
        final List<Future<?>> jobs = new ArrayList<>();
        final long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(1200);
        final List<Integer> indexes;
        final CountDownLatch done;
        ScheduledFuture<?> stop;
        volatile boolean closed;

        Batch(JSONArray routes, List<Integer> requested, Guard guard, BooleanSupplier shouldMeasure) {
            indexes = new ArrayList<>(requested);
            // Holds one count per index. Every job that runs counts down in its finally block,
            // even after an early return.
            done = new CountDownLatch(indexes.size());
            for (int requestedIndex : indexes) {
                jobs.add(pool.submit(() -> {
                    Socket socket = null;
                    try {
                        // A closed batch, or a caller that declines, records nothing, so the route
                        // ranks as unmeasured.
                        if (closed || !shouldMeasure.getAsBoolean()) return;
                        JSONObject endpoint = endpoint(routes.optJSONObject(requestedIndex));
                        if (endpoint == null) return;
                        socket = new Socket();
                        // The socket is registered before connecting so that close can close it
                        // from another thread and abort a blocking connect.
                        sockets.add(socket);
                        if (closed || !guard.protect(socket)) {
                            return;
                        }
                        long started = System.nanoTime();
                        // The 650 ms connect timeout is below the batch deadline. The elapsed time
                        // is raised to at least 1 ms so that a success always stays distinct from
                        // −1.
                        socket.connect(new InetSocketAddress(endpoint.getString("address"),
                                        endpoint.getInt("port")), 650);
                        // Results that arrive after close are dropped, so the ranking only sees
                        // measurements finished in time; the check and the write hold the lock
                        // that close sets the flag under, so none lands while ranked sorts.
                        synchronized (this) {
                            if (!closed) {
                                results.put(requestedIndex,
                                        Math.max(1L, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started)));
                            }
                        }
                    } catch (Exception error) {
                        // Any failure records −1, whether a timeout, a refusal, a resolution error
                        // or a socket closed by close.
                        synchronized (this) {
                            if (!closed) {
                                results.put(requestedIndex, -1L);
                            }
                        }
                    } finally {
                        if (socket != null) {
                            sockets.remove(socket);
                            try {
                                socket.close();
                            } catch (IOException ignored) {
                            }
                        }
                        done.countDown();
                    }
                }));
            }
            // Closes the batch at the deadline even if ranked is never called. stop is set only
            // after all jobs are submitted, which is why close checks it for null.
            stop = timer.schedule(this::close, 1200, TimeUnit.MILLISECONDS);
        }

        List<Integer> ranked() throws InterruptedException {
            // Waits at least 1 ns, so a deadline that has already passed still returns at once. A
            // job cancelled before it starts never counts down, so the timeout ends the wait in
            // that case.
            done.await(Math.max(1, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
            close();
            List<Integer> ordered = new ArrayList<>(indexes);
            // Measured routes come first (fastest first), then unmeasured, then failed, and ties
            // keep request order. For indexes [3, 5, 7, 9] with results {3:120, 5:−1, 7:40}, the
            // order is [7, 3, 9, 5].
            ordered.sort((left, right) -> {
                Long a = results.get(left);
                Long b = results.get(right);
                int aGroup = a == null ? 1 : a < 0 ? 2 : 0;
                int bGroup = b == null ? 1 : b < 0 ? 2 : 0;
                if (aGroup != bGroup) return Integer.compare(aGroup, bGroup);
                return aGroup == 0 ? Long.compare(a, b) : 0;
            });
            return ordered;
        }

        @Override
        public void close() {
            synchronized (this) {
                closed = true;
            }
            if (stop != null) stop.cancel(false);
            for (Socket socket : sockets) try {
                socket.close();
            } catch (IOException ignored) {
            }
            sockets.clear();
            for (Future<?> job : jobs) job.cancel(true);
            pool.purge();
        }
    }
}
