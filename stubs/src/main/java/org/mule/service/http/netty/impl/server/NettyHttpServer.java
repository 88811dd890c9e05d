// Stand-in for the base HTTP service's Netty server: binds host and port, and each accepted connection gets the client channel handler.
package org.mule.service.http.netty.impl.server;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.runtime.http.api.server.ws.WebSocketHandler;
import org.mule.runtime.http.api.server.ws.WebSocketHandlerManager;

public class NettyHttpServer implements HttpServer {

  private final HttpServerConfiguration configuration;
  private final ChannelInitializer<SocketChannel> clientChannelHandler;
  private final WebSocketsHandlersRegistry webSocketsHandlersRegistry;
  private EventLoopGroup acceptorGroup;
  private EventLoopGroup workerGroup;
  private Channel serverChannel;

  private NettyHttpServer(Builder builder) {
    this.configuration = builder.configuration;
    this.clientChannelHandler = builder.clientChannelHandler;
    this.webSocketsHandlersRegistry = builder.webSocketsHandlersRegistry;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public synchronized HttpServer start() throws IOException {
    acceptorGroup = new NioEventLoopGroup(1);
    workerGroup = new NioEventLoopGroup();
    ChannelFuture bind = new ServerBootstrap().group(acceptorGroup, workerGroup).channel(NioServerSocketChannel.class)
        .childHandler(clientChannelHandler).bind(configuration.getHost(), configuration.getPort()).awaitUninterruptibly();
    if (!bind.isSuccess()) {
      stop();
      throw new IOException("Could not bind " + configuration.getHost() + ":" + configuration.getPort(), bind.cause());
    }
    serverChannel = bind.channel();
    return this;
  }

  /**
   * Closes the listening socket and every accepted connection.
   */
  @Override
  public synchronized HttpServer stop() {
    if (serverChannel != null) {
      serverChannel.close().awaitUninterruptibly();
      serverChannel = null;
    }
    if (workerGroup != null) {
      workerGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS).awaitUninterruptibly();
      acceptorGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS).awaitUninterruptibly();
      workerGroup = null;
    }
    return this;
  }

  @Override
  public WebSocketHandlerManager addWebSocketHandler(WebSocketHandler handler) {
    if (webSocketsHandlersRegistry == null) {
      throw new UnsupportedOperationException("This server has no WebSocket support");
    }
    return webSocketsHandlersRegistry.addWebSocketHandler(handler);
  }

  public static final class Builder {

    private HttpServerConfiguration configuration;
    private ChannelInitializer<SocketChannel> clientChannelHandler;
    private WebSocketsHandlersRegistry webSocketsHandlersRegistry;

    public Builder withConfiguration(HttpServerConfiguration configuration) {
      this.configuration = configuration;
      return this;
    }

    public Builder withClientChannelHandler(ChannelInitializer<SocketChannel> clientChannelHandler) {
      this.clientChannelHandler = clientChannelHandler;
      return this;
    }

    public Builder withWebSocketsHandlersRegistry(WebSocketsHandlersRegistry webSocketsHandlersRegistry) {
      this.webSocketsHandlersRegistry = webSocketsHandlersRegistry;
      return this;
    }

    public NettyHttpServer build() {
      return new NettyHttpServer(this);
    }
  }
}
