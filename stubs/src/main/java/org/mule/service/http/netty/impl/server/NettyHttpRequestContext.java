// Stand-in for the base HTTP service's context of a received request.
package org.mule.service.http.netty.impl.server;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.ssl.SslHandler;

import org.mule.runtime.http.api.domain.message.request.HttpRequest;

public class NettyHttpRequestContext {

  /**
   * The stand-in's only handler, the 503 one, reads nothing of the context.
   */
  public NettyHttpRequestContext(HttpRequest request, ChannelHandlerContext ctx, SslHandler sslHandler) {}
}
