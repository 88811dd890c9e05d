// Stand-in for the base HTTP service's per-connection pipeline: TLS when configured, then HTTP/1.
package org.mule.service.http.netty.impl.server;

import static io.netty.handler.codec.http.HttpResponseStatus.NOT_FOUND;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslHandler;

import java.net.InetSocketAddress;

import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.service.http.netty.impl.message.NettyHttpRequestAdapter;
import org.mule.service.http.netty.impl.server.util.HttpListenerRegistry;

public class AcceptedConnectionChannelInitializer extends ChannelInitializer<SocketChannel> {

  private static final int DEFAULT_MAX_HEADER_SECTION_SIZE = 8192;

  private final SslContext sslContext;
  private final int maxHeaderSectionSize;

  public AcceptedConnectionChannelInitializer(HttpListenerRegistry httpListenerRegistry, HttpServerConfiguration configuration,
                                              SslContext sslContext) {
    this(httpListenerRegistry, configuration.isUsePersistentConnections(), configuration.getConnectionIdleTimeout(), sslContext,
         DEFAULT_MAX_HEADER_SECTION_SIZE);
  }

  /**
   * The stand-in keeps every connection open until the peer or the server closes it, so the
   * persistence flag and the idle timeout are taken but not applied.
   */
  public AcceptedConnectionChannelInitializer(HttpListenerRegistry httpListenerRegistry, boolean usePersistentConnections,
                                              int connectionIdleTimeout, SslContext sslContext, int maxHeaderSectionSize) {
    this.sslContext = sslContext;
    this.maxHeaderSectionSize = maxHeaderSectionSize;
  }

  @Override
  protected void initChannel(SocketChannel channel) {
    SslHandler sslHandler = sslContext == null ? null : sslContext.newHandler(channel.alloc());
    if (sslHandler != null) {
      channel.pipeline().addLast("SSL", sslHandler);
    }
    configureHttp1(channel.pipeline(), sslHandler);
  }

  /**
   * HTTP codec, then an aggregator (a WebSocket handshake needs the whole request), then the
   * handler that hands requests to the HTTP listeners.
   */
  protected void configureHttp1(ChannelPipeline pipeline, SslHandler sslHandler) {
    pipeline.addLast("HTTP Codec", new HttpServerCodec(4096, maxHeaderSectionSize, 8192));
    pipeline.addLast("HTTP Aggregator", new HttpObjectAggregator(65536));
    pipeline.addLast("Forward to HTTP Listener", new SimpleChannelInboundHandler<FullHttpRequest>() {

      @Override
      protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
        // No HTTP listener is part of this code, so every request is answered 404.
        NettyHttpRequestAdapter muleRequest =
            new NettyHttpRequestAdapter(request, (InetSocketAddress) ctx.channel().localAddress(), null);
        new NettyHttp1RequestReadyCallback(ctx, muleRequest).responseReady(NOT_FOUND);
      }
    });
  }
}
