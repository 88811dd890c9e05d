/*
 * Plain value holder that gives the server a fixed path, connection handler, message handler and
 * idle timeout, each returned unchanged by its getter.
 */
package com.garletia.service.http.impl.util;

import org.mule.runtime.http.api.server.ws.WebSocketConnectionHandler;
import org.mule.runtime.http.api.server.ws.WebSocketHandler;
import org.mule.runtime.http.api.server.ws.WebSocketMessageHandler;

public class TestWebSocketHandler implements WebSocketHandler {

  private final String path;
  private final WebSocketConnectionHandler connectionHandler;
  private final WebSocketMessageHandler messageHandler;
  private final long idleTimeoutMillis;

  /**
   * Nothing is checked or copied here: a null handler or a negative timeout reaches the server as
   * given.
   */
  public TestWebSocketHandler(String path, WebSocketConnectionHandler connectionHandler,
                                          WebSocketMessageHandler messageHandler, long idleTimeoutMillis) {
    this.path = path;
    this.connectionHandler = connectionHandler;
    this.messageHandler = messageHandler;
    this.idleTimeoutMillis = idleTimeoutMillis;
  }

  @Override
  public String getPath() {
    return path;
  }

  @Override
  public WebSocketConnectionHandler getConnectionHandler() {
    return connectionHandler;
  }

  @Override
  public WebSocketMessageHandler getMessageHandler() {
    return messageHandler;
  }

  @Override
  public long getIdleSocketTimeoutMills() {
    return idleTimeoutMillis;
  }
}
