// Stand-in for the host API's server-side WebSocket handler, registered for a path.
package org.mule.runtime.http.api.server.ws;

public interface WebSocketHandler {

  String getPath();

  WebSocketConnectionHandler getConnectionHandler();

  WebSocketMessageHandler getMessageHandler();

  /**
   * Milliseconds a socket may stay idle before it is closed; -1 for no limit.
   */
  long getIdleSocketTimeoutMills();
}
