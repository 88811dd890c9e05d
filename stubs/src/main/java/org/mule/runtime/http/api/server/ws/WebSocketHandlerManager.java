// Stand-in for the host API's control of a registered WebSocket handler.
package org.mule.runtime.http.api.server.ws;

public interface WebSocketHandlerManager {

  void start();

  void stop();

  void dispose();
}
