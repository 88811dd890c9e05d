/*
 * Sits at the end of an upgraded channel's pipeline and delivers WebSocket traffic to a
 * WebSocketHandler. Construction creates the inbound socket for the connection and reports it to
 * the handler's connection handler. After that, each frame read becomes either a close
 * notification or a message. Idle events from the pipeline close the socket.
 */
package com.garletia.service.http.impl.netty;

import com.garletia.service.http.impl.service.client.ws.DefaultWebSocketMessage;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.timeout.IdleStateEvent;

import java.io.InputStream;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.http.api.server.ws.WebSocketConnectionRejectedException;
import org.mule.runtime.http.api.server.ws.WebSocketHandler;
import org.mule.runtime.http.api.server.ws.WebSocketRequest;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.runtime.http.api.ws.WebSocketCloseCode;

public final class ForwardingToWsListenerHandler extends SimpleChannelInboundHandler<WebSocketFrame> {

  private final WebSocketHandler webSocketHandler;
  private final WebSocket inboundWebSocket;
  private final WebSocketRequest originalRequest;

  public ForwardingToWsListenerHandler(WebSocketHandler webSocketHandler, WebSocketRequest request, ChannelHandlerContext ctx)
      throws WebSocketConnectionRejectedException {
    this.webSocketHandler = webSocketHandler;
    // The socket id is obtained from the connection handler before the socket exists. onConnect
    // runs last, so if it throws WebSocketConnectionRejectedException the constructor fails and
    // this handler is never appended to the pipeline.
    String socketId = this.webSocketHandler.getConnectionHandler().getSocketId(request);
    inboundWebSocket = new NettyInboundWebSocket(socketId, request, ctx, this.webSocketHandler);
    originalRequest = request;
    this.webSocketHandler.getConnectionHandler().onConnect(inboundWebSocket, request);
  }

  @Override
  public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
    // IdleStateEvent comes from the idle handler that the upgrader adds when a timeout is
    // configured. Closing through the socket writes a close frame and reports onClose at most
    // once.
    if (evt instanceof IdleStateEvent) {
      inboundWebSocket.close(WebSocketCloseCode.NORMAL_CLOSURE, "Timeout");
    } else {
      super.userEventTriggered(ctx, evt);
    }
  }

  @Override
  protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame webSocketFrame) {
    // A close frame from the peer is reported to the connection handler, unless it answers a close
    // from this side, which close() has already reported. Every other frame type is converted and
    // passed on as message content.
    if (webSocketFrame instanceof CloseWebSocketFrame) {
      if (inboundWebSocket.isClosed()) {
        return;
      }
      CloseWebSocketFrame closeFrame = (CloseWebSocketFrame) webSocketFrame;
      webSocketHandler.getConnectionHandler().onClose(inboundWebSocket, originalRequest,
                                                      WebSocketCloseCode.fromProtocolCode(closeFrame.statusCode()),
                                                      closeFrame.reasonText());
    } else {
      // Frames reach this point after the aggregator, so the fragments of one message arrive
      // joined into a single frame before conversion.
      TypedValue<InputStream> content = NettyWebSocketFrameToTypedValue.toTypedValue(webSocketFrame, originalRequest);
      webSocketHandler.getMessageHandler().onMessage(new DefaultWebSocketMessage(inboundWebSocket, content, originalRequest));
    }
  }
}
