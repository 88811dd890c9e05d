/*
 * Checks OutboundWebSocket over a real client adapter built from a mocked config and protocol
 * handler, which the tests expect never to connect. Sending is expected to fail through the
 * returned future in two ways. After close the cause is WebSocketClosedException, and while still
 * open over the unusable delegate it is WebSocketConnectionException. The remaining tests cover
 * the accessors, toString, the group set, and equality and hashing based on the id alone.
 */
package com.garletia.service.http.impl.service.client.ws;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.junit.internal.matchers.ThrowableMessageMatcher.hasMessage;
import static org.mockito.Mockito.mock;
import static org.mule.functional.junit4.matchers.ThrowableCauseMatcher.hasCause;
import static org.mule.runtime.http.api.ws.WebSocketProtocol.WS;
import static org.mule.runtime.http.api.ws.WebSocketProtocol.WSS;

import com.garletia.service.http.impl.service.client.ws.reconnect.OutboundWebSocketReconnectionHandler;
import com.ning.http.client.AsyncHttpProviderConfig;
import com.ning.http.client.providers.grizzly.websocket.GrizzlyWebSocketAdapter;

import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.glassfish.grizzly.websockets.ProtocolHandler;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.http.api.ws.WebSocket.WebSocketType;
import org.mule.runtime.http.api.ws.WebSocketCloseCode;
import org.mule.runtime.http.api.ws.WebSocketProtocol;
import org.mule.runtime.http.api.ws.exception.WebSocketClosedException;
import org.mule.runtime.http.api.ws.exception.WebSocketConnectionException;
import org.mule.tck.junit4.AbstractMuleTestCase;

public class OutboundWebSocketTestCase extends AbstractMuleTestCase {

  /**
   * Real adapter on mocked parts; the tests expect isConnected to be false and sends over it to
   * fail.
   */
  private GrizzlyWebSocketAdapter unusableDelegate;
  private OutboundWebSocket outboundWebSocket;
  /**
   * Never stubbed, so any call made on it returns Mockito defaults.
   */
  private OutboundWebSocketReconnectionHandler reconnectionHandler;

  @Before
  public void setUp() throws Exception {
    AsyncHttpProviderConfig config = mock(AsyncHttpProviderConfig.class);
    ProtocolHandler protocolHandler = mock(ProtocolHandler.class);
    this.unusableDelegate = GrizzlyWebSocketAdapter.newInstance(config, protocolHandler);
    this.reconnectionHandler = mock(OutboundWebSocketReconnectionHandler.class);
    this.outboundWebSocket =
        new OutboundWebSocket("ws-id", URI.create("ws://localhost:8080"), WS, unusableDelegate, reconnectionHandler);
  }

  @Test
  public void dummyTest() {
    assertThat(outboundWebSocket.getProtocol(), is(WebSocketProtocol.WS));
    assertThat(outboundWebSocket.getUri(), is(URI.create("ws://localhost:8080")));
    assertThat(outboundWebSocket.getType(), is(WebSocketType.OUTBOUND));
    // Not connected over this delegate, even though the socket has not been closed either.
    assertThat(outboundWebSocket.isConnected(), is(false));
    assertThat(outboundWebSocket.toString(), is("WebSocket Id: ws-id\nType: OUTBOUND\nURI: ws://localhost:8080"));
  }

  @Test
  public void failToSendOnClosedWebSocket() throws Exception {
    InputStream inputStream = mock(InputStream.class);
    assertThat(outboundWebSocket.isClosed(), is(false));
    // Closing must set isClosed at once, even though the delegate never connected.
    outboundWebSocket.close(WebSocketCloseCode.NORMAL_CLOSURE, "");
    assertThat(outboundWebSocket.isClosed(), is(true));

    // send returns a failed future instead of throwing. The cause's message names the socket id,
    // giving "WebSocket ws-id has already been closed.".
    CompletableFuture<Void> future1 = outboundWebSocket.send(inputStream, MediaType.TEXT);
    ExecutionException exception = Assert.assertThrows(ExecutionException.class, future1::get);
    assertThat(exception,
               hasCause(allOf(instanceOf(WebSocketClosedException.class),
                                 hasMessage(is("WebSocket ws-id has already been closed.")))));

    // sendFrame goes through the same closed check, even for an empty frame.
    CompletableFuture<Void> future2 = outboundWebSocket.sendFrame("".getBytes());
    ExecutionException exception2 = Assert.assertThrows(ExecutionException.class, future2::get);
    assertThat(exception2,
               hasCause(allOf(instanceOf(WebSocketClosedException.class),
                                 hasMessage(is("WebSocket ws-id has already been closed.")))));
  }

  @Test
  public void failToSendOnClosedDelegate() throws Exception {
    InputStream inputStream = mock(InputStream.class);
    // The socket has not been closed here, so the failure comes from the unusable delegate
    // instead. The cause type and message differ from the closed case.
    CompletableFuture<Void> future1 = outboundWebSocket.send(inputStream, MediaType.TEXT);
    ExecutionException exception = Assert.assertThrows(ExecutionException.class, future1::get);
    assertThat(exception,
               hasCause(allOf(instanceOf(WebSocketConnectionException.class),
                                 hasMessage(is("WebSocket ws-id connection is not usable.")))));

    CompletableFuture<Void> future2 = outboundWebSocket.sendFrame("".getBytes());
    ExecutionException exception2 = Assert.assertThrows(ExecutionException.class, future2::get);
    assertThat(exception2,
               hasCause(allOf(instanceOf(WebSocketConnectionException.class),
                                 hasMessage(is("WebSocket ws-id connection is not usable.")))));

  }

  @Test
  public void groupsCRUD() {
    assertThat(outboundWebSocket.getGroups(), is(empty()));
    outboundWebSocket.addGroup("group1");
    outboundWebSocket.addGroup("group2");
    outboundWebSocket.addGroup("group3");
    // The duplicate add must collapse into one entry, so after group2 is removed exactly two
    // groups remain.
    outboundWebSocket.addGroup("group3");
    outboundWebSocket.removeGroup("group2");
    assertThat(outboundWebSocket.getGroups(), containsInAnyOrder("group1", "group3"));
  }

  @Test
  public void equalsById() {
    OutboundWebSocket anotherWithSameId =
        new OutboundWebSocket("ws-id", URI.create("ws://localhost:8081"), WSS, unusableDelegate, reconnectionHandler);
    assertThat(anotherWithSameId, is(equalTo(outboundWebSocket)));

    OutboundWebSocket anotherWithDifferentId =
        new OutboundWebSocket("ws-id-2", URI.create("ws://localhost:8080"), WS, unusableDelegate, reconnectionHandler);
    assertThat(anotherWithDifferentId, is(not(equalTo(outboundWebSocket))));

    assertThat(outboundWebSocket, is(not(equalTo(null))));
  }

  @Test
  public void hashCodeTest() {
    // The hash must equal the id string's hash, which keeps it consistent with id-based equals:
    // equal sockets share one hash.
    assertThat(outboundWebSocket.hashCode(), is(equalTo("ws-id".hashCode())));
  }

}
