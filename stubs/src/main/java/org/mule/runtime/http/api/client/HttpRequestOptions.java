// Stand-in for the host API's per-request options of the HTTP client.
package org.mule.runtime.http.api.client;

public final class HttpRequestOptions {

  private final int responseTimeout;
  private final boolean followsRedirect;

  private HttpRequestOptions(int responseTimeout, boolean followsRedirect) {
    this.responseTimeout = responseTimeout;
    this.followsRedirect = followsRedirect;
  }

  public static Builder builder() {
    return new Builder();
  }

  public int getResponseTimeout() {
    return responseTimeout;
  }

  public boolean isFollowsRedirect() {
    return followsRedirect;
  }

  public static final class Builder {

    private int responseTimeout = 60000;
    private boolean followsRedirect = true;

    public Builder responseTimeout(int responseTimeout) {
      this.responseTimeout = responseTimeout;
      return this;
    }

    public Builder followsRedirect(boolean followsRedirect) {
      this.followsRedirect = followsRedirect;
      return this;
    }

    /**
     * The stand-in has no HTTP authentication, so only null is taken.
     */
    public Builder authentication(Object authentication) {
      // The Mule API's builder takes an HttpAuthentication here and keeps it in the built options.
      if (authentication != null) {
        throw new UnsupportedOperationException("HTTP authentication is not part of the stand-in");
      }
      return this;
    }

    public HttpRequestOptions build() {
      return new HttpRequestOptions(responseTimeout, followsRedirect);
    }
  }
}
