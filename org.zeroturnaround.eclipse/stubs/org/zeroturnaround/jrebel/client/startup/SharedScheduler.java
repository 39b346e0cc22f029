package org.zeroturnaround.jrebel.client.startup;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Replacement for the product's shared scheduler, which is not part of this build: one scheduled executor on a daemon
 * thread, shared by all callers.
 */
public class SharedScheduler {

  private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(runnable -> {
    Thread thread = new Thread(runnable, "SharedScheduler");
    // A daemon thread lets the JVM exit with tasks still pending. With one thread, tasks run one
    // at a time in order, and a slow one delays all the others.
    thread.setDaemon(true);
    return thread;
  });

  private SharedScheduler() {}

  public static ScheduledExecutorService getExecutor() {
    return EXECUTOR;
  }
}
