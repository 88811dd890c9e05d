/*
 * Drives the server side with an external Jetty client. Most tests start a handler on /ws whose
 * connection handler queues each socket and counts closes, and whose message handler queues each
 * whole message. The tests then act from the client or the server socket and wait up to 5 seconds
 * on those queues. The refusal test adds the handler without starting it, and the frame test
 * converts a frame with no connection at all.
 */
package com.garletia.service.http.impl.functional.ws;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.Assert.assertThrows;
import static org.mule.runtime.api.metadata.MediaType.BINARY;
import static org.mule.runtime.api.metadata.MediaType.TEXT;
import static org.mule.runtime.http.api.ws.WebSocketCloseCode.ENDPOINT_GOING_DOWN;
import static org.mule.runtime.http.api.ws.WebSocketCloseCode.NORMAL_CLOSURE;
import static org.mule.runtime.http.api.ws.WebSocketCloseCode.POLICY_VIOLATION;

import com.garletia.service.http.impl.netty.NettyWebSocketFrameToTypedValue;
import com.garletia.service.http.impl.util.TestWebSocketConnectionHandler;
import com.garletia.service.http.impl.util.TestWebSocketHandler;
import com.garletia.service.http.impl.util.WebSocketExternalClient;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.websocket.api.UpgradeException;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.junit.Rule;
import org.junit.Test;
import org.mule.runtime.http.api.server.ws.WebSocketMessage;
import org.mule.runtime.http.api.server.ws.WebSocketRequest;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.runtime.http.api.ws.WebSocketCloseCode;

/**
 * Server-side sockets, driven by a Jetty client.
 */
public class NettyInboundWebSocketTestCase extends AbstractWebSocketTestCase {

  private static final String PATH = "/ws";

  @Rule
  public WebSocketExternalClient externalClient = new WebSocketExternalClient();

  private final BlockingQueue<WebSocketMessage> messages = new LinkedBlockingQueue<>();
  /**
   * Hides the base class's serverSockets map: here sockets are queued in connect order. The
   * inherited serverSocket(id), which reads that map, finds nothing from this handler.
   */
  private final BlockingQueue<WebSocket> serverSockets = new LinkedBlockingQueue<>();
  /**
   * Counts onClose calls across the test, for the checks that a closed socket gets exactly one.
   */
  private final AtomicInteger closes = new AtomicInteger();
  private final TestWebSocketConnectionHandler connectionHandler = new TestWebSocketConnectionHandler() {

    @Override
    public void onConnect(WebSocket socket, WebSocketRequest request) {
      super.onConnect(socket, request);
      serverSockets.add(socket);
    }

    @Override
    public void onClose(WebSocket socket, WebSocketRequest request, WebSocketCloseCode closeCode, String reason) {
      closes.incrementAndGet();
      super.onClose(socket, request, closeCode, reason);
    }
  };

  private void startHandler(long idleTimeoutMillis) {
    // Messages are queued unread. idleTimeoutMillis is -1 in every caller but the idle test, which
    // passes 300.
    handlerManager = server.addWebSocketHandler(new TestWebSocketHandler(PATH, connectionHandler, messages::add,
                                                                         idleTimeoutMillis));
    handlerManager.start();
  }

  private URI uri(String path) {
    return URI.create("ws://localhost:" + port.getNumber() + path);
  }

  private String text(WebSocketMessage message) throws Exception {
    // Reads the whole content as UTF-8; for a fragmented message the read can block until the
    // final fragment's bytes arrive.
    return IOUtils.toString(message.getContent().getValue(), UTF_8);
  }

  @Test
  public void messagesArriveWholeAndTyped() throws Exception {
    startHandler(-1);
    externalClient.connect(uri(PATH));
    externalClient.sendPartialText("Hello ", false);
    // Two text fragments, the second final, must come out as one message with both parts joined;
    // the non-ASCII letter checks UTF-8 decoding.
    externalClient.sendPartialText("wörld", true);
    WebSocketMessage message = messages.poll(5, SECONDS);
    assertThat(text(message), is("Hello wörld"));
    assertThat(message.getContent().getDataType().getMediaType(), is(TEXT));

    externalClient.sendBytes(new byte[] {1, 2, 3});
    message = messages.poll(5, SECONDS);
    assertThat(IOUtils.toByteArray(message.getContent().getValue()), is(new byte[] {1, 2, 3}));
    assertThat(message.getContent().getDataType().getMediaType(), is(BINARY));
    // No further message: the fragments were not also delivered one by one.
    assertThat(messages.poll(200, MILLISECONDS), is(nullValue()));
  }

  @Test
  public void binaryMessageHoldsNoReferenceToTheFrame() throws Exception {
    BinaryWebSocketFrame frame = new BinaryWebSocketFrame(Unpooled.wrappedBuffer(new byte[] {1, 2}));
    // The content must still read both bytes after the frame's reference count drops to 0. The
    // message therefore cannot depend on the frame's buffer.
    InputStream content = NettyWebSocketFrameToTypedValue.toTypedValue(frame, null).getValue();
    // As the pipeline does once the message handler returns.
    frame.release();
    assertThat(frame.refCnt(), is(0));
    assertThat(IOUtils.toByteArray(content), is(new byte[] {1, 2}));
  }

