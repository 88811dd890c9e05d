/*
 * Adapts the Netty HTTP request that asked for an upgrade into the runtime's WebSocketRequest
 * view. The scheme is fixed at construction, based on whether the channel pipeline holds an
 * SslHandler. Content type, HTTP version and the server and client connection objects are derived
 * on first call and cached in fields. Header and URI access come from the inherited
 * NettyHttpMessage.
 */
package com.garletia.service.http.impl.netty;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.ssl.SslHandler;

import java.net.InetSocketAddress;
import java.net.URI;

import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.http.api.domain.entity.HttpEntity;
import org.mule.runtime.http.api.domain.request.ClientConnection;
import org.mule.runtime.http.api.domain.request.ServerConnection;
import org.mule.runtime.http.api.server.ws.WebSocketRequest;
import org.mule.runtime.http.api.ws.WebSocketProtocol;
import org.mule.service.http.netty.impl.message.NettyHttpMessage;
import org.mule.service.http.netty.impl.server.NettyClientConnection;
import org.mule.service.http.netty.impl.server.NettyServerConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyWebSocketRequest extends NettyHttpMessage implements WebSocketRequest {

  private static final Logger LOGGER = LoggerFactory.getLogger(NettyWebSocketRequest.class);

  private final SslHandler sslHandler;
  private final ChannelHandlerContext ctx;
  private final WebSocketProtocol scheme;
  private String httpVersion;
  private MediaType contentType;
  private NettyServerConnection serverConnection;
  private NettyClientConnection clientConnection;

  public NettyWebSocketRequest(HttpRequest nettyRequest, InetSocketAddress socketAddress, ChannelHandlerContext ctx) {
    super(nettyRequest, socketAddress);
    // The SslHandler is looked up once here. The same value decides WS versus WSS and is later
    // passed to the client connection.
    this.sslHandler = getSslHandler(ctx);
    this.ctx = ctx;
    scheme = sslHandler != null ? WebSocketProtocol.WSS : WebSocketProtocol.WS;
  }

  private SslHandler getSslHandler(ChannelHandlerContext ctx) {
    return ctx.pipeline().get(SslHandler.class);
  }

  protected String getBaseProtocol() {
    return getScheme().getScheme();
  }

  @Override
  public MediaType getContentType() {
    if (contentType == null) {
      // always return a valid MediaType instance, a missing or unparseable Content-Type header falls back to ANY
      try {
        String nettyHeader = nettyRequest.headers().get(HttpHeaderNames.CONTENT_TYPE);
        // The parsed or fallback value is stored, so later calls skip parsing and an invalid
        // header is logged only on the first call.
        contentType = nettyHeader != null ? MediaType.parse(nettyHeader) : MediaType.ANY;
      } catch (Exception e) {
        if (LOGGER.isInfoEnabled()) {
          LOGGER.info("Received inbound WebSocket request at path {} with invalid Content-Type '{}'. Will default to '{}'",
                      getPath(), nettyRequest.headers().get(HttpHeaderNames.CONTENT_TYPE), MediaType.ANY.toRfcString());
        }
        contentType = MediaType.ANY;
      }
    }
    return contentType;
  }

  @Override
  public WebSocketProtocol getScheme() {
    return scheme;
  }

  public String getHttpVersion() {
    if (httpVersion == null) {
      HttpVersion nettyProtocol = nettyRequest.protocolVersion();
      // An HTTP/1.1 request gives "HTTP_1_1". The string is computed once and then returned from
      // the field.
      httpVersion = String.format("HTTP_%d_%d", nettyProtocol.majorVersion(), nettyProtocol.minorVersion());
    }
    return httpVersion;
  }

  @Override
  public URI getRequestUri() {
    return this.getUri();
  }

  public ServerConnection getServerConnection() {
    if (serverConnection == null) {
      // Built from the channel's local address on first use. The cast requires the channel to
      // report an InetSocketAddress.
      serverConnection = new NettyServerConnection((InetSocketAddress) ctx.channel().localAddress());
    }
    return serverConnection;
  }

  public ClientConnection getClientConnection() {
    if (clientConnection == null) {
      // Built from the peer's remote address together with the SslHandler found at construction,
      // which is null for plain WS.
      clientConnection = new NettyClientConnection((InetSocketAddress) ctx.channel().remoteAddress(), sslHandler);
    }
    return clientConnection;
  }

  public HttpEntity getEntity() {
    // This request exposes no entity, so callers always receive null.
    return null;
  }
}
