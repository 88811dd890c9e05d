/*
 * Extends the Netty HTTP client connection manager so that builders passed through
 * enrichClientBuilder gain an outbound WebSocket provider backed by the scheduler service.
 */
package com.garletia.service.http.impl.netty;

import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.service.http.netty.impl.client.HttpClientConnectionManager;
import org.mule.service.http.netty.impl.client.NettyHttpClient;

public class EENettyHttpClientConnectionManager extends HttpClientConnectionManager {

  public EENettyHttpClientConnectionManager(SchedulerService schedulerService) {
    super(schedulerService);
  }

  /**
   * Every client built here gets outbound WebSocket support. The configuration does not affect
   * this.
   */
  protected NettyHttpClient.Builder enrichClientBuilder(NettyHttpClient.Builder builder, HttpClientConfiguration configuration) {
    // Each call makes a new provider with its own LazyValue, which defers ioScheduler() until
    // first needed, so building a client never calls it.
    return builder.withWebSocketsProvider(new NettyOutboundWebSocketsProvider(new LazyValue<>(schedulerService::ioScheduler)));
  }
}
