package com.garletia.service.http.impl.netty;

import org.mule.runtime.http.api.server.ws.WebSocketHandler;
import org.mule.runtime.http.api.server.ws.WebSocketHandlerManager;
import org.mule.service.http.netty.impl.server.WebSocketsHandlersRegistry;
import org.mule.service.http.netty.impl.server.util.DefaultRequestMatcherRegistry;

/**
 * The WebSocket handlers of one server. A handler is found for its path, in the registry that the
 * server's channel initializer reads, only while its manager is started.
 */
public class EEWebSocketsHandlersRegistry implements WebSocketsHandlersRegistry {

  private final DefaultRequestMatcherRegistry<WebSocketHandler> webSocketListenerRegistry;

  public EEWebSocketsHandlersRegistry(DefaultRequestMatcherRegistry<WebSocketHandler> webSocketListenerRegistry) {
    this.webSocketListenerRegistry = webSocketListenerRegistry;
  }

  @Override
  public WebSocketHandlerManager addWebSocketHandler(WebSocketHandler handler) {
    return new WebSocketHandlerManager() {

      @Override
      public void start() {
        webSocketListenerRegistry.add(handler.getPath(), handler);
      }

      @Override
      public void stop() {
        webSocketListenerRegistry.remove(handler.getPath(), handler);
      }

      @Override
      public void dispose() {
        stop();
      }
    };
  }
}
