// Stand-in for the base HTTP service's writer of HTTP/1 responses.
package org.mule.service.http.netty.impl.server;

import static io.netty.handler.codec.http.HttpHeaderNames.CONTENT_LENGTH;
import static io.netty.handler.codec.http.HttpVersion.HTTP_1_1;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;

import org.mule.runtime.http.api.domain.message.request.HttpRequest;

public class NettyHttp1RequestReadyCallback {

  private final ChannelHandlerContext ctx;

  /**
   * Answers the given request on the channel of ctx.
   */
  public NettyHttp1RequestReadyCallback(ChannelHandlerContext ctx, HttpRequest request) {
    this.ctx = ctx;
  }

  /**
   * Writes an empty response with the status; the connection stays open.
   */
  public void responseReady(HttpResponseStatus status) {
    DefaultFullHttpResponse response = new DefaultFullHttpResponse(HTTP_1_1, status);
    response.headers().set(CONTENT_LENGTH, 0);
    ctx.writeAndFlush(response);
  }
}
