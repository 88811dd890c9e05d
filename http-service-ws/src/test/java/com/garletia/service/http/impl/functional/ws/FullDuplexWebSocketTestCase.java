/*
 * Functional tests that run the server's WebSocket handler and a client WebSocket against each
 * other over localhost. Each test registers a TestWebSocketHandler on the server, keeps the
 * returned manager in handlerManager and starts it, then opens a client socket through connect,
 * which retries until the handshake succeeds. Anonymous connection and message handlers record
 * server-side events in Reference holders and a Latch, while TestWebSocketCallback records
 * client-side events. fullDuplex runs a send-and-reply round trip for text and binary payloads;
 * the other tests cover the idle timeout, a server-closed socket, reconnection and sending on a
 * socket the client closed.
 */
package com.garletia.service.http.impl.functional.ws;

import static java.lang.String.format;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.apache.commons.lang3.RandomStringUtils.insecure;
import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.instanceOf;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.hasSize;
import static org.mule.runtime.api.metadata.MediaType.TEXT;
import static org.mule.runtime.http.api.ws.WebSocket.WebSocketType.INBOUND;
import static org.mule.runtime.http.api.ws.WebSocketCloseCode.NORMAL_CLOSURE;
import static org.mule.tck.probe.PollingProber.check;
import static org.mule.tck.probe.PollingProber.probe;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor.AbortPolicy;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.api.util.Reference;
import org.mule.runtime.api.util.concurrent.Latch;
import org.mule.runtime.core.api.retry.policy.SimpleRetryPolicyTemplate;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.client.ws.WebSocketCallback;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.server.ws.WebSocketConnectionHandler;
import org.mule.runtime.http.api.server.ws.WebSocketHandler;
import org.mule.runtime.http.api.server.ws.WebSocketMessage;
import org.mule.runtime.http.api.server.ws.WebSocketMessageHandler;
import org.mule.runtime.http.api.server.ws.WebSocketRequest;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.runtime.http.api.ws.WebSocketCloseCode;
import org.mule.runtime.http.api.ws.exception.WebSocketClosedException;
import org.mule.runtime.http.api.ws.exception.WebSocketConnectionException;
import org.mule.tck.SimpleUnitTestSupportCustomScheduler;

/**
 * server, client, port and handlerManager are inherited from AbstractWebSocketTestCase; every test
 * replaces handlerManager with the manager for its own handler before connecting.
 */
public class FullDuplexWebSocketTestCase extends AbstractWebSocketTestCase {

  private static final String PATH = "/chat";
  /**
   * connect sends this as the "id" query parameter, and fullDuplex's getSocketId returns that
   * parameter, so the server-side socket's id must equal this value.
   */
  private static final String SERVER_CONNECTION_ID = "serverConnection";
  /**
   * Passed to openWebSocket as the client socket's id, so the client socket that fullDuplex sees
   * in the reply carries this id.
   */
  private static final String CLIENT_SOCKET_ID = "clientConnection";
  private static final String SHORT_TEXT_MESSAGE = "Hello There!";
  private static final String SHORT_RESPONSE_MESSAGE = "ACK";
  /**
   * Both values are milliseconds: check(PROBE_TIMEOUT, PROBE_MILLIS, ...) polls every 100 ms for
   * up to 5000 ms, about 50 tries.
   */
  private static final int PROBE_TIMEOUT = 5000;
  private static final int PROBE_MILLIS = 100;

  /**
   * Only alreadyClosedSocket sets expectations; none() means the other tests pass only if they
   * throw nothing.
   */
  @Rule
  public ExpectedException expectedException = ExpectedException.none();

  @Test
  public void fullDuplexShortText() throws Exception {
    fullDuplex(PATH,
               new TypedValue(SHORT_TEXT_MESSAGE.getBytes(), DataType.TEXT_STRING),
               new TypedValue(SHORT_RESPONSE_MESSAGE.getBytes(), DataType.TEXT_STRING));
  }

  @Test
  public void fullDuplexShortBinary() throws Exception {
    // Same bytes as the text case, but BYTE_ARRAY gives a different media type for the send in
    // fullDuplex.
    fullDuplex(PATH,
               new TypedValue(SHORT_TEXT_MESSAGE.getBytes(), DataType.BYTE_ARRAY),
               new TypedValue(SHORT_RESPONSE_MESSAGE.getBytes(), DataType.BYTE_ARRAY));
  }

