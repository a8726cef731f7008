/*
 * Measures TCP connect latency to a list of servers, optionally over a given Android Network,
 * under one shared deadline. Each server index becomes a task on a shared 32-thread pool. The task
 * resolves the server's hosts into a shared cache, takes its endpoint, and stores in measured
 * either the connect time in milliseconds or -1 when no address connected. In-flight sockets are
 * tracked so that run's finally block can close them when the scan ends.
 */
package ru.weldaza.client;

import android.net.Network;

import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class NetworkScan {
    private final Network network;
    /**
     * Host to resolved addresses, written by all tasks and never cleared, so later runs on the
     * same instance reuse earlier lookups.
     */
    final java.util.Map<String, InetAddress[]> resolved = new java.util.concurrent.ConcurrentHashMap<>();
    final java.util.Map<Integer, Long> measured = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Sockets with a connect in progress. Closing one from another thread ends its blocking
     * connect.
     */
    private final java.util.Set<Socket> sockets = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final static ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors
            .newFixedThreadPool(32, task -> {
                Thread worker = new Thread(task, "wr-physical-scan");
                worker.setDaemon(true);
                return worker;
            });

    /**
     * A null network means default DNS resolution and unbound sockets.
     */
    NetworkScan(Network network) {
        this.network = network;
    }

    void run(JSONArray servers, BooleanSupplier alive) throws Exception {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < servers.length(); i++)
            indexes.add(i);
        run(
                servers,
                indexes,
                4_000L,
                alive
        );
    }

    /**
     * A single deadline covers the whole scan rather than each server. Tasks that start after it,
     * or reach a check after it, return without writing to measured. A missing index therefore
     * means the server was not finished, while -1 means it was tried and no address connected.
     */
    void run(
        JSONArray servers,
        List<Integer> indexes,
        long timeoutMillis,
        BooleanSupplier alive) throws Exception {
        long deadline = System.nanoTime()
                + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        List<Future<?>> tasks = new ArrayList<>();
        try {
            for (int index : indexes) {
                tasks.add(pool.submit(() -> {
                  if (!alive.getAsBoolean()
                          || System.nanoTime() >= deadline) {
                      return;
                  }

                  JSONObject server = servers.optJSONObject(index);

                  for (String host : ProfileBootstrap.hosts(server)) {
                      try {

                          if (!alive.getAsBoolean()
                                  || System.nanoTime() >= deadline) {
                              return;
                          }

                          // A failed lookup is ignored and leaves the host absent, so a later task
                          // tries it again.
                          if (!resolved.containsKey(host)) {
                              resolved.put(
                                  host,
                                  null != network
                                      ? network.getAllByName(host)
                                      : InetAddress.getAllByName(host)
                              );
                          }

                      } catch (Exception ignored) {
                      }
                  }

                  JSONObject endpoint =
                          RoutePreflight.endpoint(server);

                  if (null == endpoint
                          || !alive.getAsBoolean()
                          || System.nanoTime() >= deadline) {
                      return;
                  }

                  InetAddress[] addresses =
                          resolved.get(
                                  endpoint.optString("address")
                          );

                  // A literal IP address missing from the cache is parsed directly instead of
                  // being skipped.
                  if (null == addresses
                          && ProfileBootstrap.literal(
                                  endpoint.optString("address")
                          )) {
                      try {
                          addresses =
                                  new InetAddress[]{
                                          InetAddress.getByName(
                                                  endpoint.optString("address")
                                          )
                                  };
                      } catch (Exception ignored) {
                      }
                  }

                  if (null == addresses) {
                      return;
                  }

                  long best = Long.MAX_VALUE;

                  // The first address that accepts a connection decides the latency.
                  for (InetAddress address : addresses) {

                      if (!alive.getAsBoolean()
                              || System.nanoTime() >= deadline) {
                          break;
                      }

                      Socket socket = new Socket();
                      // Registered before connecting, so the finally block in run can close it
                      // from outside.
                      sockets.add(socket);

                      try {

                          if (!alive.getAsBoolean()
                                  || System.nanoTime() >= deadline) {
                              break;
                          }

                          // Binding sends the connection over the chosen network rather than the
                          // default one.
                          if (null != network) {
                              network.bindSocket(socket);
                          }

                          long start = System.nanoTime();

                          socket.connect(
                              new InetSocketAddress(
                                  address,
                                  endpoint.optInt("port")
                              ),
                              1600
                          );

                          // Elapsed time is truncated to milliseconds with a floor of 1, so a 0.4
                          // ms connect records 1 and a stored 0 never occurs.
                          best = Math.min(
                              best,
                              Math.max(
                                  1L,
                                  TimeUnit.NANOSECONDS.toMillis(
                                      System.nanoTime() - start
                                  )
                              )
                          );
                          break;

                      } catch (Exception ignored) {

                      } finally {

                          sockets.remove(socket);

                          try {
                              socket.close();
                          } catch (Exception ignored) {
                          }
                      }
                  }

                  // A result produced after cancellation or past the deadline is dropped.
                  if (!alive.getAsBoolean()
                          || System.nanoTime() >= deadline) {
                      return;
                  }

                  measured.put(
                      index,
                      best == Long.MAX_VALUE
                          ? -1L
                          : best
                  );
               }));
            }

            // Waits on each task in 50 ms slices until it is done or the deadline passes. It
            // throws InterruptedIOException as soon as alive turns false, and a task that failed
            // is skipped.
            for (Future<?> task : tasks) {

                while (!task.isDone()
                        && System.nanoTime() < deadline) {

                    if (!alive.getAsBoolean()) {
                        throw new InterruptedIOException();
                    }

                    try {
                        task.get(
                           50L,
                           TimeUnit.MILLISECONDS
                        );
                        break;
                    } catch (TimeoutException ignored) {
                    } catch (ExecutionException ignored) {
                        break;
                    }
                }
            }

            if (!alive.getAsBoolean())
                throw new InterruptedIOException();
        } finally {
            // Sockets are closed first to end any connect still blocking. Then every task is
            // cancelled, and purge drops queued tasks that never started.
            for (Socket socket : sockets)
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
            for (Future<?> task : tasks)
                task.cancel(true);
            pool.purge();
        }
    }
}
