/*
 * Carries a message received on a server-side socket to the message handler: the socket it came on
 * and its typed content. Both are returned exactly as given to the constructor, so reading the
 * content stream consumes it for every holder of this message.
 */
package com.garletia.service.http.impl.service.client.ws;

import java.io.InputStream;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.http.api.server.ws.WebSocketMessage;
import org.mule.runtime.http.api.server.ws.WebSocketRequest;
import org.mule.runtime.http.api.ws.WebSocket;

/**
 * A message received by a server-side socket; its content is already typed by the upgrade request.
 */
public class DefaultWebSocketMessage implements WebSocketMessage {

  private final WebSocket socket;
  private final TypedValue<InputStream> content;

  public DefaultWebSocketMessage(WebSocket socket, TypedValue<InputStream> content, WebSocketRequest request) {
    this.socket = socket;
    this.content = content;
  }

  @Override
  public WebSocket getSocket() {
    return socket;
  }

  @Override
  public TypedValue<InputStream> getContent() {
    return content;
  }
}
