/*
 * Checks that a connection works by racing probes against several hosts: the YouTube set for the
 * key youtube, the general internet set otherwise. verify runs one stage with a six-second
 * deadline. stage submits one task per target to a shared three-thread pool, returns the first
 * successful result, and otherwise rethrows the last failure or a timeout. Each Probe registers
 * its sockets with the shared Attempt, so ending the stage closes them and unblocks probes still
 * waiting on the network. The active supplier is checked again throughout, and a false value ends
 * the check with InterruptedIOException.
 */
package ru.weldaza.client;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

final class TunnelChecks {
    static final String[][] INTERNET = {
            {"cp.cloudflare.com", "/generate_204", "204"},
            {"www.gstatic.com", "/generate_204", "204"},
            {"www.microsoft.com", "/", "tls"},
    };
    static final String[][] YOUTUBE = {{"www.youtube.com", "/generate_204", "204"}, {"www.youtube.com", "/", "200"}};
    interface Probe {
        long run(String[] target, Attempt attempt) throws Exception;
    }
    /**
     * Daemon threads keep idle workers from holding the process open; three threads let all
     * internet targets run at once, while tasks from concurrent checks wait in the queue.
     */
    private static final ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(3, task -> {
        Thread thread = new Thread(task, "wr-health");
        thread.setDaemon(true);
        return thread;
    });

    static long verify(String key, Probe probe, BooleanSupplier active) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(6);
        String[][] targets = "youtube".equals(key) ? YOUTUBE : INTERNET;
        long latency = stage(targets, probe, active, deadline);
        if (!active.getAsBoolean()) {
            throw new InterruptedIOException();
        }
        return latency;
    }

    private static long stage(String[][] targets, Probe probe, BooleanSupplier active, long deadline) throws Exception {
        if (!active.getAsBoolean()) {
            throw new InterruptedIOException();
        }
        // Caps the stage at six seconds from now, even if the caller's deadline is later.
        deadline = Math.min(deadline, System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(6000L));
        Attempt attempt = new Attempt();
        List<Future<Long>> submitted = new ArrayList<>();
        CompletionService<Long> service = new ExecutorCompletionService<>(pool);
        try {
            for (String[] target : targets) {
                submitted.add(service.submit(() -> {
                    if (!active.getAsBoolean()) {
                        throw new InterruptedIOException();
                    }
                    return probe.run(target, attempt);
                }));
            }
            Exception failure = null;
            // The first probe that succeeds wins; the rest are cancelled below.
            for (int remaining = submitted.size(); remaining > 0 && System.nanoTime() < deadline; ) {
                if (!active.getAsBoolean()) {
                    throw new InterruptedIOException();
                }
                // Waits at most 100 ms per poll so the active flag is checked often, and at least
                // 1 ns so a nearly expired deadline still gives a valid timeout.
                Future<Long> ready = service.poll(Math.min(TimeUnit.MILLISECONDS.toNanos(100), Math.max(1, deadline - System.nanoTime())), TimeUnit.NANOSECONDS);
                if (ready != null) {
                    remaining--;
                    try {
                        return ready.get();
                    } catch (ExecutionException error) {
                        // Keeps only the latest failure; a cause that is not an Exception, such as
                        // an Error, becomes a plain IOException.
                        failure = error.getCause() instanceof Exception
                                ? (Exception) error.getCause()
                                : new IOException();
                    }
                }
            }
            throw failure == null ? new SocketTimeoutException("Проверка соединения не прошла") : failure;
        } finally {
            // Closing the sockets first interrupts blocking reads, which cancel(true) alone may
            // not do; purge then drops cancelled tasks still queued in the pool.
            attempt.close();
            for (Future<Long> task : submitted) {
                task.cancel(true);
            }
            pool.purge();
        }
    }

    static final class Attempt implements AutoCloseable {
        private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
        private volatile boolean closed;

        void track(Socket socket) throws IOException {
            // Adding before reading closed covers a race with close: either close sees the socket
            // in the set, or this check sees closed and closes the socket here.
            sockets.add(socket);
            if (closed) {
                sockets.remove(socket);
                socket.close();
                throw new InterruptedIOException();
            }
        }

        void remove(Socket socket) { sockets.remove(socket); }
        @Override public void close() {
            closed = true;
            for (Socket socket : sockets) {
                try { socket.close(); } catch (IOException ignored) { }
            }
            sockets.clear();
        }
    }
}