  @Test
  public void upgradeContentTypeTypesMessages() throws Exception {
    startHandler(-1);
    ClientUpgradeRequest request = new ClientUpgradeRequest();
    request.setHeader("Content-Type", "application/json");
    externalClient.connect(uri(PATH), request);
    externalClient.sendText("{}");
    // The upgrade's Content-Type becomes the media type of messages on that socket.
    assertThat(messages.poll(5, SECONDS).getContent().getDataType().getMediaType().toString(), is("application/json"));
  }

  @Test
  public void upgradeWithoutStartedHandlerIsRefusedAndPlainRequestGoesToHttpListener() throws Exception {
    // Added but not started, the upgrade is refused with 503. After start one connect succeeds,
    // and after stop upgrades are refused again, so exactly one socket reaches onConnect.
    handlerManager = server.addWebSocketHandler(new TestWebSocketHandler(PATH, connectionHandler, messages::add, -1));
    assertUpgradeRefused();
    handlerManager.start();
    externalClient.connect(uri(PATH));
    handlerManager.stop();
    assertUpgradeRefused();
    assertThat(serverSockets.size(), is(1));

    HttpURLConnection plainRequest = (HttpURLConnection) new URL("http://localhost:" + port.getNumber() + PATH).openConnection();
    // A plain GET on the same path is not an upgrade and gets 404.
    assertThat(plainRequest.getResponseCode(), is(404));
  }

  private void assertUpgradeRefused() {
    // Jetty's connect fails with ExecutionException whose cause is an UpgradeException carrying
    // the status code.
    ExecutionException refusal = assertThrows(ExecutionException.class, () -> externalClient.connect(uri(PATH)));
    assertThat(refusal.getCause(), is(instanceOf(UpgradeException.class)));
    assertThat(((UpgradeException) refusal.getCause()).getResponseStatusCode(), is(503));
  }

  @Test
  public void serverSocketSendsTextAndBinary() throws Exception {
    startHandler(-1);
    externalClient.connect(uri(PATH));
    WebSocket socket = serverSockets.poll(5, SECONDS);
    socket.send(new ByteArrayInputStream("Hi there".getBytes(UTF_8)), TEXT).get();
    socket.send(new ByteArrayInputStream(new byte[] {4, 5}), BINARY).get();
    assertThat(externalClient.takeStringMessage(), is("Hi there"));
    assertThat(externalClient.takeBinaryMessage(), is(new byte[] {4, 5}));
  }

  @Test
  public void peerCloseReachesOnCloseAndLaterSendsFail() throws Exception {
    startHandler(-1);
    externalClient.connect(uri(PATH));
    WebSocket socket = serverSockets.poll(5, SECONDS);
    // 1001 is the WebSocket going-away code and must reach onClose as ENDPOINT_GOING_DOWN, with
    // the reason unchanged.
    externalClient.close(1001, "Going away");
    assertThat(connectionHandler.getCloseCode(), is(ENDPOINT_GOING_DOWN));
    assertThat(connectionHandler.getCloseReason(), is("Going away"));

    // After the peer's close, each of the three ways of sending must fail within 5 seconds. A
    // timeout would throw TimeoutException, not the ExecutionException expected.
    for (CompletableFuture<Void> send : asList(socket.send(new ByteArrayInputStream("Late".getBytes(UTF_8)), TEXT),
                                               socket.send(new ByteArrayInputStream(new byte[] {6}), BINARY),
                                               socket.sendFrame(socket.toTextFrame("Late", true)))) {
      assertThrows(ExecutionException.class, () -> send.get(5, SECONDS));
    }
  }

  @Test
  public void idleSocketIsClosedOnce() throws Exception {
    // With a 300 ms idle timeout and no traffic, the server closes the socket with NORMAL_CLOSURE
    // and reason "Timeout".
    startHandler(300);
    externalClient.connect(uri(PATH));
    assertThat(connectionHandler.getCloseCode(), is(NORMAL_CLOSURE));
    assertThat(connectionHandler.getCloseReason(), is("Timeout"));
    assertClientClosedAndOneOnClose();
  }

  @Test
  public void serverCloseReachesPeerAndOnCloseOnce() throws Exception {
    startHandler(-1);
    externalClient.connect(uri(PATH));
    // The server's close is awaited, and the same code and reason must reach onClose.
    serverSockets.poll(5, SECONDS).close(POLICY_VIOLATION, "Bye").get();
    assertThat(connectionHandler.getCloseCode(), is(POLICY_VIOLATION));
    assertThat(connectionHandler.getCloseReason(), is("Bye"));
    assertClientClosedAndOneOnClose();
  }

  private void assertClientClosedAndOneOnClose() throws Exception {
    // takeStringMessage is expected to throw once the client's connection is closed. The 300 ms
    // pause gives a second onClose time to happen before the count is checked.
    assertThrows(IllegalStateException.class, externalClient::takeStringMessage);
    Thread.sleep(300);
    assertThat(closes.get(), is(1));
  }
}
