package com.garletia.service.http.impl.functional.ws;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;
import static org.hamcrest.Matchers.sameInstance;
import static org.junit.Assert.assertThrows;
import static org.mule.runtime.api.metadata.MediaType.BINARY;
import static org.mule.runtime.api.metadata.MediaType.TEXT;
import static org.mule.runtime.http.api.ws.WebSocketCloseCode.NORMAL_CLOSURE;
import static org.mule.runtime.http.api.ws.WebSocketCloseCode.POLICY_VIOLATION;

import com.garletia.service.http.impl.util.TestWebSocketConnectionHandler;
import com.garletia.service.http.impl.util.TestWebSocketHandler;
import com.garletia.service.http.impl.util.WebSocketExternalServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.util.concurrent.Latch;
import org.mule.runtime.core.api.retry.policy.SimpleRetryPolicyTemplate;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.exception.InvalidStatusCodeException;
import org.mule.runtime.http.api.server.ws.WebSocketRequest;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.runtime.http.api.ws.exception.WebSocketClosedException;
import org.mule.tck.junit4.rule.DynamicPort;

/**
 * Client-side sockets, against the Jetty echo server or this service's own server.
 */
public class NettyOutboundWebSocketTestCase extends AbstractWebSocketTestCase {

  private static final String ECHO_PATH = "/echo";
  private static final String PATH = "/ws";

  /**
   * Declared before echoServer because instance fields initialize in textual order and the rule
   * reads echoPort.getNumber() when it is built; with the order swapped, echoPort would still be
   * null there.
   */
  private final DynamicPort echoPort = new DynamicPort();
  @Rule
  public WebSocketExternalServer echoServer = new WebSocketExternalServer(echoPort.getNumber(), ECHO_PATH);

  private HttpRequest.Builder request(int port, String path) {
    return HttpRequest.builder().uri("ws://localhost:" + port + path).method("GET");
  }

  private Throwable failureOf(CompletableFuture<?> future) {
    // If the future completes normally within 10 seconds, or times out with TimeoutException
    // instead, assertThrows fails the test, because it only accepts ExecutionException.
    return assertThrows(ExecutionException.class, () -> future.get(10, SECONDS)).getCause();
  }

  @Test
  public void upgradeCarriesHeadersQueryParamsAndSubprotocols() throws Exception {
    // Two separate Sec-WebSocket-Protocol headers go in, and the assertion below expects the peer
    // to see them as one comma-joined value, "chat,v2". The query value "a b" contains a space, so
    // it must be encoded and then decoded back intact.
    open(client, request(echoPort.getNumber(), ECHO_PATH).addHeader("X-Test", "yes").addQueryParam("q", "a b")
        .addHeader("Sec-WebSocket-Protocol", "chat").addHeader("Sec-WebSocket-Protocol", "v2").build(), 5000);
    HttpServletRequest upgrade = echoServer.takeUpgradeRequest();
    assertThat(upgrade.getHeader("X-Test"), is("yes"));
    assertThat(upgrade.getParameter("q"), is("a b"));
    assertThat(Collections.list(upgrade.getHeaders("Sec-WebSocket-Protocol")), contains("chat,v2"));
  }

  @Test
  public void onConnectRunsBeforeTheFutureCompletes() throws Exception {
    CompletableFuture<Boolean> connectedOnCompletion =
        open(client, request(echoPort.getNumber(), ECHO_PATH).build(), 5000).thenApply(socket -> clientConnected.get());
    assertThat(connectedOnCompletion.get(10, SECONDS), is(true));
  }

  @Test
  public void refusedUpgradeFailsWithTheServersStatus() throws Exception {
    // The echo server only serves ECHO_PATH, so this upgrade is refused; the test expects the
    // refusal to surface as InvalidStatusCodeException carrying status 503.
    Throwable failure = failureOf(open(client, request(echoPort.getNumber(), "/other").build(), 5000));
    assertThat(failure, is(instanceOf(InvalidStatusCodeException.class)));
    assertThat(((InvalidStatusCodeException) failure).getStatusCode(), is(503));
  }

  @Test
  public void unansweredUpgradeTimesOut() throws Exception {
    // The listening socket is never accepted, so the TCP connection completes through the backlog
    // but no HTTP answer ever comes; with a 300 ms timeout the open must fail with
    // TimeoutException well inside the 10-second wait.
    try (ServerSocket silentServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      Throwable failure = failureOf(open(client, request(silentServer.getLocalPort(), PATH).build(), 300));
      assertThat(failure, is(instanceOf(TimeoutException.class)));
    }
  }

