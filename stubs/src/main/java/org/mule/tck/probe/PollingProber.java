// Stand-in for the host test kit's poller.
package org.mule.tck.probe;

import java.util.concurrent.Callable;

public final class PollingProber {

  private PollingProber() {}

  /**
   * Calls the probe every pollDelayMillis until it returns true without throwing; after
   * timeoutMillis it fails with the last error.
   */
  public static void check(long timeoutMillis, long pollDelayMillis, Callable<Boolean> probe) {
    long deadline = System.currentTimeMillis() + timeoutMillis;
    Throwable lastError = null;
    while (true) {
      try {
        if (Boolean.TRUE.equals(probe.call())) {
          return;
        }
      } catch (Throwable e) {
        lastError = e;
      }
      if (System.currentTimeMillis() >= deadline) {
        throw new AssertionError("Condition not met within " + timeoutMillis + " ms", lastError);
      }
      try {
        Thread.sleep(pollDelayMillis);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new AssertionError("Interrupted while polling", e);
      }
    }
  }

  public static void probe(long timeoutMillis, long pollDelayMillis, Callable<Boolean> probe) {
    check(timeoutMillis, pollDelayMillis, probe);
  }
}
