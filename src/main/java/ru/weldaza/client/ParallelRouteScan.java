/*
 * Measures a list of ids concurrently on a shared pool and returns each id's result within a time
 * budget. scan submits one task per id and collects tasks as they finish, rechecking the alive
 * flag as it goes. It cancels whatever is still pending on exit, and reachable then turns the map
 * into ids ordered from lowest to highest measurement.
 */
package ru.weldaza.client;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

final class ParallelRouteScan {
    interface Probe { long measure(int id) throws Exception; }

    /**
     * Every scan call shares these 24 daemon threads, so pending probes never keep the process
     * alive, and tasks from one scan can queue behind another scan's tasks.
     */
    private static final ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(24, r -> {
        Thread t = new Thread(r, "wr-native-scan"); t.setDaemon(true); return t;
    });

    static Map<Integer, Long> scan(List<Integer> ids, Probe probe,
                                   BooleanSupplier alive, long maxWaitMillis) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(maxWaitMillis);
        Map<Integer, Long> results = new HashMap<>();
        List<Future<long[]>> futures = new ArrayList<>();
        ExecutorCompletionService<long[]> ready = new ExecutorCompletionService<>(pool);
        try {
            for (int id : ids) futures.add(ready.submit(() -> {
                // A task that starts after the budget has run out, or after the caller stopped
                // being alive, fails instead of probing; the loop gets it as an ExecutionException
                // and leaves its id out.
                if (!alive.getAsBoolean() || System.nanoTime() >= deadline) throw new InterruptedIOException();
                long ms = -1;
                // A failing probe is recorded as -1 rather than dropped, so the id still appears
                // in the map.
                try { ms = probe.measure(id); } catch (Exception ignored) {}
                return new long[]{id, ms};
            }));
            int pending = futures.size();
            while (pending > 0 && System.nanoTime() < deadline) {
                if (!alive.getAsBoolean()) throw new InterruptedIOException();
                // Waits at most 50 ms so that alive is checked often; the max keeps the timeout
                // positive as the deadline nears.
                Future<long[]> f = ready.poll(Math.min(TimeUnit.MILLISECONDS.toNanos(50),
                        Math.max(1, deadline - System.nanoTime())), TimeUnit.NANOSECONDS);
                if (f == null) continue;
                pending--;
                try { long[] r = f.get(); results.put((int) r[0], r[1]); }
                catch (ExecutionException ignored) {}
            }
            if (!alive.getAsBoolean()) throw new InterruptedIOException();
        } finally {
            // Runs on success and on throw, cancelling with interruption every task still queued
            // or running; purge then removes the cancelled tasks from the shared queue.
            for (Future<long[]> f : futures) f.cancel(true);
            pool.purge();
        }
        return results;
    }

    /**
     * Keeps ids whose result is zero or more and sorts them by result, with ties in input order
     * because List.sort is stable; e.g. ids [3,5,7] with {3:120, 5:-1} give [3], since 7 has no
     * entry and counts as -1.
     */
    static List<Integer> reachable(List<Integer> ids, Map<Integer, Long> results) {
        List<Integer> fast = new ArrayList<>();
        for (int id : ids) if (results.getOrDefault(id, -1L) >= 0) fast.add(id);
        fast.sort(Comparator.comparingLong(results::get));
        return fast;
    }
}