  @Test
  public void fullDuplexWithStreamingText() throws Exception {
    int length = 16438;
    // Random alphanumeric text is pure ASCII, so getBytes and the UTF-8 decode in fullDuplex's
    // assertions produce the same string.
    String outboundMessage = insecure().nextAlphanumeric(length);
    String responseMessage = insecure().nextAlphanumeric(length);
    fullDuplex(PATH,
               new TypedValue(outboundMessage.getBytes(), DataType.TEXT_STRING),
               new TypedValue(responseMessage.getBytes(), DataType.TEXT_STRING));
  }

  @Test
  public void fullDuplexWithStreamingBinary() throws Exception {
    int length = 16438;
    String outboundMessage = insecure().nextAlphanumeric(length);
    String responseMessage = insecure().nextAlphanumeric(length);
    fullDuplex(PATH,
               new TypedValue(outboundMessage.getBytes(), DataType.BYTE_ARRAY),
               new TypedValue(responseMessage.getBytes(), DataType.BYTE_ARRAY));
  }

  @Test
  public void idleInboundSocketTimeout() throws Exception {
    final Latch messageLatch = new Latch();
    final Reference<Boolean> serverSocketConnected = new Reference<>(false);
    final Reference<Boolean> serverSocketClosed = new Reference<>(false);
    final Reference<WebSocket> serverSocketReference = new Reference<>();
    WebSocketConnectionHandler connectionHandler = new WebSocketConnectionHandler() {

      // A fixed id, so this socket does not depend on the query parameter that connect adds.
      public String getSocketId(WebSocketRequest request) {
        return "idle";
      }

      public void onConnect(WebSocket socket, WebSocketRequest webSocketRequest) {
        serverSocketConnected.set(true);
        serverSocketReference.set(socket);
      }

      public void onClose(WebSocket socket, WebSocketRequest webSocketRequest, WebSocketCloseCode closeCode, String reason) {
        serverSocketClosed.set(true);
      }
    };
    Reference<WebSocketMessage> messageHolder = new Reference<>();
    WebSocketMessageHandler messageHandler = message -> {
      messageHolder.set(message);
      messageLatch.release();
    };
    // Reaches the server through getIdleSocketTimeoutMills on TestWebSocketHandler.
    final int idleTimeoutMillis = 5_000;
    WebSocketHandler handler = new TestWebSocketHandler(PATH, connectionHandler, messageHandler, idleTimeoutMillis);
    handlerManager = server.addWebSocketHandler(handler);
    handlerManager.start();
    TestWebSocketCallback callback = new TestWebSocketCallback();
    WebSocket client = connect(callback);
    try {
      // Waits up to 1000 ms, polling every 100 ms, until both the client callback and the server
      // handler have seen the connection.
      check(PROBE_MILLIS * 10, PROBE_MILLIS, () -> {
        assertThat(callback.isConnected(), is(true));
        assertThat(serverSocketConnected.get(), is(true));

        return true;
      });

      // A message each way every second, for three times the idle timeout, keeps the socket open.
      for (int i = 0; i < 3 * idleTimeoutMillis / 1000; i++) {
        // Checked before each send, so a close caused by the previous second's silence fails on
        // the next pass; 3 * 5000 / 1000 gives 15 passes.
        assertThat(serverSocketClosed.get(), is(false));
        // get() blocks until the send completes, so a failed send fails the test at once.
        client.send(new ByteArrayInputStream(SHORT_TEXT_MESSAGE.getBytes()), TEXT).get();
        // The server socket captured in onConnect replies, so traffic flows in both directions
        // during each second.
        serverSocketReference.get().send(new ByteArrayInputStream(SHORT_RESPONSE_MESSAGE.getBytes()), TEXT).get();
        Thread.sleep(1000);
      }
      assertThat(serverSocketClosed.get(), is(false));

      // Once silent, polls every 500 ms for up to 5000 + 1000 = 6000 ms, which covers the 5000 ms
      // idle timeout.
      check(idleTimeoutMillis + PROBE_MILLIS * 10, PROBE_MILLIS * 5, () -> {
        assertThat(serverSocketClosed.get(), is(true));
        return true;
      });
    } finally {
      // The reference stays null if the connection check failed before onConnect ran, so the close
      // is skipped then.
      if (serverSocketReference.get() != null) {
        serverSocketReference.get().close(NORMAL_CLOSURE, "").get();
      }
    }
  }

