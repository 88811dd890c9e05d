package com.garletia.service.http.impl.netty;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolConfig;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import java.util.List;

/**
 * Completes the handshake of an upgrade whose path {@link WebSocketServerPipelineUpgrader} has
 * already matched, and answers the peer's close frame after passing it on to the listener.
 */
public class MuleWebSocketServerProtocolHandler extends WebSocketServerProtocolHandler {

  public MuleWebSocketServerProtocolHandler(WebSocketServerProtocolConfig serverConfig) {
    super(serverConfig);
  }

  /**
   * Any path is upgraded: only requests for a registered path reach this handler.
   */
  public static WebSocketServerProtocolConfig defaultConfig() {
    return WebSocketServerProtocolConfig.newBuilder().websocketPath("/").checkStartsWith(true).build();
  }

  @Override
  protected void decode(ChannelHandlerContext ctx, WebSocketFrame frame, List<Object> out) throws Exception {
    if (frame instanceof CloseWebSocketFrame) {
      // The listener hears of the close before the close handshake below closes the connection.
      ctx.fireChannelRead(frame.retainedDuplicate());
    }
    super.decode(ctx, frame, out);
  }
}
