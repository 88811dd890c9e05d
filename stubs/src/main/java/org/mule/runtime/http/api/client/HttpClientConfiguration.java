// Stand-in for the host API's HTTP client settings; a Netty SslContext stands for the host's TLS settings.
package org.mule.runtime.http.api.client;

import io.netty.handler.ssl.SslContext;

public final class HttpClientConfiguration {

  private final SslContext sslContext;

  private HttpClientConfiguration(SslContext sslContext) {
    this.sslContext = sslContext;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * The client's TLS context, or null for plain connections.
   */
  public SslContext getSslContext() {
    return sslContext;
  }

  public static final class Builder {

    private SslContext sslContext;

    public Builder setSslContext(SslContext sslContext) {
      this.sslContext = sslContext;
      return this;
    }

    public HttpClientConfiguration build() {
      return new HttpClientConfiguration(sslContext);
    }
  }
}
