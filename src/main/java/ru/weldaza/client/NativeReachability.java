/*
 * Checks connectivity by racing several HTTP probes on a shared six-thread daemon pool and
 * returning the first non-negative result within 6.5 seconds. The caller supplies the probe
 * itself. The active supplier is rechecked throughout, so a cancelled check ends with
 * InterruptedIOException instead of a result.
 */
package ru.weldaza.client;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

final class NativeReachability {
  static final String[]
      INTERNET = {
        "https://www.gstatic.com/generate_204",
        "https://cp.cloudflare.com/generate_204",
        "https://www.youtube.com/"
      },

      YOUTUBE = {
        "https://www.youtube.com/",
        "https://www.youtube.com/generate_204"
      };

  interface Probe {
    long run(String url) throws Exception;
  }

  /**
   * Probes every URL of the chosen set in parallel and takes results in completion order, polling
   * every 50 ms. A negative value is skipped and a thrown exception is remembered. If nothing
   * succeeds before the deadline, the last failure is thrown, or a SocketTimeoutException when
   * there was none.
   */
  static long verify(
      boolean youtube,
      Probe probe,
      BooleanSupplier active) throws Exception {

    if (!active.getAsBoolean()) {
      throw new InterruptedIOException();
    }

    long deadline =
        System.nanoTime()
            + TimeUnit.MILLISECONDS.toNanos(6500L);

    List<Future<Long>> futures = new ArrayList<>();

    ExecutorCompletionService<Long> completion =
        new ExecutorCompletionService<>(pool);

    try {

      for (String url :
          youtube ? YOUTUBE : INTERNET) {

        futures.add(
            completion.submit(
                () -> probe.run(url)));
      }

      Exception failure = null;

      int pending = futures.size();

      while (pending > 0
          && System.nanoTime() < deadline) {

        if (!active.getAsBoolean()) {
          throw new InterruptedIOException();
        }

        Future<Long> next =
            completion.poll(
                50L,
                TimeUnit.MILLISECONDS);

        if (null == next) {
          continue;
        }

        pending -= 1;

        try {

          Long value = next.get();

          // Active is checked again, so a result that arrives just after cancellation is not
          // reported.
          if (value >= 0L
              && active.getAsBoolean()) {

            return value;
          }

        } catch (ExecutionException error) {

          Throwable cause =
              error.getCause();

          failure =
              cause instanceof Exception
                  ? (Exception) cause
                  : new IOException();
        }
      }

      if (active.getAsBoolean()) {
        throw null != failure
            ? failure
            : new SocketTimeoutException(
                "Проверка соединения не прошла");

      } else {
        throw new InterruptedIOException();
      }

    } finally {

      // On every exit, the remaining probes are cancelled with interruption, and purge removes
      // cancelled tasks still waiting in the queue.
      for (Future<Long> future : futures) {
        future.cancel(true);
      }

      pool.purge();
    }
  }

  /**
   * Daemon threads do not keep the process alive.
   */
  private static final ThreadPoolExecutor pool =
      (ThreadPoolExecutor)
          Executors.newFixedThreadPool(
              6,
              (Runnable task) -> {

                Thread thread =
                    new Thread(
                        task,
                        "wr-native-health");

                thread.setDaemon(true);

                return thread;
              });
}
