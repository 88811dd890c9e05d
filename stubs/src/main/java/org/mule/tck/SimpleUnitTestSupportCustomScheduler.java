// Stand-in for the host test kit's scheduler: a real thread pool that runs and schedules tasks.
package org.mule.tck;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import org.mule.runtime.api.scheduler.Scheduler;

public class SimpleUnitTestSupportCustomScheduler extends ScheduledThreadPoolExecutor implements Scheduler {

  public SimpleUnitTestSupportCustomScheduler(int threads, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
    super(threads, threadFactory, handler);
  }

  @Override
  public void stop() {
    shutdownNow();
  }
}
