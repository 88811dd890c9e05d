// Stand-in for the host API's HTTP client.
package org.mule.runtime.http.api.client;

import java.util.concurrent.CompletableFuture;

import org.mule.runtime.http.api.client.ws.WebSocketCallback;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.ws.WebSocket;

public interface HttpClient {

  void start();

  void stop();

  /**
   * Opens a WebSocket with the request as the upgrade; the future completes once it is connected.
   */
  CompletableFuture<WebSocket> openWebSocket(HttpRequest request, HttpRequestOptions requestOptions, String socketId,
                                             WebSocketCallback callback);
}
