/*
 * JUnit rule that gives a test a Jetty WebSocket client. before starts the client, connect opens a
 * session, the send methods write on that session, and the take methods read what the server sent.
 * Received messages land in queues inside the socket object passed to connect, and the take
 * methods wait on those queues. after closes a session that is still open with a normal code and
 * then stops the client, so a test needs no cleanup of its own.
 */
package com.garletia.service.http.impl.util;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.rules.ExternalResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketExternalClient extends ExternalResource {

  private WebSocketClient jettyClient;
  /**
   * Null until connect runs. sendText, sendPartialText and sendBytes throw IllegalStateException
   * while it is null, and close needs connect to have run first.
   */
  private Session session;
  // The http-test-util-ws client: the nested one below does the same.
  private com.garletia.service.http.test.util.ws.TestWebSocketsClient apiClient;

  @Override
  protected void before() throws Throwable {
    jettyClient = new WebSocketClient();
    jettyClient.start();
  }

  @Override
  protected void after() {
    try {
      if (session != null && session.isOpen()) {
        session.close(StatusCode.NORMAL, "Goodbye");
      }
      jettyClient.stop();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void connect(URI uri) throws Exception {
    apiClient = new com.garletia.service.http.test.util.ws.TestWebSocketsClient();
    // Each connect makes a fresh socket object, so messages queued for an earlier session are not
    // seen by later takes. get() blocks until the upgrade completes or fails.
    session = jettyClient.connect(apiClient, uri).get();
  }

  /**
   * Connects with the given upgrade request, for its headers.
   */
  public void connect(URI uri, ClientUpgradeRequest request) throws Exception {
    apiClient = new com.garletia.service.http.test.util.ws.TestWebSocketsClient();
    session = jettyClient.connect(apiClient, uri, request).get();
  }

  public void sendText(String text) {
    if (session != null) {
      // Returns without waiting for the send to finish, unlike sendPartialText and sendBytes,
      // which block until the frame is written.
      session.getRemote().sendStringByFuture(text);
    } else {
      throw new IllegalStateException("Test websocket client is not connected");
    }
  }

  public void sendPartialText(String text, boolean isFinal) throws IOException {
    if (session != null) {
      // With isFinal false the frame is a fragment; the message ends only when a later call passes
      // true.
      session.getRemote().sendPartialString(text, isFinal);
    } else {
      throw new IllegalStateException("Test websocket client is not connected");
    }
  }

  public void sendBytes(byte[] buf) throws IOException {
    if (session != null) {
      session.getRemote().sendBytes(ByteBuffer.wrap(buf));
    } else {
      throw new IllegalStateException("Test websocket client is not connected");
    }
  }

  public void close(int statusCode, String reason) {
    session.close(statusCode, reason);
  }

  public String takeStringMessage() throws InterruptedException {
    return apiClient.takeTextMessage();
  }

  public byte[] takeBinaryMessage() throws InterruptedException {
    return apiClient.takeBinaryMessage();
  }

  @WebSocket
  public static class TestWebSocketsClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(TestWebSocketsClient.class);

    /**
     * Filled by Jetty callbacks on client threads and drained by the take methods on the test
     * thread.
     */
    private final LinkedBlockingDeque<String> textsQueue = new LinkedBlockingDeque<>();
    private final LinkedBlockingDeque<byte[]> binariesQueue = new LinkedBlockingDeque<>();
    /**
     * Set to true after a close or an error and back to false on connect; the take methods use it
     * to stop waiting.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    @OnWebSocketClose
    public void onClose(int statusCode, String reason) {
      LOGGER.info("WebSocket Close: statusCode [{}], reason [{}]", statusCode, reason);
      closed.set(true);
    }

    @OnWebSocketConnect
    public void onConnect(Session session) {
      LOGGER.info("WebSocket Open: {}", session);
      closed.set(false);
    }

    @OnWebSocketError
    public void onError(Throwable cause) {
      LOGGER.error("WebSocket Error", cause);
      closed.set(true);
    }

    @OnWebSocketMessage
    public void onText(String message) {
      LOGGER.info("Text Message [{}]", message);
      textsQueue.offer(message);
    }

    @OnWebSocketMessage
    public void onBinary(byte[] payload, int offset, int len) {
      LOGGER.info("Binary Message [{}]", new String(payload, offset, len, StandardCharsets.UTF_8));
      byte[] message = new byte[len];
      // Copies only the len bytes at offset, since the payload array can hold more than this
      // message.
      System.arraycopy(payload, offset, message, 0, len);
      binariesQueue.offer(message);
    }

    public String takeTextMessage() throws InterruptedException {
      while (true) {
        // Waits in half-second steps. A message that is already queued is returned even after a
        // close, and the method throws only when the queue is empty and the socket is closed.
        // While the socket is open and the queue is empty it keeps waiting with no overall limit.
        String polled = textsQueue.poll(500, TimeUnit.MILLISECONDS);
        if (polled != null) {
          return polled;
        }
        if (closed.get()) {
          throw new IllegalStateException("Test websocket client is closed");
        }
      }
    }

    public byte[] takeBinaryMessage() throws InterruptedException {
      while (true) {
        // Same loop as takeTextMessage, run over the binary queue.
        byte[] polled = binariesQueue.poll(500, TimeUnit.MILLISECONDS);
        if (polled != null) {
          return polled;
        }
        if (closed.get()) {
          throw new IllegalStateException("Test websocket client is closed");
        }
      }
    }
  }
}
