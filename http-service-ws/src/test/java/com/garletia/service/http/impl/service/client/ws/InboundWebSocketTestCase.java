/*
 * Checks the inbound WebSocket with every collaborator mocked. It expects reconnection to be
 * refused through a failed future rather than a thrown exception, group names to behave as a set,
 * equality to depend on the id alone, and toString to give a fixed three-line form. setUp builds a
 * fresh instance before each test, so group changes in one test never reach another.
 */
package com.garletia.service.http.impl.service.client.ws;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.junit.internal.matchers.ThrowableCauseMatcher.hasCause;
import static org.mockito.Mockito.mock;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.glassfish.grizzly.http.HttpRequestPacket;
import org.glassfish.grizzly.websockets.ProtocolHandler;
import org.glassfish.grizzly.websockets.WebSocketListener;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mule.runtime.http.api.server.ws.WebSocketHandler;
import org.mule.runtime.http.api.server.ws.WebSocketRequest;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.tck.junit4.AbstractMuleTestCase;

public class InboundWebSocketTestCase extends AbstractMuleTestCase {

  /**
   * Rebuilt before every test with id "ws-id" and an empty listener array.
   */
  private InboundWebSocket inboundWebSocket;

  @Before
  public void setUp() {
    WebSocketHandler resource = mock(WebSocketHandler.class);
    WebSocketRequest request = mock(WebSocketRequest.class);
    ProtocolHandler protocolHandler = mock(ProtocolHandler.class);
    HttpRequestPacket requestPacket = mock(HttpRequestPacket.class);
    // None of the mocks is stubbed, and the string test expects "URI: null" for this instance.
    this.inboundWebSocket = new InboundWebSocket("ws-id", resource, request, protocolHandler, requestPacket, new WebSocketListener[0]);
  }

  @Test
  public void doesNotSupportReconnection() {
    assertThat(inboundWebSocket.supportsReconnection(), is(false));

    // Null arguments are enough because the call is expected to fail without using them. The
    // failure is carried by the future, so get() wraps it in an ExecutionException and the test
    // checks its cause.
    CompletableFuture<WebSocket> reconnect = inboundWebSocket.reconnect(null, null);
    ExecutionException exception = Assert.assertThrows(ExecutionException.class, reconnect::get);

    assertThat(exception, hasCause(instanceOf(UnsupportedOperationException.class)));

  }

  @Test
  public void groupsCRUD() {
    assertThat(inboundWebSocket.getGroups(), is(empty()));
    inboundWebSocket.addGroup("group1");
    inboundWebSocket.addGroup("group2");
    inboundWebSocket.addGroup("group3");
    // Adding group3 a second time must not create a second entry. After group2 is removed, exactly
    // group1 and group3 remain, and they are compared in any order because no ordering is
    // expected.
    inboundWebSocket.addGroup("group3");
    inboundWebSocket.removeGroup("group2");
    assertThat(inboundWebSocket.getGroups(), containsInAnyOrder("group1", "group3"));
  }

  @Test
  public void equalsById() {
    WebSocketHandler resource = mock(WebSocketHandler.class);
    WebSocketRequest request = mock(WebSocketRequest.class);
    ProtocolHandler protocolHandler = mock(ProtocolHandler.class);
    HttpRequestPacket requestPacket = mock(HttpRequestPacket.class);
    // Fresh mocks but the same id must still compare equal, so handler, request and protocol
    // handler play no part in equality.
    InboundWebSocket anotherWithSameId =
        new InboundWebSocket("ws-id", resource, request, protocolHandler, requestPacket, new WebSocketListener[0]);
    assertThat(anotherWithSameId, is(equalTo(inboundWebSocket)));

    InboundWebSocket anotherWithDifferentId =
        new InboundWebSocket("ws-id-2", resource, request, protocolHandler, requestPacket, new WebSocketListener[0]);
    assertThat(anotherWithDifferentId, is(not(equalTo(inboundWebSocket))));

    // Comparing against null must give false rather than throw.
    assertThat(inboundWebSocket, is(not(equalTo(null))));
  }

  @Test
  public void string() {
    // Id, type and URI sit on separate lines joined by \n, with no trailing newline.
    assertThat(inboundWebSocket.toString(), is(equalTo("WebSocket Id: ws-id\nType: INBOUND\nURI: null")));
  }
}
