// Stand-in for the host API's HTTP server.
package org.mule.runtime.http.api.server;

import java.io.IOException;

import org.mule.runtime.http.api.server.ws.WebSocketHandler;
import org.mule.runtime.http.api.server.ws.WebSocketHandlerManager;

public interface HttpServer {

  HttpServer start() throws IOException;

  HttpServer stop();

  /**
   * The handler serves its path once the returned manager is started.
   */
  WebSocketHandlerManager addWebSocketHandler(WebSocketHandler handler);
}
