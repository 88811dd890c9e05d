/*
 * Checks NettyWebSocketBroadcaster against a mix of real and mocked sockets. Before each test,
 * startPeers starts the Jetty client and registers the inherited server's handler for PATH. Jetty
 * peers connect with an id query parameter, which lets serverSocket(id) return the server end of
 * each connection. Each test passes a list of sockets to broadcast() and then asserts on what the
 * peers received and on failedSockets. The error callback appends each failing socket's id to
 * failedSockets, so the list's contents and length show which sockets failed and how often.
 */
package com.garletia.service.http.impl.functional.ws;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static java.util.concurrent.CompletableFuture.delayedExecutor;
import static java.util.concurrent.CompletableFuture.runAsync;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.is;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.mule.runtime.api.retry.policy.RetryPolicyTemplate.NO_RETRY_POLICY;
import static org.mule.runtime.http.api.ws.WebSocketCloseCode.NORMAL_CLOSURE;
import static org.mule.tck.probe.PollingProber.check;

import com.garletia.service.http.impl.netty.NettyWebSocketBroadcaster;
import com.garletia.service.http.impl.service.ws.WebSocketUtils;
import com.garletia.service.http.test.util.ws.TestWebSocketsClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.RandomStringUtils;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.retry.policy.RetryPolicyTemplate;
import org.mule.runtime.core.api.retry.policy.SimpleRetryPolicyTemplate;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.ws.WebSocket;

public class NettyWebSocketBroadcasterTestCase extends AbstractWebSocketTestCase {

  private static final String PATH = "/broadcast";
  // Longer than 8192 bytes, so it goes out in three fragments; not all ASCII.
  private static final String MESSAGE = "ö" + RandomStringUtils.insecure().nextAlphanumeric(20000);

  private final WebSocketClient jettyClient = new WebSocketClient();
  /**
   * A copy-on-write list because the error callback may run on another thread while the test
   * thread reads the list.
   */
  private final List<String> failedSockets = new CopyOnWriteArrayList<>();

  @Before
  public void startPeers() throws Exception {
    jettyClient.start();
    handlerManager = startHandler(server, PATH);
  }

  @After
  public void stopPeers() throws Exception {
    jettyClient.stop();
  }

  private TestWebSocketsClient connectPeer(String id) throws Exception {
    TestWebSocketsClient peer = new TestWebSocketsClient();
    jettyClient.connect(peer, URI.create("ws://localhost:" + port.getNumber() + PATH + "?id=" + id)).get(10, SECONDS);
    return peer;
  }

  private void broadcast(List<WebSocket> sockets, RetryPolicyTemplate retryPolicy) throws Exception {
    // A single InputStream serves every socket, so each peer receiving the whole MESSAGE shows the
    // content is read once and the same bytes are reused.
    TypedValue<InputStream> content = new TypedValue<>(new ByteArrayInputStream(MESSAGE.getBytes(UTF_8)), DataType.TEXT_STRING);
    new NettyWebSocketBroadcaster()
        .broadcast(sockets, content, (socket, error) -> failedSockets.add(socket.getId()), retryPolicy, newScheduler())
        .get(10, SECONDS);
  }

  @Test
  public void reachesOpenSocketsWholeAndSkipsClosedAndFailingOnes() throws Exception {
    TestWebSocketsClient first = connectPeer("first");
    TestWebSocketsClient second = connectPeer("second");
    connectPeer("closed");
    serverSocket("closed").close(NORMAL_CLOSURE, "").get(10, SECONDS);
    // Spied after the close, so the verify below can prove that no frame was sent to a socket that
    // was already disconnected.
    WebSocket closed = spy(serverSocket("closed"));
    WebSocket failing = mock(WebSocket.class);
    when(failing.getId()).thenReturn("failing");
    when(failing.isConnected()).thenReturn(true);
    // Every frame sent to this mock fails at once, while isConnected still reports true, so the
    // broadcaster only learns of the problem through the send itself.
    when(failing.sendFrame(any())).thenReturn(WebSocketUtils.failedFuture(new IOException("Broken pipe")));

    broadcast(asList(serverSocket("first"), closed, failing, serverSocket("second")), NO_RETRY_POLICY);

    assertThat(first.takeTextMessage(), is(MESSAGE));
    assertThat(second.takeTextMessage(), is(MESSAGE));
    // contains matches exactly one entry: the failing socket is reported once despite three
    // fragments, and the closed socket is skipped without being reported as a failure.
    assertThat(failedSockets, contains("failing"));
    verify(closed, never()).sendFrame(any(byte[].class));
  }

  @Test
  public void socketFailingOnAnotherThreadGetsNoMoreFragmentsAndIsReportedOnce() throws Exception {
    Thread broadcastThread = Thread.currentThread();
    WebSocket failing = mock(WebSocket.class);
    when(failing.getId()).thenAnswer(invocation -> {
      // The thread that fails the send is slow to record the failure.
      if (Thread.currentThread() != broadcastThread) {
        Thread.sleep(200);
      }
      return "failing";
    });
    when(failing.isConnected()).thenReturn(true);
    // Each send returns a future that fails 50 ms later on the delayed executor's thread, so the
    // failure happens away from the broadcast thread.
    when(failing.sendFrame(any())).thenAnswer(invocation -> runAsync(() -> {
      throw new IllegalStateException("Broken pipe");
    }, delayedExecutor(50, MILLISECONDS)));

    broadcast(singletonList(failing), NO_RETRY_POLICY);

    // With a three-fragment message, a single sendFrame call means the second fragment never went
    // out, even though the failure is recorded about 200 ms late.
    verify(failing, times(1)).sendFrame(any());
    assertThat(failedSockets, contains("failing"));
  }

  @Test
  public void enabledRetryPolicyReconnectsASocketThePeerClosed() throws Exception {
    WebSocket outbound = open(client, HttpRequest.builder().uri("ws://localhost:" + port.getNumber() + PATH)
        .addQueryParam("id", "outbound").build(), 5000).get(10, SECONDS);
    serverSocket("outbound").close(NORMAL_CLOSURE, "").get(10, SECONDS);
    // Polls every 20 ms for up to 5000 ms until the client notices the close, so the broadcast
    // starts from a disconnected socket.
    check(5000, 20, () -> !outbound.isConnected());

    // With an enabled policy, the broadcaster must reconnect before sending. The server receiving
    // MESSAGE and the empty failure list show the reconnection happened.
    broadcast(singletonList(outbound), new SimpleRetryPolicyTemplate(100, 2));

    assertThat(serverMessages.poll(10, SECONDS), is(MESSAGE));
    assertThat(failedSockets.isEmpty(), is(true));
  }
}
