// Stand-in for the base HTTP service's adapter of a Netty HTTP request to the host API's request.
package org.mule.service.http.netty.impl.message;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Collection;

import org.mule.runtime.http.api.domain.message.request.HttpRequest;

public class NettyHttpRequestAdapter extends NettyHttpMessage implements HttpRequest {

  /**
   * The body is not read: the stand-in serves no HTTP listener, and this code passes null.
   */
  public NettyHttpRequestAdapter(io.netty.handler.codec.http.HttpRequest nettyRequest, InetSocketAddress localAddress,
                                 InputStream body) {
    super(nettyRequest, localAddress);
  }

  @Override
  public Collection<String> getHeaderNames() {
    return nettyRequest.headers().names();
  }

  @Override
  public Collection<String> getHeaderValues(String headerName) {
    return nettyRequest.headers().getAll(headerName);
  }
}
