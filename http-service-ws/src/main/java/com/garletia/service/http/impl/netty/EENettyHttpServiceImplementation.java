/*
 * Hands the host one server factory and one client factory. Each is a connection manager built
 * once, in the constructor, over the same scheduler service, and each getter returns that same
 * manager on every call. So all servers, and all clients, that the host creates come from one
 * manager.
 */
package com.garletia.service.http.impl.netty;

import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.client.HttpClientFactory;
import org.mule.runtime.http.api.server.HttpServerFactory;

/**
 * The HTTP service the host gets: its servers accept WebSocket upgrades and its clients open
 * WebSockets.
 */
public class EENettyHttpServiceImplementation implements HttpService {

  private final EENettyHttpServerConnectionManager serverConnectionManager;
  private final EENettyHttpClientConnectionManager clientConnectionManager;

  public EENettyHttpServiceImplementation(SchedulerService schedulerService) {
    this.serverConnectionManager = new EENettyHttpServerConnectionManager(schedulerService);
    this.clientConnectionManager = new EENettyHttpClientConnectionManager(schedulerService);
  }

  @Override
  public HttpServerFactory getServerFactory() {
    return serverConnectionManager;
  }

  @Override
  public HttpClientFactory getClientFactory() {
    return clientConnectionManager;
  }
}
