// Stand-in for the host API's HTTP server settings; a Netty SslContext stands for the host's TLS settings.
package org.mule.runtime.http.api.server;

import io.netty.handler.ssl.SslContext;

/**
 * Persistent connections and the 30000 ms idle timeout are fixed in this stub, while the host
 * API's builder lets both be set.
 */
public final class HttpServerConfiguration {

  private final String host;
  private final int port;
  private final SslContext sslContext;

  private HttpServerConfiguration(String host, int port, SslContext sslContext) {
    this.host = host;
    this.port = port;
    this.sslContext = sslContext;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  /**
   * The server's TLS context, or null for plain connections.
   */
  public SslContext getSslContext() {
    return sslContext;
  }

  public boolean isUsePersistentConnections() {
    return true;
  }

  public int getConnectionIdleTimeout() {
    return 30000;
  }

  public static final class Builder {

    private String host = "localhost";
    private int port;
    private SslContext sslContext;

    public Builder setHost(String host) {
      this.host = host;
      return this;
    }

    public Builder setPort(int port) {
      this.port = port;
      return this;
    }

    public Builder setSslContext(SslContext sslContext) {
      this.sslContext = sslContext;
      return this;
    }

    public HttpServerConfiguration build() {
      return new HttpServerConfiguration(host, port, sslContext);
    }
  }
}
