/*
 * Gives each WebSocket test a started server on a free loopback port and a started client, both
 * from one service whose schedulers are all tracked, and tears them down after the test.
 * Subclasses add handlers through startHandler or by setting handlerManager. They read what the
 * callbacks record in shared maps and queues: server sockets and upgrade requests by socket id,
 * server message texts, and the client's connects, messages and closes.
 */
package com.garletia.service.http.impl.functional.ws;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.mule.tck.probe.PollingProber.check;

import com.garletia.service.http.impl.netty.EENettyHttpServiceImplementation;
import com.garletia.service.http.impl.util.TestWebSocketConnectionHandler;
import com.garletia.service.http.impl.util.TestWebSocketHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor.AbortPolicy;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.client.ws.WebSocketCallback;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.runtime.http.api.server.ws.WebSocketHandlerManager;
import org.mule.runtime.http.api.server.ws.WebSocketRequest;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.runtime.http.api.ws.WebSocketCloseCode;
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
  /**
   * The service gets its schedulers through newScheduler, so each one is added to schedulers and
   * stopped after the test.
   */
  protected final EENettyHttpServiceImplementation service = new EENettyHttpServiceImplementation(this::newScheduler);
  protected HttpServer server;
  protected HttpClient client;
  /**
   * Disposed in the teardown when a test has set it; dispose stops the manager, which removes the
   * handler from its path's registry.
   */
  protected WebSocketHandlerManager handlerManager;
  protected final Map<String, WebSocket> serverSockets = new ConcurrentHashMap<>();
  protected final Map<String, WebSocketRequest> upgradeRequests = new ConcurrentHashMap<>();
  protected final BlockingQueue<String> serverMessages = new LinkedBlockingQueue<>();
  protected final BlockingQueue<TypedValue<InputStream>> clientMessages = new LinkedBlockingQueue<>();
  protected final BlockingQueue<String> clientCloses = new LinkedBlockingQueue<>();
  /**
   * Set on the first client connect and never cleared within a test.
   */
  protected final AtomicBoolean clientConnected = new AtomicBoolean();
  /**
   * Records what the client-side sockets get.
   */
  protected final WebSocketCallback callback = new WebSocketCallback() {

    @Override
    public void onConnect(WebSocket webSocket) {
      clientConnected.set(true);
    }

    @Override
    public void onClose(WebSocket webSocket, WebSocketCloseCode code, String reason) {
      clientCloses.add(code + " " + reason);
    }

    @Override
    public void onMessage(WebSocket webSocket, TypedValue<InputStream> content) {
      // Queued unread; a test that checks the content consumes its stream.
      clientMessages.add(content);
    }
  };

  @Before
  public void startServerAndClient() throws IOException {
    server = service.getServerFactory()
        .create(HttpServerConfiguration.builder().setHost("localhost").setPort(port.getNumber()).build()).start();
    client = service.getClientFactory().create(HttpClientConfiguration.builder().build());
    client.start();
  }

  @After
  public void stopServerAndClient() {
    // The handler goes first, then the client and the server, and the schedulers last, after all
    // that could use them has stopped.
    if (handlerManager != null) {
      handlerManager.dispose();
    }
    client.stop();
    server.stop();
    schedulers.forEach(Scheduler::stop);
  }

  protected Scheduler newScheduler() {
    // Daemon threads do not keep the test JVM alive. With AbortPolicy, a task the scheduler cannot
    // take is refused with RejectedExecutionException.
    Scheduler scheduler = new SimpleUnitTestSupportCustomScheduler(2, runnable -> {
      Thread thread = new Thread(runnable);
      thread.setDaemon(true);
      return thread;
    }, new AbortPolicy());
    schedulers.add(scheduler);
    return scheduler;
  }

  /**
   * Starts a handler on the path of the given server. Its sockets are named by the upgrade's "id"
   * query parameter and kept by name, with their upgrade requests; the texts of their messages are
   * queued.
   */
  protected WebSocketHandlerManager startHandler(HttpServer target, String path) {
    TestWebSocketConnectionHandler connectionHandler = new TestWebSocketConnectionHandler() {

      @Override
      public String getSocketId(WebSocketRequest request) {
        // The id is taken as is, so two upgrades with the same id share one key and the later
        // socket replaces the earlier.
        return request.getQueryParams().get("id");
      }

      @Override
      public void onConnect(WebSocket socket, WebSocketRequest request) {
        // The request is stored before the socket, so once serverSocket has seen an id, its
        // upgrade request is already there.
        upgradeRequests.put(socket.getId(), request);
        serverSockets.put(socket.getId(), socket);
      }
    };
    WebSocketHandlerManager manager = target.addWebSocketHandler(new TestWebSocketHandler(path, connectionHandler, message -> {
      try {
        // Each message is read whole as UTF-8 on the handler's thread; a read failure surfaces as
        // IllegalStateException.
        serverMessages.add(IOUtils.toString(message.getContent().getValue(), UTF_8));
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }, -1));
    manager.start();
    return manager;
  }

  protected WebSocket serverSocket(String id) {
    // Polls every 20 ms for up to 5000 ms, and the check fails the test if the socket never
    // appears.
    check(5000, 20, () -> serverSockets.containsKey(id));
    return serverSockets.get(id);
  }

  protected CompletableFuture<WebSocket> open(HttpClient httpClient, HttpRequest request, int responseTimeout) {
    // Every client socket opened here has the id "client" and reports to the shared callback.
    return httpClient.openWebSocket(request, HttpRequestOptions.builder().responseTimeout(responseTimeout).build(), "client",
                                    callback);
  }
}
