// Stand-in for the host API's retry policy.
package org.mule.runtime.api.retry.policy;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.core.api.retry.policy.SimpleRetryPolicyTemplate;

public interface RetryPolicyTemplate {

  /**
   * One attempt and no retry; not enabled.
   */
  RetryPolicyTemplate NO_RETRY_POLICY = new SimpleRetryPolicyTemplate(0, 0);

  boolean isEnabled();

  /**
   * Runs the attempt and, while it fails with an error that shouldRetry accepts, runs it again on
   * the retry scheduler as the policy allows. The result completes with the first success, or with
   * errorFunction applied to the last error once no retry is left.
   */
  <T> CompletableFuture<T> applyPolicy(Supplier<CompletableFuture<T>> attempt, Predicate<Throwable> shouldRetry,
                                       Consumer<Throwable> onRetry, Consumer<Throwable> onExhausted,
                                       Function<Throwable, Throwable> errorFunction, Scheduler retryScheduler);
}
