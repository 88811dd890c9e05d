// Stand-in for the base HTTP service's hook through which a client opens WebSockets.
package org.mule.service.http.netty.impl.client;

import io.netty.handler.ssl.SslContext;

import java.util.concurrent.CompletableFuture;

import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.client.ws.WebSocketCallback;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.ws.WebSocket;

public interface WebSocketsProvider {

  CompletableFuture<WebSocket> openWebSocket(HttpRequest request, HttpRequestOptions requestOptions, String socketId,
                                             WebSocketCallback callback, SslContext sslContext);
}
