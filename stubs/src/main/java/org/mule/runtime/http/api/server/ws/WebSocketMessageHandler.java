// Stand-in for the host API's handler of messages received by server-side WebSockets.
package org.mule.runtime.http.api.server.ws;

public interface WebSocketMessageHandler {

  void onMessage(WebSocketMessage message);
}
