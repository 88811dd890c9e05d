// Stand-in for the base HTTP service's view of the server end of a connection.
package org.mule.service.http.netty.impl.server;

import java.net.InetSocketAddress;

import org.mule.runtime.http.api.domain.request.ServerConnection;

public class NettyServerConnection implements ServerConnection {

  /**
   * Nothing in this code reads a connection's details, so the stand-in keeps none.
   */
  public NettyServerConnection(InetSocketAddress localAddress) {}
}
