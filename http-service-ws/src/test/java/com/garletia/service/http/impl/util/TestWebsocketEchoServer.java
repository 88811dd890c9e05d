/*
 * Jetty WebSocket endpoint that sends every text and binary message back on the same session, and
 * logs connect, close and error events. onWebSocketConnect must run first, since both message
 * handlers send through the session it stores. Text longer than the limit comes back as two
 * partial frames, so tests can exercise fragmented replies.
 */
package com.garletia.service.http.impl.util;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Websocket endpoint that echoes frames/messages
 */
@WebSocket
public class TestWebsocketEchoServer extends WebSocketAdapter {

  private static final Logger LOGGER = LoggerFactory.getLogger(TestWebsocketEchoServer.class);

  /**
   * Length in chars above which text is echoed in two frames; a message of exactly this length
   * goes back in one frame.
   */
  public static final int LIMIT_TO_RESPOND_IN_MULTIPLE_FRAMES = 20;
  private Session session;

  @OnWebSocketClose
  public void onWebSocketClose(int statusCode, String reason) {
    LOGGER.info("Close: statusCode={}, reason={}", statusCode, reason);
  }

  @OnWebSocketError
  public void onWebSocketError(Throwable cause) {
    LOGGER.error("Error: {}", cause.getMessage(), cause);
  }

  @OnWebSocketConnect
  public void onWebSocketConnect(Session sess) {
    session = sess;
    LOGGER.info("Connect: " + session.getRemoteAddress().getAddress());
  }

  @OnWebSocketMessage
  public void onWebSocketText(String message) {
    try {
      LOGGER.info("Websocket Echo server received: '{}'", message);
      // For example, a 25-char message is sent as its first 20 chars with isFinal false, then its
      // last 5 chars with isFinal true.
      if (LIMIT_TO_RESPOND_IN_MULTIPLE_FRAMES < message.length()) {
        String part1 = message.substring(0, LIMIT_TO_RESPOND_IN_MULTIPLE_FRAMES);
        String part2 = message.substring(LIMIT_TO_RESPOND_IN_MULTIPLE_FRAMES);
        session.getRemote().sendPartialString(part1, false);
        session.getRemote().sendPartialString(part2, true);
      } else {
        session.getRemote().sendString(message);
      }
    } catch (IOException e) {
      // A failed text echo is only printed, while a failed binary echo below is rethrown as a
      // RuntimeException.
      e.printStackTrace();
    }
  }

  @OnWebSocketMessage
  public void onWebSocketBinary(byte[] payload, int offset, int len) {
    try {
      // Only the len bytes starting at offset are echoed, not the whole array.
      session.getRemote().sendBytes(ByteBuffer.wrap(payload, offset, len));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
