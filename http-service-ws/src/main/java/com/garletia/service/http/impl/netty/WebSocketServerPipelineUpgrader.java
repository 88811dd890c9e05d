/*
 * Intercepts HTTP/1 requests on an accepted connection and switches the channel to WebSocket
 * handling when a request asks for an upgrade. Non-HTTP messages and ordinary requests pass
 * straight on. For an upgrade request, the handler registry is searched. With no match,
 * ServiceTemporarilyUnavailableListenerRequestHandler answers the request and it goes no further.
 * With a match, the pipeline is rebuilt for WebSocket frames and the original request is forwarded
 * to the newly installed handlers.
 */
package com.garletia.service.http.impl.netty;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.http.api.server.ws.WebSocketHandler;
import org.mule.runtime.http.api.server.ws.WebSocketRequest;
import org.mule.runtime.http.api.utils.RequestMatcherRegistry;
import org.mule.service.http.netty.impl.message.NettyHttpRequestAdapter;
import org.mule.service.http.netty.impl.server.NettyHttp1RequestReadyCallback;
import org.mule.service.http.netty.impl.server.NettyHttpRequestContext;
import org.mule.service.http.netty.impl.server.util.ServiceTemporarilyUnavailableListenerRequestHandler;

public class WebSocketServerPipelineUpgrader extends ChannelInboundHandlerAdapter {

  public static final String NAME = "WebSocket Server Pipeline Upgrader";
  /**
   * The registry instance the connection manager creates for each server. Only find is called on
   * it here.
   */
  public final RequestMatcherRegistry<WebSocketHandler> webSocketsHandlersRegistry;

  public WebSocketServerPipelineUpgrader(RequestMatcherRegistry<WebSocketHandler> webSocketsHandlersRegistry) {
    this.webSocketsHandlersRegistry = webSocketsHandlersRegistry;
  }

  @Override
  public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
    if (!(msg instanceof HttpRequest)) {
      ctx.fireChannelRead(msg);
      return;
    }

    HttpRequest httpRequest = (HttpRequest) msg;
    if (!isWebSocketUpgradeRequest(httpRequest)) {
      ctx.fireChannelRead(msg);
      return;
    }

    InetSocketAddress socketAddress = (InetSocketAddress) ctx.channel().localAddress();
    // The adapter is built only to match the request against the registry and, on a miss, to
    // answer it.
    NettyHttpRequestAdapter muleRequest = new NettyHttpRequestAdapter(httpRequest, socketAddress, null);
    WebSocketHandler webSocketHandler = webSocketsHandlersRegistry.find(muleRequest);
    if (webSocketHandler == null) {
      NettyHttpRequestContext requestContext = new NettyHttpRequestContext(muleRequest, ctx, getSslHandler(ctx));
      NettyHttp1RequestReadyCallback readyCallback = new NettyHttp1RequestReadyCallback(ctx, muleRequest);
      ServiceTemporarilyUnavailableListenerRequestHandler.getInstance().handleRequest(requestContext, readyCallback);
      return;
    }

    // Order matters. The idle handler goes before this upgrader, so that the socket's writes, made
    // through this upgrader's context, pass it as well as the frames read. The protocol handler
    // takes the HTTP forwarder's place, then the aggregator and forwarding handlers are appended,
    // and frames pass through them in that order.
    ctx.pipeline().replace("Forward to HTTP Listener", "WebSocket Server Handler",
                           new MuleWebSocketServerProtocolHandler(MuleWebSocketServerProtocolHandler.defaultConfig()));
    long idleTimeout = webSocketHandler.getIdleSocketTimeoutMills();
    // A timeout of -1 adds no idle handler, so the socket never receives IdleStateEvents. Any
    // other value, for example 30000, sets the reader, writer and all-idle limits to 30 seconds
    // each.
    if (idleTimeout != -1) {
      ctx.pipeline().addBefore(ctx.name(), "wsIdleStateHandler", new IdleStateHandler(idleTimeout, idleTimeout,
                                                                                      idleTimeout, TimeUnit.MILLISECONDS));
    }
    // Joins fragmented messages into single frames before they are forwarded, up to 65536 bytes of
    // aggregated content.
    ctx.pipeline().addLast("WS Aggregator", new WebSocketFrameAggregator(65536));
    WebSocketRequest upgradeRequest = new NettyWebSocketRequest(httpRequest, socketAddress, ctx);
    // Constructing the forwarding handler calls onConnect, so the connection is reported before
    // the upgrade request continues down the pipeline.
    ctx.pipeline().addLast("Forward to WS Listener", new ForwardingToWsListenerHandler(webSocketHandler, upgradeRequest, ctx));
    // The same HttpRequest continues to the replaced position, where the WebSocket protocol
    // handler now sits instead of the HTTP forwarder.
    ctx.fireChannelRead(msg);
  }

  private SslHandler getSslHandler(ChannelHandlerContext ctx) {
    return ctx.pipeline().get(SslHandler.class);
  }

  private boolean isWebSocketUpgradeRequest(HttpRequest request) {
    // Both headers are matched case-insensitively, so "upgrade" and "websocket" also qualify. A
    // request missing either header is handled as plain HTTP.
    if (!request.headers().containsValue("Connection", "Upgrade", true)) {
      return false;
    }
    if (!request.headers().containsValue("Upgrade", "WebSocket", true)) {
      return false;
    }
    return true;
  }
}
