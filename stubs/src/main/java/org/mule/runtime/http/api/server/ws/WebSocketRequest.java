// Stand-in for the host API's upgrade request of a server-side WebSocket.
package org.mule.runtime.http.api.server.ws;

import java.net.URI;

import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.ws.WebSocketProtocol;

public interface WebSocketRequest {

  MediaType getContentType();

  WebSocketProtocol getScheme();

  URI getRequestUri();

  MultiMap<String, String> getQueryParams();
}
