// Stand-in for the host API's lazily computed value.
package org.mule.runtime.api.util;

import java.util.function.Supplier;

public class LazyValue<T> {

  private final Supplier<T> supplier;
  private volatile T value;

  public LazyValue(Supplier<T> supplier) {
    this.supplier = supplier;
  }

  /**
   * Computes the value on the first call, once, and returns the same value afterwards.
   */
  public T get() {
    if (value == null) {
      synchronized (this) {
        if (value == null) {
          value = supplier.get();
        }
      }
    }
    return value;
  }
}
