// Stand-in for the host API's registry that matches requests to what serves them.
package org.mule.runtime.http.api.utils;

import org.mule.runtime.http.api.domain.message.request.HttpRequest;

public interface RequestMatcherRegistry<T> {

  /**
   * What serves the request, or null.
   */
  T find(HttpRequest request);
}
