// Stand-in for the host API's mutable holder of one value.
package org.mule.runtime.api.util;

public class Reference<T> {

  private volatile T value;

  public Reference() {}

  public Reference(T value) {
    this.value = value;
  }

  public T get() {
    return value;
  }

  public void set(T value) {
    this.value = value;
  }
}
