// Stand-in for the host API's scheduler: an executor the host owns and stops.
package org.mule.runtime.api.scheduler;

import java.util.concurrent.ScheduledExecutorService;

public interface Scheduler extends ScheduledExecutorService {

  void stop();
}
