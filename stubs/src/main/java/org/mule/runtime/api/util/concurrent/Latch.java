// Stand-in for the host API's one-count latch.
package org.mule.runtime.api.util.concurrent;

import java.util.concurrent.CountDownLatch;

public class Latch extends CountDownLatch {

  public Latch() {
    super(1);
  }

  public void release() {
    countDown();
  }
}
