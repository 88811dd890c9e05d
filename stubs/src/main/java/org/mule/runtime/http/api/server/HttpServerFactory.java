// Stand-in for the host API's factory of HTTP servers.
package org.mule.runtime.http.api.server;

public interface HttpServerFactory {

  HttpServer create(HttpServerConfiguration configuration);
}
