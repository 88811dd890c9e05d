// Stand-in for the base HTTP service's Netty client: it opens WebSockets through its provider.
package org.mule.service.http.netty.impl.client;

import io.netty.handler.ssl.SslContext;

import java.util.concurrent.CompletableFuture;

import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.client.ws.WebSocketCallback;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.ws.WebSocket;

public class NettyHttpClient implements HttpClient {

  private final SslContext sslContext;
  private final WebSocketsProvider webSocketsProvider;

  private NettyHttpClient(Builder builder) {
    this.sslContext = builder.sslContext;
    this.webSocketsProvider = builder.webSocketsProvider;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * The stand-in's client holds no connections of its own: each WebSocket owns its connection.
   */
  @Override
  public void start() {}

  @Override
  public void stop() {}

  @Override
  public CompletableFuture<WebSocket> openWebSocket(HttpRequest request, HttpRequestOptions requestOptions, String socketId,
                                                    WebSocketCallback callback) {
    if (webSocketsProvider == null) {
      return CompletableFuture.failedFuture(new UnsupportedOperationException("This client has no WebSocket support"));
    }
    return webSocketsProvider.openWebSocket(request, requestOptions, socketId, callback, sslContext);
  }

  public static final class Builder {

    private SslContext sslContext;
    private WebSocketsProvider webSocketsProvider;

    public Builder withSslContext(SslContext sslContext) {
      this.sslContext = sslContext;
      return this;
    }

    public Builder withWebSocketsProvider(WebSocketsProvider webSocketsProvider) {
      this.webSocketsProvider = webSocketsProvider;
      return this;
    }

    public NettyHttpClient build() {
      return new NettyHttpClient(this);
    }
  }
}
