// Stand-in for the host API's error for an HTTP response with an unexpected status.
package org.mule.runtime.http.api.exception;

public class InvalidStatusCodeException extends Exception {

  private final int statusCode;

  public InvalidStatusCodeException(int statusCode) {
    super("Unexpected status code " + statusCode);
    this.statusCode = statusCode;
  }

  public int getStatusCode() {
    return statusCode;
  }
}
