// Stand-in for the host API's WebSocket close codes (RFC 6455, section 7.4).
package org.mule.runtime.http.api.ws;

public enum WebSocketCloseCode {

  NORMAL_CLOSURE(1000), ENDPOINT_GOING_DOWN(1001), PROTOCOL_ERROR(1002), INVALID_DATA(1003), NO_STATUS_CODE(1005),
  ABNORMAL_CLOSURE(1006), INVALID_PAYLOAD(1007), POLICY_VIOLATION(1008), MESSAGE_TOO_LARGE(1009),
  MANDATORY_EXTENSION(1010), INTERNAL_SERVER_ERROR(1011), TLS_HANDSHAKE_FAILURE(1015), UNKNOWN(-1);

  private final int protocolCode;

  WebSocketCloseCode(int protocolCode) {
    this.protocolCode = protocolCode;
  }

  public int getProtocolCode() {
    return protocolCode;
  }

  /**
   * Codes 3000-4999, left to libraries and applications, give UNKNOWN; a code that is neither
   * known nor in that range throws IllegalArgumentException.
   */
  public static WebSocketCloseCode fromProtocolCode(int protocolCode) {
    for (WebSocketCloseCode code : values()) {
      if (code.protocolCode == protocolCode && code != UNKNOWN) {
        return code;
      }
    }
    if (protocolCode >= 3000 && protocolCode <= 4999) {
      return UNKNOWN;
    }
    throw new IllegalArgumentException("Invalid WebSocket close code: " + protocolCode);
  }
}
