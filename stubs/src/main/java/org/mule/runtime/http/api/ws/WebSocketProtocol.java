// Stand-in for the host API's WebSocket protocols.
package org.mule.runtime.http.api.ws;

public enum WebSocketProtocol {

  WS("ws"), WSS("wss");

  private final String scheme;

  WebSocketProtocol(String scheme) {
    this.scheme = scheme;
  }

  public String getScheme() {
    return scheme;
  }
}