  @Test
  public void upgradeClosedWithoutAnswerFailsWithinTheResponseTimeout() throws Exception {
    try (ServerSocket closingServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      CompletableFuture<WebSocket> opening = open(client, request(closingServer.getLocalPort(), PATH).build(), 5000);
      // Accepting and immediately closing drops the connection without any response. The response
      // timeout is 5000 ms but the wait is only 3 seconds, so the failure must come from the
      // dropped connection itself.
      closingServer.accept().close();
      assertThrows(ExecutionException.class, () -> opening.get(3, SECONDS));
    }
  }

  @Test
  public void echoedMessagesArriveWholeAndTyped() throws Exception {
    WebSocket socket = open(client, request(echoPort.getNumber(), ECHO_PATH).build(), 5000).get(10, SECONDS);
    String text = "abcdefghijklmnopqrstuvwxy";
    socket.send(new ByteArrayInputStream(text.getBytes(UTF_8)), TEXT).get(10, SECONDS);
    TypedValue<InputStream> message = clientMessages.poll(10, SECONDS);
    assertThat(IOUtils.toString(message.getValue(), UTF_8), is(text));
    assertThat(message.getDataType().getMediaType(), is(TEXT));

    socket.send(new ByteArrayInputStream(new byte[] {7, 8, 9}), BINARY).get(10, SECONDS);
    message = clientMessages.poll(10, SECONDS);
    assertThat(IOUtils.toByteArray(message.getValue()), is(new byte[] {7, 8, 9}));
    assertThat(message.getDataType().getMediaType(), is(BINARY));
    // No third message within 200 ms shows that each send produced exactly one whole message, with
    // no extra fragments or duplicates.
    assertThat(clientMessages.poll(200, MILLISECONDS), is(nullValue()));
  }

  @Test
  public void serverCloseReachesOnCloseOnce() throws Exception {
    handlerManager = startHandler(server, PATH);
    open(client, request(port.getNumber(), PATH).addQueryParam("id", "peer").build(), 5000).get(10, SECONDS);
    serverSocket("peer").close(POLICY_VIOLATION, "Bye").get(10, SECONDS);
    assertThat(clientCloses.poll(10, SECONDS), is("POLICY_VIOLATION Bye"));
    // The close code name and the reason arrive joined as one string. The empty second poll shows
    // the client's close callback ran only once.
    assertThat(clientCloses.poll(300, MILLISECONDS), is(nullValue()));
  }

  @Test
  public void concurrentReconnectionsShareOneFuture() throws Exception {
    AtomicInteger connections = new AtomicInteger();
    Latch letReconnectionThrough = new Latch();
    handlerManager = server.addWebSocketHandler(new TestWebSocketHandler(PATH, new TestWebSocketConnectionHandler() {

      @Override
      public void onConnect(WebSocket socket, WebSocketRequest request) {
        // The server's handshake waits here, so the reconnection stays in progress.
        if (connections.incrementAndGet() > 1) {
          try {
            letReconnectionThrough.await();
          } catch (InterruptedException e) {
            // Restores the interrupt flag so the interruption of the blocked handshake thread is
            // not lost.
            Thread.currentThread().interrupt();
          }
        }
      }
    }, message -> {
    }, -1));
    handlerManager.start();
    WebSocket socket = open(client, request(port.getNumber(), PATH).build(), 5000).get(10, SECONDS);
    Scheduler scheduler = newScheduler();
    // The second handshake is held in onConnect until the latch opens. The next call therefore
    // arrives while this reconnection is still in progress, and it must return the very same
    // future instead of starting another handshake.
    CompletableFuture<WebSocket> reconnection = socket.reconnect(new SimpleRetryPolicyTemplate(100, 2), scheduler);
    assertThat(socket.reconnect(new SimpleRetryPolicyTemplate(100, 2), scheduler), is(sameInstance(reconnection)));
    letReconnectionThrough.release();
    assertThat(reconnection.get(10, SECONDS).isConnected(), is(true));
    // Two connections means the initial one plus a single reconnection, so the second reconnect
    // call opened nothing of its own.
    assertThat(connections.get(), is(2));
  }

  @Test
  public void closedSocketIsNotRetried() throws Exception {
    handlerManager = startHandler(server, PATH);
    WebSocket socket = open(client, request(port.getNumber(), PATH).addQueryParam("id", "closed").build(), 5000).get(10, SECONDS);
    // The client closes its own socket, and stopping the handler means a new handshake could not
    // succeed anyway.
    socket.close(NORMAL_CLOSURE, "").get(10, SECONDS);
    handlerManager.stop();
    Scheduler scheduler = newScheduler();
    Throwable failure = failureOf(socket.reconnect(new SimpleRetryPolicyTemplate(100, 2), scheduler));
    assertThat(failure, is(instanceOf(WebSocketClosedException.class)));
    // A task count of zero shows that no attempt was ever submitted to the scheduler: the closed
    // socket was refused before the retry policy ran.
    assertThat(((ScheduledThreadPoolExecutor) scheduler).getTaskCount(), is(0L));
  }

}
