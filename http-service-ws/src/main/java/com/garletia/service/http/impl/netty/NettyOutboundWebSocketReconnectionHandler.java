/*
 * Reopens an outbound websocket by asking the provider for a fresh connection with the same
 * request, options, id, callback and SSL context the socket was first opened with, under a
 * caller-supplied retry policy.
 */
package com.garletia.service.http.impl.netty;

import com.garletia.service.http.impl.service.ws.WebSocketUtils;

import io.netty.handler.ssl.SslContext;

import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.retry.policy.RetryPolicyTemplate;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.client.ws.WebSocketCallback;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.ws.WebSocket;

/**
 * Handler that manages reconnections of {@link NettyOutboundWebSocket}s.
 */
public class NettyOutboundWebSocketReconnectionHandler {

  /**
   * These values are captured at open time so each reconnection repeats exactly the same open
   * call.
   */
  private final NettyOutboundWebSocketsProvider wsProvider;
  private final HttpRequest request;
  private final HttpRequestOptions requestOptions;
  private final String socketId;
  private final WebSocketCallback callback;
  private final SslContext sslContext;

  public NettyOutboundWebSocketReconnectionHandler(NettyOutboundWebSocketsProvider wsProvider,
                                                   HttpRequest request,
                                                   HttpRequestOptions requestOptions,
                                                   String socketId,
                                                   WebSocketCallback callback,
                                                   SslContext sslContext) {
    this.wsProvider = wsProvider;
    this.request = request;
    this.requestOptions = requestOptions;
    this.socketId = socketId;
    this.callback = callback;
    this.sslContext = sslContext;
  }

  /**
   * Retries continue only while the old socket has not been closed locally, so a close stops
   * further attempts; the two consumer hooks do nothing, and failures are mapped by mapWsException
   * against the old socket. The result is a new socket object, not the one passed in.
   */
  public CompletableFuture<WebSocket> reconnect(NettyOutboundWebSocket webSocket,
                                                RetryPolicyTemplate retryPolicyTemplate,
                                                Scheduler scheduler) {
    return retryPolicyTemplate.applyPolicy(
                                           () -> wsProvider.openWebSocket(request, requestOptions, socketId, callback, sslContext),
                                           t -> !webSocket.isClosed(), t -> {

                                           }, t -> {

                                           }, t -> WebSocketUtils.mapWsException(t, webSocket),
                                           scheduler);
  }
}
