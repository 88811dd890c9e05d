// Stand-in for the host API's factory of HTTP clients.
package org.mule.runtime.http.api.client;

public interface HttpClientFactory {

  HttpClient create(HttpClientConfiguration configuration);
}
