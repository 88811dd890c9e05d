// Stand-in for the host API's error for a WebSocket that was closed.
package org.mule.runtime.http.api.ws.exception;

import org.mule.runtime.http.api.ws.WebSocket;

public class WebSocketClosedException extends Exception {

  public WebSocketClosedException(WebSocket webSocket) {
    super("WebSocket " + webSocket.getId() + " has already been closed.");
  }
}
