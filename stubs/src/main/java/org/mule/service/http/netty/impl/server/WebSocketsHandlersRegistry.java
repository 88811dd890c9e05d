// Stand-in for the base HTTP service's hook through which a server takes WebSocket handlers.
package org.mule.service.http.netty.impl.server;

import org.mule.runtime.http.api.server.ws.WebSocketHandler;
import org.mule.runtime.http.api.server.ws.WebSocketHandlerManager;

public interface WebSocketsHandlersRegistry {

  WebSocketHandlerManager addWebSocketHandler(WebSocketHandler handler);
}
