// Stand-in for the base HTTP service's server factory: it serves HTTP over Netty, with no HTTP listener of its own.
package org.mule.service.http.netty.impl.server;

import io.netty.handler.ssl.SslContext;

import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.runtime.http.api.server.HttpServerFactory;
import org.mule.service.http.netty.impl.server.util.HttpListenerRegistry;

public class HttpServerConnectionManager implements HttpServerFactory {

  /**
   * The stand-in's servers run on event loops of their own, so the scheduler service is not used.
   */
  public HttpServerConnectionManager(SchedulerService schedulerService) {}

  @Override
  public HttpServer create(HttpServerConfiguration configuration) {
    NettyHttpServer.Builder builder = NettyHttpServer.builder().withConfiguration(configuration);
    return enrichServerBuilder(builder, new HttpListenerRegistry(), configuration, configuration.getSslContext()).build();
  }

  protected NettyHttpServer.Builder enrichServerBuilder(NettyHttpServer.Builder builder, HttpListenerRegistry listenerRegistry,
                                                        HttpServerConfiguration configuration, SslContext sslContext) {
    return builder.withClientChannelHandler(new AcceptedConnectionChannelInitializer(listenerRegistry, configuration, sslContext));
  }
}
