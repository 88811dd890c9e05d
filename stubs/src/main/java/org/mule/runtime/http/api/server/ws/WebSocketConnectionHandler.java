// Stand-in for the host API's handler of server-side WebSocket connections.
package org.mule.runtime.http.api.server.ws;

import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.runtime.http.api.ws.WebSocketCloseCode;

public interface WebSocketConnectionHandler {

  String getSocketId(WebSocketRequest request);

  /**
   * Throws WebSocketConnectionRejectedException to refuse the connection.
   */
  void onConnect(WebSocket socket, WebSocketRequest request) throws WebSocketConnectionRejectedException;

  void onClose(WebSocket socket, WebSocketRequest request, WebSocketCloseCode closeCode, String reason);
}
