// Stand-in for the host API's error that refuses a WebSocket connection.
package org.mule.runtime.http.api.server.ws;

public class WebSocketConnectionRejectedException extends Exception {
}
