// Stand-in for the base HTTP service's view of a Netty HTTP request.
package org.mule.service.http.netty.impl.message;

import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;

import org.mule.runtime.api.util.MultiMap;

public class NettyHttpMessage {

  protected final HttpRequest nettyRequest;
  private final InetSocketAddress localAddress;
  private final QueryStringDecoder decodedUri;

  /**
   * The local address is where the request was received: the host and port of its URI.
   */
  public NettyHttpMessage(HttpRequest nettyRequest, InetSocketAddress localAddress) {
    this.nettyRequest = nettyRequest;
    this.localAddress = localAddress;
    this.decodedUri = new QueryStringDecoder(nettyRequest.uri());
  }

  protected String getBaseProtocol() {
    return "http";
  }

  /**
   * The request's URI without its query, with the scheme of getBaseProtocol().
   */
  public URI getUri() {
    try {
      return new URI(getBaseProtocol(), null, localAddress.getHostString(), localAddress.getPort(), getPath(), null, null);
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public String getPath() {
    return decodedUri.path();
  }

  public MultiMap<String, String> getQueryParams() {
    MultiMap<String, String> queryParams = new MultiMap<>();
    decodedUri.parameters().forEach((name, values) -> values.forEach(value -> queryParams.put(name, value)));
    return queryParams;
  }
}
