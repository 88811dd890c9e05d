/*
 * Extends the accepted-connection pipeline setup so HTTP/1 connections can be upgraded to
 * WebSocket. After the parent builds its HTTP/1 handlers, a WebSocketServerPipelineUpgrader
 * holding the shared handler registry is placed just ahead of the handler that forwards requests
 * to HTTP listeners, so upgrade requests are caught before normal dispatch.
 */
package com.garletia.service.http.impl.netty;

import io.netty.channel.ChannelPipeline;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslHandler;

import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.runtime.http.api.server.ws.WebSocketHandler;
import org.mule.runtime.http.api.utils.RequestMatcherRegistry;
import org.mule.service.http.netty.impl.server.AcceptedConnectionChannelInitializer;
import org.mule.service.http.netty.impl.server.util.HttpListenerRegistry;

public class EEAcceptedConnectionChannelInitializer extends AcceptedConnectionChannelInitializer {

  private final RequestMatcherRegistry<WebSocketHandler> webSocketsHandlersRegistry;

  public EEAcceptedConnectionChannelInitializer(HttpListenerRegistry httpListenerRegistry, HttpServerConfiguration configuration,
                                                SslContext sslContext,
                                                RequestMatcherRegistry<WebSocketHandler> webSocketsHandlersRegistry) {
    super(httpListenerRegistry, configuration, sslContext);
    this.webSocketsHandlersRegistry = webSocketsHandlersRegistry;
  }

  /**
   * Passes the parent the persistent-connection flag and idle timeout read from the configuration,
   * together with an explicit maximum header section size, instead of the configuration object
   * itself.
   */
  public EEAcceptedConnectionChannelInitializer(HttpListenerRegistry httpListenerRegistry, HttpServerConfiguration configuration,
                                                SslContext sslContext,
                                                RequestMatcherRegistry<WebSocketHandler> webSocketsHandlersRegistry,
                                                int maxHeaderSectionSize) {
    super(httpListenerRegistry, configuration.isUsePersistentConnections(), configuration.getConnectionIdleTimeout(),
          sslContext, maxHeaderSectionSize);
    this.webSocketsHandlersRegistry = webSocketsHandlersRegistry;
  }


  @Override
  protected void configureHttp1(ChannelPipeline pipeline, SslHandler sslHandler) {
    super.configureHttp1(pipeline, sslHandler);
    // Relies on the parent having added a handler named "Forward to HTTP Listener". The upgrader
    // later replaces that handler by the same name when a connection upgrades, so both names must
    // stay in step.
    pipeline.addBefore("Forward to HTTP Listener", WebSocketServerPipelineUpgrader.NAME,
                       new WebSocketServerPipelineUpgrader(webSocketsHandlersRegistry));
  }
}
