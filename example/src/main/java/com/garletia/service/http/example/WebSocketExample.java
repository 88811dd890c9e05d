/*
 * Runs the service by hand from the command line: main builds the HTTP service over a scheduler
 * with daemon threads and picks server or client mode from the arguments. In server mode the
 * connection handler keeps open sockets in a map keyed by socket id. The message handler prints
 * each message and queues a broadcast of its text on a single-thread executor, and the main thread
 * then waits forever. In client mode the socket is opened and awaited, each input line is sent and
 * awaited in turn, and end of input closes the socket and stops the client.
 */
package com.garletia.service.http.example;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.garletia.service.http.impl.netty.EENettyHttpServiceImplementation;
import com.garletia.service.http.impl.netty.NettyWebSocketBroadcaster;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor.AbortPolicy;
import java.util.concurrent.atomic.AtomicInteger;

import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.client.ws.WebSocketCallback;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.runtime.http.api.server.ws.WebSocketConnectionHandler;
import org.mule.runtime.http.api.server.ws.WebSocketHandler;
import org.mule.runtime.http.api.server.ws.WebSocketMessageHandler;
import org.mule.runtime.http.api.server.ws.WebSocketRequest;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.runtime.http.api.ws.WebSocketCloseCode;
import org.mule.tck.SimpleUnitTestSupportCustomScheduler;

/**
 * Does the host's part, and no more, so that the service can be started and used by hand.
 * <ul>
 * <li>{@code server PORT PATH [IDLE_MS]}: serves WebSockets at PATH on loopback PORT, prints each
 * connect, close and message, and broadcasts each message to every open socket;</li>
 * <li>{@code client URI ID}: opens a WebSocket, prints what it receives, sends each line of
 * standard input as a text message and closes normally at end of input.</li>
 * </ul>
 */
public class WebSocketExample {

  public static void main(String[] args) throws Exception {
    // The host's scheduler service: daemon threads, so that they do not keep the program alive.
    HttpService service = new EENettyHttpServiceImplementation(() -> new SimpleUnitTestSupportCustomScheduler(2, runnable -> {
      Thread thread = new Thread(runnable);
      thread.setDaemon(true);
      return thread;
    }, new AbortPolicy()));
    // Server mode takes 3 or 4 arguments and client mode exactly 3. Without IDLE_MS the idle
    // timeout is -1, so "server 8080 /ws" serves with -1. A non-numeric PORT or IDLE_MS throws
    // NumberFormatException out of main.
    if (args.length >= 3 && args.length <= 4 && args[0].equals("server")) {
      server(service, Integer.parseInt(args[1]), args[2], args.length == 4 ? Long.parseLong(args[3]) : -1);
    } else if (args.length == 3 && args[0].equals("client")) {
      client(service, args[1], args[2]);
    } else {
      System.err.println("usage: server PORT PATH [IDLE_MS] | client URI ID");
      // Any other argument list exits with status 2 before anything is created.
      System.exit(2);
    }
  }

