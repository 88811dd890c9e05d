// Stand-in for the base HTTP service's registry that matches a request to what serves its path.
package org.mule.service.http.netty.impl.server.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.utils.RequestMatcherRegistry;

public class DefaultRequestMatcherRegistry<T> implements RequestMatcherRegistry<T> {

  private final Map<String, T> byPath = new ConcurrentHashMap<>();

  public void add(String path, T item) {
    byPath.put(path, item);
  }

  /**
   * Takes the path out only while it is still held by this item.
   */
  public void remove(String path, T item) {
    byPath.remove(path, item);
  }

  @Override
  public T find(HttpRequest request) {
    return byPath.get(request.getPath());
  }
}