  @Test
  public void remotelyClosedSocketThrowsConnectionException() throws Exception {
    final Latch messageLatch = new Latch();
    final Reference<Boolean> serverSocketConnected = new Reference<>(false);
    final Reference<Boolean> serverSocketClosed = new Reference<>(false);
    final Reference<WebSocket> serverSocketReference = new Reference<>();
    WebSocketConnectionHandler connectionHandler = new WebSocketConnectionHandler() {

      public String getSocketId(WebSocketRequest request) {
        return "idle";
      }

      public void onConnect(WebSocket socket, WebSocketRequest webSocketRequest) {
        serverSocketConnected.set(true);
        serverSocketReference.set(socket);
      }

      public void onClose(WebSocket socket, WebSocketRequest webSocketRequest, WebSocketCloseCode closeCode, String reason) {
        serverSocketClosed.set(true);
      }
    };
    Reference<WebSocketMessage> messageHolder = new Reference<>();
    WebSocketMessageHandler messageHandler = message -> {
      messageHolder.set(message);
      messageLatch.release();
    };
    // A short 500 ms timeout lets the server drop the idle connection within the test's sleep.
    final int idleTimeoutMillis = 500;
    WebSocketHandler handler = new TestWebSocketHandler(PATH, connectionHandler, messageHandler, idleTimeoutMillis);
    handlerManager = server.addWebSocketHandler(handler);
    handlerManager.start();
    TestWebSocketCallback callback = new TestWebSocketCallback();
    WebSocket client = connect(callback);
    try {
      // Polls every 10 ms for up to 500 ms until both ends report the connection.
      check(idleTimeoutMillis, 10, () -> {
        assertThat(callback.isConnected(), is(true));
        assertThat(serverSocketConnected.get(), is(true));

        return true;
      });

      // With the period equal to the timeout, the condition is sampled about once, showing the
      // socket has not closed straight after connecting.
      check(idleTimeoutMillis, idleTimeoutMillis, () -> {
        assertThat(serverSocketClosed.get(), is(false));
        return true;
      });

      // Sleeps 5000 ms, ten times the idle timeout, with no traffic, so the server closes the
      // connection.
      Thread.sleep(idleTimeoutMillis * 10);

      Reference<Throwable> error = new Reference<>();
      Latch closedLatch = new Latch();
      // The latch is released only on failure; a send that succeeds leaves error null and the
      // latch unreleased.
      client.send(new ByteArrayInputStream("Hello closed!".getBytes()), TEXT).whenComplete((v, e) -> {
        if (e != null) {
          error.set(e);
          closedLatch.release();
        }
      });

      // The result of await is ignored: if no error arrives within 10 s, error stays null and the
      // instanceOf assertion below fails.
      closedLatch.await(10, SECONDS);
      assertThat(error.get(), is(instanceOf(WebSocketConnectionException.class)));
    } finally {
      if (serverSocketReference.get() != null) {
        serverSocketReference.get().close(NORMAL_CLOSURE, "").get();
      }
    }
  }

