// Stand-in for the host API's error for a WebSocket whose connection is lost.
package org.mule.runtime.http.api.ws.exception;

import org.mule.runtime.http.api.ws.WebSocket;

public class WebSocketConnectionException extends Exception {

  public WebSocketConnectionException(WebSocket webSocket) {
    super("WebSocket " + webSocket.getId() + " connection is not usable.");
  }
}
