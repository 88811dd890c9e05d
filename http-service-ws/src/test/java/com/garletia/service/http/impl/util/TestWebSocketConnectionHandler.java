/*
 * Records the socket id given to each upgrade request while it is connected, and queues the code
 * and reason of every close so a test thread can wait on them. Server threads call onConnect and
 * onClose, while the test reads ids with getSocketId and blocks in getCloseCode and getCloseReason
 * until a close arrives.
 */
package com.garletia.service.http.impl.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import org.mule.runtime.http.api.server.ws.WebSocketConnectionHandler;
import org.mule.runtime.http.api.server.ws.WebSocketRequest;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.runtime.http.api.ws.WebSocketCloseCode;

public class TestWebSocketConnectionHandler implements WebSocketConnectionHandler {

  // Server threads write it while the test thread reads it. A HashMap inside, as ids may be null.
  private final Map<WebSocketRequest, String> requestToSocketId = Collections.synchronizedMap(new HashMap<>());
  /**
   * Each onClose call puts one code here and one reason in closeReasons, so taking one from each
   * queue reads one close.
   */
  private final BlockingQueue<WebSocketCloseCode> closeCodes = new LinkedBlockingDeque<>();
  private final BlockingQueue<String> closeReasons = new LinkedBlockingDeque<>();

  public String getSocketId(WebSocketRequest request) {
    return requestToSocketId.get(request);
  }

  public void onConnect(WebSocket socket, WebSocketRequest request) {
    requestToSocketId.put(request, socket.getId());
  }

  public void onClose(WebSocket socket, WebSocketRequest request, WebSocketCloseCode closeCode, String reason) {
    // Once the socket closes its id is removed, so getSocketId returns null for this request from
    // then on.
    requestToSocketId.remove(request);
    try {
      closeCodes.put(closeCode);
      closeReasons.put(reason);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  public WebSocketCloseCode getCloseCode() throws InterruptedException {
    return closeCodes.take();
  }

  public String getCloseReason() throws InterruptedException {
    return closeReasons.take();
  }
}