  @Test
  public void remotelyClosedSocketReconnects() throws Exception {
    final Latch messageLatch = new Latch();
    final Reference<Boolean> serverSocketConnected = new Reference<>(false);
    final Reference<Boolean> serverSocketClosed = new Reference<>(false);
    final Reference<WebSocket> serverSocketReference = new Reference<>();
    WebSocketConnectionHandler connectionHandler = new WebSocketConnectionHandler() {

      public String getSocketId(WebSocketRequest request) {
        return "idle";
      }

      public void onConnect(WebSocket socket, WebSocketRequest webSocketRequest) {
        serverSocketConnected.set(true);
        serverSocketReference.set(socket);
      }

      public void onClose(WebSocket socket, WebSocketRequest webSocketRequest, WebSocketCloseCode closeCode, String reason) {
        serverSocketClosed.set(true);
      }
    };
    Reference<WebSocketMessage> messageHolder = new Reference<>();
    WebSocketMessageHandler messageHandler = message -> {
      messageHolder.set(message);
      messageLatch.release();
    };
    final int idleTimeoutMillis = 500;
    WebSocketHandler handler = new TestWebSocketHandler(PATH, connectionHandler, messageHandler, idleTimeoutMillis);
    handlerManager = server.addWebSocketHandler(handler);
    handlerManager.start();
    TestWebSocketCallback callback = new TestWebSocketCallback();
    WebSocket client = connect(callback);
    // A one-thread scheduler for reconnect; AbortPolicy rejects tasks it cannot accept, and the
    // outer finally stops it.
    SimpleUnitTestSupportCustomScheduler scheduler =
        new SimpleUnitTestSupportCustomScheduler(1, Thread::new, new AbortPolicy());
    try {
      check(idleTimeoutMillis, 10, () -> {
        assertThat(callback.isConnected(), is(true));
        assertThat(serverSocketConnected.get(), is(true));

        return true;
      });

      check(idleTimeoutMillis, idleTimeoutMillis, () -> {
        assertThat(serverSocketClosed.get(), is(false));
        return true;
      });

      // Same idle wait as remotelyClosedSocketThrowsConnectionException: 10 × 500 = 5000 ms
      // without traffic.
      Thread.sleep(idleTimeoutMillis * 10);

      Reference<Throwable> error = new Reference<>();
      Latch closedLatch = new Latch();
      client.send(new ByteArrayInputStream("Hello closed!".getBytes()), TEXT).whenComplete((v, e) -> {
        if (e != null) {
          error.set(e);
          closedLatch.release();
        }
      });

      closedLatch.await(10, SECONDS);
      assertThat(error.get(), is(instanceOf(WebSocketConnectionException.class)));

      // reconnect is attempted only after the socket reports that it supports reconnection.
      assertThat(client.supportsReconnection(), is(true));

      // The retry template gets 500 ms as its frequency and 2 as its retry count; client is
      // reassigned, so the send and close below use the new socket.
      client = client.reconnect(new SimpleRetryPolicyTemplate(idleTimeoutMillis, 2), scheduler).get();
      Latch reconnectedLatch = new Latch();
      // Cleared so the failure left by the first send cannot make the check below fail.
      error.set(null);
      String reconnectionMessage = "Hello reconnected!";
      // Unlike the earlier sends, this callback releases the latch on success as well as failure,
      // so the await below returns true either way and error shows which it was.
      client.send(new ByteArrayInputStream(reconnectionMessage.getBytes()), TEXT).whenComplete((v, e) -> {
        if (e != null) {
          error.set(e);
        }
        reconnectedLatch.release();
      });

      try {
        assertThat(reconnectedLatch.await(5, SECONDS), is(true));
        assertThat(error.get(), is(nullValue()));

        // The server's message handler fills messageHolder; polls every 500 ms for up to 5000 ms
        // until it holds the reconnection text.
        check(PROBE_TIMEOUT, PROBE_MILLIS * 5, () -> {
          WebSocketMessage message = messageHolder.get();
          assertThat(message, is(notNullValue()));
          assertThat(IOUtils.toString(message.getContent().getValue(), UTF_8), equalTo(reconnectionMessage));

          return true;
        });
      } finally {
        // The close is not awaited; only the server-side close in the outer finally blocks.
        client.close(NORMAL_CLOSURE, "");
      }
    } finally {
      // Stopped before the server socket closes, so the scheduler thread ends even when an
      // assertion has failed.
      scheduler.stop();
      if (serverSocketReference.get() != null) {
        serverSocketReference.get().close(NORMAL_CLOSURE, "").get();
      }
    }
  }

  @Test
  public void alreadyClosedSocket() throws Exception {
    final Latch messageLatch = new Latch();
    final Reference<Boolean> serverSocketConnected = new Reference<>(false);
    final Reference<Boolean> serverSocketClosed = new Reference<>(false);
    final Reference<WebSocket> serverSocketReference = new Reference<>();
    WebSocketConnectionHandler connectionHandler = new WebSocketConnectionHandler() {

      public String getSocketId(WebSocketRequest request) {
        return "idle";
      }

      public void onConnect(WebSocket socket, WebSocketRequest webSocketRequest) {
        serverSocketConnected.set(true);
        serverSocketReference.set(socket);
      }

      public void onClose(WebSocket socket, WebSocketRequest webSocketRequest, WebSocketCloseCode closeCode, String reason) {
        serverSocketClosed.set(true);
      }
    };
    Reference<WebSocketMessage> messageHolder = new Reference<>();
    WebSocketMessageHandler messageHandler = message -> {
      messageHolder.set(message);
      messageLatch.release();
    };
    final int idleTimeoutMillis = 5_000;
    WebSocketHandler handler = new TestWebSocketHandler(PATH, connectionHandler, messageHandler, idleTimeoutMillis);
    handlerManager = server.addWebSocketHandler(handler);
    handlerManager.start();
    TestWebSocketCallback callback = new TestWebSocketCallback();
    WebSocket client = connect(callback);
    try {
      check(PROBE_MILLIS * 10, PROBE_MILLIS, () -> {
        assertThat(callback.isConnected(), is(true));
        assertThat(serverSocketConnected.get(), is(true));

        return true;
      });

      // The client closes its own socket and waits for the close to finish before the expectations
      // are set, so an exception from close is not taken as the expected one.
      client.close(NORMAL_CLOSURE, "").get();
      // send on the closed socket fails its future with WebSocketClosedException, and get() wraps
      // that in ExecutionException; the finally block still runs before the rule checks the
      // exception.
      expectedException.expect(ExecutionException.class);
      expectedException.expectCause(is(instanceOf(WebSocketClosedException.class)));
      client.send(new ByteArrayInputStream("I'm closed!".getBytes()), TEXT).get();

    } finally {
      if (serverSocketReference.get() != null) {
        serverSocketReference.get().close(NORMAL_CLOSURE, "").get();
      }
    }
  }

