package com.garletia.service.http.impl.functional.ws;

import com.garletia.service.http.impl.netty.EENettyHttpServiceImplementation;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor.AbortPolicy;

import org.junit.After;
import org.junit.Before;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.runtime.http.api.server.ws.WebSocketHandlerManager;
import org.mule.tck.SimpleUnitTestSupportCustomScheduler;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;

/**
 * Starts the service as the host does, with a server on a free loopback port and a client from its
 * factories, and stops them after each test.
 */
public abstract class AbstractWebSocketTestCase extends AbstractMuleTestCase {

  private final List<Scheduler> schedulers = new CopyOnWriteArrayList<>();
  protected final DynamicPort port = new DynamicPort();
  protected final EENettyHttpServiceImplementation service = new EENettyHttpServiceImplementation(this::newScheduler);
  protected HttpServer server;
  protected HttpClient client;
  protected WebSocketHandlerManager handlerManager;

  @Before
  public void startServerAndClient() throws IOException {
    server = service.getServerFactory()
        .create(HttpServerConfiguration.builder().setHost("localhost").setPort(port.getNumber()).build()).start();
    client = service.getClientFactory().create(HttpClientConfiguration.builder().build());
    client.start();
  }

  @After
  public void stopServerAndClient() {
    if (handlerManager != null) {
      handlerManager.dispose();
    }
    client.stop();
    server.stop();
    schedulers.forEach(Scheduler::stop);
  }

  protected Scheduler newScheduler() {
    Scheduler scheduler = new SimpleUnitTestSupportCustomScheduler(2, runnable -> {
      Thread thread = new Thread(runnable);
      thread.setDaemon(true);
      return thread;
    }, new AbortPolicy());
    schedulers.add(scheduler);
    return scheduler;
  }
}
