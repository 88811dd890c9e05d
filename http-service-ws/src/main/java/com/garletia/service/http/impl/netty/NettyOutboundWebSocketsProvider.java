/*
 * Opens client websockets with reactor-netty. It builds an HttpClient with optional TLS and the
 * request's redirect setting, copies the request headers onto the upgrade request and connects
 * with a spec carrying any requested subprotocols. On a successful handshake the connection is
 * wrapped in a NettyOutboundWebSocket whose reconnection handler points back at this provider, the
 * callback is notified and the returned future completes; failures complete it exceptionally. The
 * handshake pipeline is subscribed without blocking, so callers wait only on the future.
 */
package com.garletia.service.http.impl.netty;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakeException;
import io.netty.handler.ssl.SslContext;

import java.net.URI;
import java.time.Duration;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeoutException;

import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.client.ws.WebSocketCallback;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.exception.InvalidStatusCodeException;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.service.http.netty.impl.client.WebSocketsProvider;
import org.mule.service.http.netty.impl.util.HttpUtils;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;
import reactor.netty.http.client.WebsocketClientSpec;
import reactor.netty.http.websocket.WebsocketInbound;
import reactor.netty.http.websocket.WebsocketOutbound;
import reactor.netty.tcp.SslProvider;

/**
 * Produces {@link WebSocket}s connected as an HTTP client of some external Server.
 */
public class NettyOutboundWebSocketsProvider implements WebSocketsProvider {

  /**
   * Handed to every socket created here, for its frames handler.
   */
  private final LazyValue<ExecutorService> schedulerToHandleNonFinal;

  public NettyOutboundWebSocketsProvider(LazyValue<ExecutorService> schedulerToHandleNonFinal) {
    this.schedulerToHandleNonFinal = schedulerToHandleNonFinal;
  }

  @Override
  public CompletableFuture<WebSocket> openWebSocket(HttpRequest request,
                                                    HttpRequestOptions requestOptions,
                                                    String socketId,
                                                    WebSocketCallback callback,
                                                    SslContext sslContext) {
    final CompletableFuture<WebSocket> future = new CompletableFuture<>();
    // The same string is used to connect and as the socket's reported URI.
    final String uri = HttpUtils.buildUriString(request.getUri(), request.getQueryParams());

    HttpClient httpClient = HttpClient.create();
    if (sslContext != null) {
      httpClient = httpClient.secure(SslProvider.builder().sslContext(sslContext).build());
    }
    httpClient = httpClient.followRedirect(requestOptions.isFollowsRedirect());
    // The response timeout, in milliseconds, bounds the connect and handshake; when it expires a
    // TimeoutException reaches the error handler below.
    final Mono<Void> handshakeMono =
        httpClient
            .headers(upgradeRequestHeaders -> {
              for (String headerName : request.getHeaderNames()) {
                // Copying the subprotocol header as well would send it twice, since
                // buildWebsocketClientSpec already passes it through the spec.
                if (HttpHeaderNames.SEC_WEBSOCKET_PROTOCOL.contentEqualsIgnoreCase(headerName)) {
                  // ignores the subprotocol header, it is handled by the ws spec
                  continue;
                }
                // Every value of the header is added, not just the first.
                upgradeRequestHeaders.add(headerName, request.getHeaderValues(headerName));
              }
            })
            .websocket(buildWebsocketClientSpec(request))
            .uri(uri)
            .connect()
            .timeout(Duration.ofMillis(requestOptions.getResponseTimeout()))
            .doOnSuccess(connection -> {
              try {
                // The handler gets this provider and the same arguments, so a reconnection repeats
                // this exact open.
                NettyOutboundWebSocketReconnectionHandler reconnectionHandler =
                    new NettyOutboundWebSocketReconnectionHandler(this, request, requestOptions, socketId, callback, sslContext);

                // new URI can throw URISyntaxException, which is caught below and fails the future
                // instead of escaping the reactive callback.
                NettyOutboundWebSocket webSocket = new NettyOutboundWebSocket((WebsocketInbound) connection.inbound(),
                                                                              (WebsocketOutbound) connection.outbound(),
                                                                              socketId, new URI(uri),
                                                                              callback,
                                                                              reconnectionHandler,
                                                                              sslContext,
                                                                              schedulerToHandleNonFinal);
                // The callback sees the socket before the caller's future completes; if onConnect
                // throws, the future completes exceptionally instead.
                callback.onConnect(webSocket);
                future.complete(webSocket);
              } catch (Exception e) {
                future.completeExceptionally(e);
              }
            })
            .doOnError((throwable) -> {
              // Only the first outcome counts: a future the success path already completed is left
              // alone.
              if (!future.isDone()) {
                if (throwable instanceof TimeoutException) {
                  // The reactor timeout is replaced by a TimeoutException with a fixed message.
                  future.completeExceptionally(new TimeoutException("WebSocket handshake timed out"));
                } else if (throwable instanceof WebSocketClientHandshakeException
                    && ((WebSocketClientHandshakeException) throwable).response() != null) {
                  // A rejected upgrade is reported by the server's HTTP status code, for example
                  // 403, rather than the Netty exception. A connection closed before any answer
                  // fails the future with the Netty exception itself.
                  HttpResponseStatus status = ((WebSocketClientHandshakeException) throwable).response().status();
                  future.completeExceptionally(new InvalidStatusCodeException(status.code()));
                } else {
                  future.completeExceptionally(throwable);
                }
              }
            })
            .then(Mono.never());

    // Do not block until the handshake Mono is completed, since this is a never-completing Mono.
    handshakeMono.subscribe();
    // Returns at once; the future completes from the reactive callbacks above.
    return future;
  }

  /**
   * All subprotocol header values are joined with commas, so values "chat" and "superchat" become
   * "chat,superchat"; with none present, no protocols are set on the spec.
   */
  private static WebsocketClientSpec buildWebsocketClientSpec(HttpRequest request) {
    WebsocketClientSpec.Builder specBuilder = WebsocketClientSpec.builder();
    final Collection<String> subprotocols = request.getHeaderValues(HttpHeaderNames.SEC_WEBSOCKET_PROTOCOL.toString());
    if (subprotocols != null && !subprotocols.isEmpty()) {
      specBuilder.protocols(String.join(",", subprotocols));
    }
    return specBuilder.build();
  }

}
