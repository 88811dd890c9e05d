// Stand-in for the host API's HTTP request.
package org.mule.runtime.http.api.domain.message.request;

import static java.lang.String.CASE_INSENSITIVE_ORDER;

import io.netty.handler.codec.http.QueryStringDecoder;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.mule.runtime.api.util.MultiMap;

public interface HttpRequest {

  /**
   * The request's URI without its query.
   */
  URI getUri();

  String getPath();

  MultiMap<String, String> getQueryParams();

  Collection<String> getHeaderNames();

  /**
   * The header's values, found whatever the case of the name; empty when it has none.
   */
  Collection<String> getHeaderValues(String headerName);

  static Builder builder() {
    return new Builder();
  }

  final class Builder {

    private URI uri;
    private final MultiMap<String, String> queryParams = new MultiMap<>();
    private final Map<String, List<String>> headers = new TreeMap<>(CASE_INSENSITIVE_ORDER);

    /**
     * A query in the URI is taken as query parameters.
     */
    public Builder uri(String uri) {
      URI parsed = URI.create(uri);
      new QueryStringDecoder(parsed).parameters().forEach((name, values) -> values.forEach(v -> queryParams.put(name, v)));
      this.uri = URI.create(uri.split("\\?", 2)[0]);
      return this;
    }

    /**
     * Taken for the caller's sake: the stand-in serves only WebSocket upgrades, which are GET.
     */
    public Builder method(String method) {
      return this;
    }

    public Builder addQueryParam(String name, String value) {
      queryParams.put(name, value);
      return this;
    }

    public Builder addHeader(String name, String value) {
      headers.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
      return this;
    }

    public HttpRequest build() {
      URI builtUri = uri;
      return new HttpRequest() {

        @Override
        public URI getUri() {
          return builtUri;
        }

        @Override
        public String getPath() {
          return builtUri.getPath();
        }

        @Override
        public MultiMap<String, String> getQueryParams() {
          return queryParams;
        }

        @Override
        public Collection<String> getHeaderNames() {
          return headers.keySet();
        }

        @Override
        public Collection<String> getHeaderValues(String headerName) {
          return headers.getOrDefault(headerName, Collections.emptyList());
        }
      };
    }
  }
}
