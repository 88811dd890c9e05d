// Stand-in for the base HTTP service's URI helpers.
package org.mule.service.http.netty.impl.util;

import io.netty.handler.codec.http.QueryStringEncoder;

import java.net.URI;

import org.mule.runtime.api.util.MultiMap;

public final class HttpUtils {

  private HttpUtils() {}

  /**
   * The URI with the query parameters appended, encoded.
   */
  public static String buildUriString(URI uri, MultiMap<String, String> queryParams) {
    QueryStringEncoder encoder = new QueryStringEncoder(uri.toString());
    for (String name : queryParams.keySet()) {
      queryParams.getAll(name).forEach(value -> encoder.addParam(name, value));
    }
    return encoder.toString();
  }
}