  private void fullDuplex(String path, TypedValue<byte[]> outboundMessage, TypedValue<byte[]> responseMessage) throws Exception {
    final Latch messageLatch = new Latch();
    final Reference<Boolean> serverSocketConnected = new Reference<>(false);
    final Reference<Boolean> serverSocketClosed = new Reference<>(false);
    final Reference<WebSocket> serverSocketReference = new Reference<>();
    WebSocketConnectionHandler connectionHandler = new WebSocketConnectionHandler() {

      public String getSocketId(WebSocketRequest request) {
        // Returns the "id" query parameter, which connect sets to SERVER_CONNECTION_ID, so the
        // identity checks below depend on connect.
        return request.getQueryParams().get("id");
      }

      public void onConnect(WebSocket socket, WebSocketRequest webSocketRequest) {
        serverSocketConnected.set(true);
        serverSocketReference.set(socket);
      }

      public void onClose(WebSocket socket, WebSocketRequest webSocketRequest, WebSocketCloseCode closeCode, String reason) {
        serverSocketClosed.set(true);
      }
    };
    Reference<WebSocketMessage> messageHolder = new Reference<>();
    WebSocketMessageHandler messageHandler = message -> {
      messageHolder.set(message);
      messageLatch.release();
    };

    // Uses the three-argument constructor, so the idle timeout is the 30000 ms default and does
    // not interfere with the exchange.
    WebSocketHandler handler = new TestWebSocketHandler(path, connectionHandler, messageHandler);
    handlerManager = server.addWebSocketHandler(handler);
    handlerManager.start();
    TestWebSocketCallback callback = new TestWebSocketCallback();
    WebSocket client = connect(callback);
    // The media type comes from the data type, so the text and binary tests differ only here and
    // in the reply below.
    client.send(new ByteArrayInputStream(outboundMessage.getValue()), outboundMessage.getDataType().getMediaType()).get();

    // Blocks with no timeout until the server's message handler has received the client's message.
    messageLatch.await();
    WebSocket serverSocket = serverSocketReference.get();
    try {
      assertThat(serverSocketConnected.get(), is(true));
      // connect always targets PATH, so this holds only while callers pass PATH as path, as every
      // test does.
      assertThat(serverSocket.getUri().getPath(), equalTo(path));
      assertThat(serverSocket.getId(), equalTo(SERVER_CONNECTION_ID));
      // The server-side socket must be INBOUND, because the client opened the connection.
      assertThat(serverSocket.getType(), is(INBOUND));

      WebSocketMessage message = messageHolder.get();
      assertThat(message.getSocket().getId(), equalTo(SERVER_CONNECTION_ID));
      assertThat(IOUtils.toString(message.getContent().getValue(), UTF_8),
                 equalTo(new String(outboundMessage.getValue())));

      // Both flags are set by TestWebSocketCallback, so the client saw the handshake and no close
      // before the server replies.
      assertThat(callback.isConnected(), is(true));
      assertThat(callback.isClosed(), is(false));
      serverSocket.send(new ByteArrayInputStream(responseMessage.getValue()), responseMessage.getDataType().getMediaType())
          .get();

      // Polls every 100 ms for up to 5000 ms until a reply arrives; hasSize(1) then checks that
      // exactly one arrived.
      check(PROBE_TIMEOUT, PROBE_MILLIS, () -> !callback.getMessages().isEmpty());

      assertThat(callback.getMessages(), hasSize(1));
      Pair<WebSocket, TypedValue<InputStream>> response = callback.getMessages().get(0);
      // The reply is delivered on the client socket, which carries CLIENT_SOCKET_ID.
      assertThat(response.getFirst().getId(), equalTo(CLIENT_SOCKET_ID));
      assertThat(IOUtils.toString(response.getSecond().getValue(), UTF_8), equalTo(new String(responseMessage.getValue())));

      assertThat(serverSocketClosed.get(), is(false));
    } finally {
      // Closed in finally, so a failed assertion does not leave the server connection open for the
      // next test.
      serverSocket.close(NORMAL_CLOSURE, "").get();
    }

    // Waits for the connection handler's onClose, showing that the server close was reported.
    check(PROBE_TIMEOUT, PROBE_MILLIS, () -> serverSocketClosed.get());
  }

