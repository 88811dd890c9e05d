// Stand-in for the host API's message received by a server-side WebSocket.
package org.mule.runtime.http.api.server.ws;

import java.io.InputStream;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.http.api.ws.WebSocket;

public interface WebSocketMessage {

  WebSocket getSocket();

  TypedValue<InputStream> getContent();
}
