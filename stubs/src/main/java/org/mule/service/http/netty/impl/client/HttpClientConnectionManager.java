// Stand-in for the base HTTP service's client factory.
package org.mule.service.http.netty.impl.client;

import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.client.HttpClientFactory;

public class HttpClientConnectionManager implements HttpClientFactory {

  protected final SchedulerService schedulerService;

  public HttpClientConnectionManager(SchedulerService schedulerService) {
    this.schedulerService = schedulerService;
  }

  @Override
  public HttpClient create(HttpClientConfiguration configuration) {
    return enrichClientBuilder(NettyHttpClient.builder().withSslContext(configuration.getSslContext()), configuration).build();
  }

  protected NettyHttpClient.Builder enrichClientBuilder(NettyHttpClient.Builder builder, HttpClientConfiguration configuration) {
    return builder;
  }
}
