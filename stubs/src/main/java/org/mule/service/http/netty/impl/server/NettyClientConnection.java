// Stand-in for the base HTTP service's view of the client end of a connection.
package org.mule.service.http.netty.impl.server;

import io.netty.handler.ssl.SslHandler;

import java.net.InetSocketAddress;

import org.mule.runtime.http.api.domain.request.ClientConnection;

public class NettyClientConnection implements ClientConnection {

  /**
   * Nothing in this code reads a connection's details, so the stand-in keeps none.
   */
  public NettyClientConnection(InetSocketAddress remoteAddress, SslHandler sslHandler) {}
}
