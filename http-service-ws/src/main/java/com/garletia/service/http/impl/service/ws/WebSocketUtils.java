/*
 * Static helpers for socket operations that report through futures: an already-failed future, and
 * the mapping of an operation's error to the exception reported for its socket.
 */
package com.garletia.service.http.impl.service.ws;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.runtime.http.api.ws.exception.WebSocketClosedException;
import org.mule.runtime.http.api.ws.exception.WebSocketConnectionException;

public final class WebSocketUtils {

  private WebSocketUtils() {}

  public static <T> CompletableFuture<T> failedFuture(Throwable error) {
    CompletableFuture<T> future = new CompletableFuture<>();
    future.completeExceptionally(error);
    return future;
  }

  /**
   * An error on a socket closed with close() becomes WebSocketClosedException, and an I/O error
   * WebSocketConnectionException; any other error is returned unwrapped.
   */
  public static Throwable mapWsException(Throwable error, WebSocket socket) {
    // A CompletionException is unwrapped, so CompletionException(IOException) is handled as the
    // IOException. One without a cause is kept.
    Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
    // Checked before the cause's type, so on a closed socket even an I/O error is reported as
    // closed.
    if (socket.isClosed()) {
      return new WebSocketClosedException(socket);
    }
    if (cause instanceof IOException) {
      return new WebSocketConnectionException(socket).initCause(cause);
    }
    return cause;
  }
}
