// Stand-in for the host core's retry policy that retries a fixed number of times at a fixed frequency.
package org.mule.runtime.core.api.retry.policy;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.mule.runtime.api.scheduler.Scheduler;

public class SimpleRetryPolicyTemplate implements RetryPolicyTemplate {

  private final long frequencyMillis;
  private final int count;

  /**
   * After a failed first attempt, up to count more attempts, each frequencyMillis after the last
   * failure.
   */
  public SimpleRetryPolicyTemplate(long frequencyMillis, int count) {
    this.frequencyMillis = frequencyMillis;
    this.count = count;
  }

  @Override
  public boolean isEnabled() {
    // A count of -1 gives false here and no retry in applyPolicy, whereas the Mule runtime's
    // simple retry template takes -1 to mean retry forever.
    return count > 0;
  }

  @Override
  public <T> CompletableFuture<T> applyPolicy(Supplier<CompletableFuture<T>> attempt, Predicate<Throwable> shouldRetry,
                                              Consumer<Throwable> onRetry, Consumer<Throwable> onExhausted,
                                              Function<Throwable, Throwable> errorFunction, Scheduler retryScheduler) {
    CompletableFuture<T> result = new CompletableFuture<>();
    new Runnable() {

      private int retriesLeft = count;

      @Override
      public void run() {
        attempt.get().whenComplete((value, error) -> {
          if (error == null) {
            result.complete(value);
            return;
          }
          Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
          if (retriesLeft > 0 && shouldRetry.test(cause)) {
            retriesLeft--;
            onRetry.accept(cause);
            try {
              retryScheduler.schedule(this, frequencyMillis, MILLISECONDS);
              return;
            } catch (RuntimeException rejected) {
              cause = rejected;
            }
          }
          onExhausted.accept(cause);
          result.completeExceptionally(errorFunction.apply(cause));
        });
      }
    }.run();
    return result;
  }
}
