// Stand-in for the host API's scheduler service, which the host hands to the services it loads.
package org.mule.runtime.api.scheduler;

public interface SchedulerService {

  /**
   * A new scheduler for work that may block on I/O.
   */
  Scheduler ioScheduler();
}