  private static void server(HttpService service, int port, String path, long idleMillis) throws Exception {
    HttpServer server = service.getServerFactory()
        .create(HttpServerConfiguration.builder().setHost("localhost").setPort(port).build());
    server.start();
    // The connection handler adds and removes sockets here while the broadcast task copies the
    // values on the executor thread, hence a concurrent map.
    Map<String, WebSocket> sockets = new ConcurrentHashMap<>();
    AtomicInteger counter = new AtomicInteger();
    WebSocketConnectionHandler connectionHandler = new WebSocketConnectionHandler() {

      @Override
      public String getSocketId(WebSocketRequest request) {
        // Without an "id" query parameter the counter names sockets "socket-1", "socket-2" and so
        // on. Two sockets given the same id share one map key, so the later connect replaces the
        // earlier socket.
        String id = request.getQueryParams().get("id");
        return id != null ? id : "socket-" + counter.incrementAndGet();
      }

      @Override
      public void onConnect(WebSocket socket, WebSocketRequest request) {
        sockets.put(socket.getId(), socket);
        System.out.println("connect " + socket.getId());
      }

      @Override
      public void onClose(WebSocket socket, WebSocketRequest request, WebSocketCloseCode closeCode, String reason) {
        sockets.remove(socket.getId());
        System.out.println("close " + socket.getId() + " " + closeCode + " " + reason);
      }
    };
    // Broadcasts wait for each fragment to be written, so they run off the connections' threads.
    ExecutorService broadcasts = Executors.newSingleThreadExecutor();
    NettyWebSocketBroadcaster broadcaster = new NettyWebSocketBroadcaster();
    WebSocketMessageHandler messageHandler = message -> {
      // The content stream is read to a string on the handler's thread. Each broadcast then gets a
      // fresh UTF-8 stream of that text.
      String text = IOUtils.toString(message.getContent().getValue());
      System.out.println("message " + message.getSocket().getId() + ": " + text);
      // The recipients are copied when the task runs, not when the message arrived, and include
      // the sender. Broadcasts run one at a time in arrival order.
      broadcasts.execute(() -> broadcaster
          .broadcast(new ArrayList<>(sockets.values()),
                     new TypedValue<>(new ByteArrayInputStream(text.getBytes(UTF_8)), DataType.TEXT_STRING),
                     (socket, error) -> System.out.println("broadcast to " + socket.getId() + " failed: " + error)));
    };
    // Until the returned manager's start() runs, an upgrade on PATH is refused, as the tests
    // check.
    server.addWebSocketHandler(new WebSocketHandler() {

      @Override
      public String getPath() {
        return path;
      }

      @Override
      public WebSocketConnectionHandler getConnectionHandler() {
        return connectionHandler;
      }

      @Override
      public WebSocketMessageHandler getMessageHandler() {
        return messageHandler;
      }

      @Override
      public long getIdleSocketTimeoutMills() {
        // This is -1 unless IDLE_MS was given. In the tests, 300 closes a socket idle that long
        // with NORMAL_CLOSURE and reason "Timeout".
        return idleMillis;
      }
    }).start();
    System.out.println("serving ws://localhost:" + port + path);
    // Joining the current thread waits for itself to end, so this never returns normally. The
    // scheduler's daemon threads would not keep the process alive on their own.
    Thread.currentThread().join();
  }

  private static void client(HttpService service, String uri, String id) throws Exception {
    HttpClient client = service.getClientFactory().create(HttpClientConfiguration.builder().build());
    client.start();
    // The socket id is the ID argument and the upgrade has 5000 ms to be answered. get() blocks
    // until the socket is open and throws ExecutionException if the upgrade fails.
    WebSocket socket = client.openWebSocket(HttpRequest.builder().uri(uri).method("GET").build(),
                                            HttpRequestOptions.builder().responseTimeout(5000).build(), id,
                                            new WebSocketCallback() {

                                              @Override
                                              public void onConnect(WebSocket webSocket) {
                                                System.out.println("connected " + webSocket.getId());
                                              }

                                              @Override
                                              public void onClose(WebSocket webSocket, WebSocketCloseCode code, String reason) {
                                                System.out.println("close " + code + " " + reason);
                                              }

                                              @Override
                                              public void onMessage(WebSocket webSocket, TypedValue<InputStream> content) {
                                                System.out.println("message: " + IOUtils.toString(content.getValue()));
                                              }
                                            })
        .get();
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in, UTF_8));
    for (String line = input.readLine(); line != null; line = input.readLine()) {
      // Each send is awaited before the next line is read, so messages leave in input order. An
      // empty line sends an empty text message.
      socket.send(new ByteArrayInputStream(line.getBytes(UTF_8)), MediaType.TEXT).get();
    }
    socket.close(WebSocketCloseCode.NORMAL_CLOSURE, "Bye").get();
    client.stop();
  }
}
