// Stand-in for the host API's WebSocket, inbound (accepted by a server) or outbound (opened by a client).
package org.mule.runtime.http.api.ws;

import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.retry.policy.RetryPolicyTemplate;
import org.mule.runtime.api.scheduler.Scheduler;

public interface WebSocket {

  enum WebSocketType {
    INBOUND, OUTBOUND
  }

  String getId();

  WebSocketType getType();

  WebSocketProtocol getProtocol();

  URI getUri();

  boolean supportsReconnection();

  CompletableFuture<WebSocket> reconnect(RetryPolicyTemplate retryPolicyTemplate, Scheduler scheduler);

  CompletableFuture<Void> send(InputStream content, MediaType mediaType);

  CompletableFuture<Void> close(WebSocketCloseCode code, String reason);

  boolean isClosed();

  boolean isConnected();

  /**
   * Sends one frame made by toTextFrame or toBinaryFrame.
   */
  CompletableFuture<Void> sendFrame(byte[] frame);

  byte[] toTextFrame(String data, boolean last);

  byte[] toBinaryFrame(byte[] data, boolean last);

  List<String> getGroups();

  void addGroup(String group);

  void removeGroup(String group);
}