  /**
   * Opens a client socket to the handler, blocking on each attempt until it completes or fails.
   */
  private WebSocket connect(WebSocketCallback callback) throws Exception {
    Reference<WebSocket> socket = new Reference<>();
    probe(PROBE_TIMEOUT, 1000, () -> {
      String uri = format("ws://localhost:%d%s", port.getNumber(), PATH);
      // The "id" query parameter becomes the server socket id via getSocketId in fullDuplex; the
      // other tests ignore it and use "idle".
      socket.set(client.openWebSocket(HttpRequest.builder().uri(uri)
          .method("GET").addQueryParam("id", SERVER_CONNECTION_ID).build(),
                                      HttpRequestOptions.builder().responseTimeout(3000).followsRedirect(true)
                                          .authentication(null).build(),
                                      CLIENT_SOCKET_ID,
                                      callback)
          .get());
      return socket.get() != null;
    });
    return socket.get();
  }

  /**
   * Records the client-side connect, close and message events that the tests poll.
   */
  private class TestWebSocketCallback implements WebSocketCallback {

    private boolean connected;
    private boolean closed = false;
    /**
     * A CopyOnWriteArrayList so the test thread can read the list while the client adds messages.
     */
    private List<Pair<WebSocket, TypedValue<InputStream>>> messages = new CopyOnWriteArrayList<>();

    @Override
    public void onConnect(WebSocket webSocket) {
      this.connected = true;
    }

    @Override
    public void onClose(WebSocket webSocket, WebSocketCloseCode code, String reason) {
      this.closed = true;
    }

    @Override
    public void onMessage(WebSocket webSocket, TypedValue<InputStream> content) {
      // The content stream is stored unread; fullDuplex reads it with IOUtils after the poll
      // succeeds.
      this.messages.add(new Pair<>(webSocket, content));
    }

    public boolean isConnected() {
      return connected;
    }

    public boolean isClosed() {
      return closed;
    }

    public List<Pair<WebSocket, TypedValue<InputStream>>> getMessages() {
      return messages;
    }

  }

  /**
   * Routes connections on its path to the given connection and message handlers and reports the
   * idle timeout to the server.
   */
  private class TestWebSocketHandler implements WebSocketHandler {

    private final String path;
    private final WebSocketConnectionHandler connectionHandler;
    private final WebSocketMessageHandler messageHandler;
    private final long idleTimeoutMillis;

    public TestWebSocketHandler(String path, WebSocketConnectionHandler connectionHandler,
                                WebSocketMessageHandler messageHandler) {
      // Uses a 30000 ms idle timeout when the caller gives none.
      this(path, connectionHandler, messageHandler, 30_000);
    }

    public TestWebSocketHandler(String path, WebSocketConnectionHandler connectionHandler,
                                WebSocketMessageHandler messageHandler, long idleTimeoutMillis) {
      this.path = path;
      this.connectionHandler = connectionHandler;
      this.messageHandler = messageHandler;
      this.idleTimeoutMillis = idleTimeoutMillis;
    }

    @Override
    public String getPath() {
      return path;
    }

    public WebSocketConnectionHandler getConnectionHandler() {
      return connectionHandler;
    }

    public WebSocketMessageHandler getMessageHandler() {
      return messageHandler;
    }

    /**
     * Reports 500 ms or 5000 ms in the timeout tests and 30000 ms for fullDuplex.
     */
    public long getIdleSocketTimeoutMills() {
      return idleTimeoutMillis;
    }
  }
}
