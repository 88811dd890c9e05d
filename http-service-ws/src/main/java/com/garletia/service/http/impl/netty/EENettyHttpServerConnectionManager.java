/*
 * Builds Netty HTTP servers that can accept WebSocket upgrades. For each server it creates one
 * registry of WebSocket handlers and hands that same instance both to the channel initializer,
 * which searches it on upgrade, and to the EEWebSocketsHandlersRegistry given to the builder.
 */
package com.garletia.service.http.impl.netty;

import io.netty.handler.ssl.SslContext;

import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.runtime.http.api.server.ws.WebSocketHandler;
import org.mule.service.http.netty.impl.server.HttpServerConnectionManager;
import org.mule.service.http.netty.impl.server.NettyHttpServer;
import org.mule.service.http.netty.impl.server.util.DefaultRequestMatcherRegistry;
import org.mule.service.http.netty.impl.server.util.HttpListenerRegistry;

public class EENettyHttpServerConnectionManager extends HttpServerConnectionManager {

  public EENettyHttpServerConnectionManager(SchedulerService schedulerService) {
    super(schedulerService);
  }

  protected NettyHttpServer.Builder enrichServerBuilder(NettyHttpServer.Builder builder, HttpListenerRegistry listenerRegistry,
                                                        HttpServerConfiguration configuration, SslContext sslContext) {
    // A fresh registry for each enriched builder, so servers built by this manager do not share
    // WebSocket handlers.
    DefaultRequestMatcherRegistry<WebSocketHandler> webSocketListenerRegistry = new DefaultRequestMatcherRegistry<>();
    return builder
        .withClientChannelHandler(new EEAcceptedConnectionChannelInitializer(listenerRegistry, configuration, sslContext,
                                                                             webSocketListenerRegistry))
        .withWebSocketsHandlersRegistry(new EEWebSocketsHandlersRegistry(webSocketListenerRegistry));
  }
}
