/*
 * Jetty WebSocket endpoint that lets test code wait for the messages a connection receives.
 * Incoming text and binary messages go into two separate blocking queues, and the take methods
 * read from those queues. A shared closed flag is set by the close and error callbacks and cleared
 * by the connect callback. The take methods check that flag so they stop waiting once the
 * connection has ended.
 */
package com.garletia.service.http.test.util.ws;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebSocket
public class TestWebSocketsClient {

  private static final Logger LOGGER = LoggerFactory.getLogger(TestWebSocketsClient.class);

  private final LinkedBlockingDeque<String> textsQueue = new LinkedBlockingDeque<>();
  private final LinkedBlockingDeque<byte[]> binariesQueue = new LinkedBlockingDeque<>();
  /**
   * Written by the callback threads and read by the threads calling the take methods.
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
    // Clearing the flag here lets a reconnect on the same instance make the take methods wait
    // again.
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
    // This log line decodes the bytes as UTF-8 text, but the queue receives the raw bytes.
    LOGGER.info("Binary Message [{}]", new String(payload, offset, len, StandardCharsets.UTF_8));
    byte[] message = new byte[len];
    // Keeps only this message's bytes: offset 4 and len 3 queue a 3-byte array holding
    // payload[4..6].
    System.arraycopy(payload, offset, message, 0, len);
    binariesQueue.offer(message);
  }

  public String takeTextMessage() throws InterruptedException {
    while (true) {
      // Polls in 500 ms slices so the closed flag is checked between waits. Messages already
      // queued are still returned after a close. The exception is thrown only when a poll times
      // out with the queue empty and the flag set. With no message and no close, the method keeps
      // waiting.
      String polled = textsQueue.poll(500, TimeUnit.MILLISECONDS);
      if (polled != null) {
        return polled;
      } else {
        if (closed.get()) {
          throw new IllegalStateException("Test websocket client is closed");
        }
      }
    }
  }

  public byte[] takeBinaryMessage() throws InterruptedException {
    while (true) {
      // Same loop as the text version: it returns queued arrays even after a close and throws only
      // on an empty poll while closed.
      byte[] polled = binariesQueue.poll(500, TimeUnit.MILLISECONDS);
      if (polled != null) {
        return polled;
      } else {
        if (closed.get()) {
          throw new IllegalStateException("Test websocket client is closed");
        }
      }
    }
  }
}
