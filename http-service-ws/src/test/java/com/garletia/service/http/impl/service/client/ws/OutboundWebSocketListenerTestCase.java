/*
 * Checks the listener that turns client-side socket events into WebSocketCallback calls about the
 * OutboundWebSocket. The listener is a spy over a real instance, and the callback, the raw client
 * socket, the OutboundWebSocket and its fragment handler are all mocks. onConnect must fire only
 * once both onOpen and setSocket have run, in either order. Whole messages become TypedValues with
 * a binary or text data type, and numeric close codes map to WebSocketCloseCode. Fragments are
 * written into the FragmentHandler that the OutboundWebSocket hands out; the handler completes on
 * the last part and aborts when a write throws.
 */
package com.garletia.service.http.impl.service.client.ws;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.service.http.impl.service.ws.FragmentHandler;
import com.ning.http.client.HttpResponseBodyPart;
import com.ning.http.client.ws.WebSocket;

import io.qameta.allure.Issue;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.http.api.client.ws.WebSocketCallback;
import org.mule.runtime.http.api.ws.WebSocketCloseCode;
import org.mule.tck.junit4.AbstractMuleTestCase;

/**
 * Test for {@link OutboundWebSocketListener}.
 */
public class OutboundWebSocketListenerTestCase extends AbstractMuleTestCase {

  /**
   * Spied, but every call still runs the real listener code.
   */
  private OutboundWebSocketListener listener;

  private WebSocketCallback webSocketCallback;
  /**
   * Raw client-side socket, given to the listener's event methods only as the source of each
   * event.
   */
  private WebSocket grizzlyWebSocket;
  private OutboundWebSocket muleWebSocket;
  private FragmentHandler fragmentHandler;

  @Before
  public void setUp() throws IOException {
    this.webSocketCallback = mock(WebSocketCallback.class);
    this.listener = spy(new OutboundWebSocketListener("ws-id", webSocketCallback));
    this.grizzlyWebSocket = mock(WebSocket.class);
    this.muleWebSocket = mock(OutboundWebSocket.class);
    this.fragmentHandler = mock(FragmentHandler.class);
    // Writes succeed by default, and single tests override this for the false and exception cases.
    // getFragmentHandler returns this same mock whatever callback it receives, so tests can verify
    // writes on it and also capture that callback.
    when(fragmentHandler.write(any())).thenReturn(true);
    when(muleWebSocket.getFragmentHandler(any())).thenReturn(fragmentHandler);
  }

  @Test
  public void whenSetSocketAfterOnOpen_thenOnConnectIsInvoked() {
    listener.onOpen(grizzlyWebSocket);
    // onOpen alone is not enough, because no OutboundWebSocket has been given yet to pass to
    // onConnect.
    verify(webSocketCallback, never()).onConnect(muleWebSocket);
    listener.setSocket(muleWebSocket);
    verify(webSocketCallback).onConnect(muleWebSocket);
  }

  @Test
  public void whenOnOpenAfterSetSocket_thenOnConnectIsInvoked() {
    listener.setSocket(muleWebSocket);
    verify(webSocketCallback, never()).onConnect(muleWebSocket);
    listener.onOpen(grizzlyWebSocket);
    verify(webSocketCallback).onConnect(muleWebSocket);
  }

  @Test
  public void onCloseAdaptsCode() {
    listener.setSocket(muleWebSocket);
    // Code 1001 must map to ENDPOINT_GOING_DOWN, and the reason must pass through unchanged.
    listener.onClose(grizzlyWebSocket, 1001, "My reason");
    verify(webSocketCallback).onClose(muleWebSocket, WebSocketCloseCode.ENDPOINT_GOING_DOWN, "My reason");
  }

  @Test
  public void onCloseDefaultCode() {
    this.listener.setSocket(muleWebSocket);
    // The overload without a code must report NORMAL_CLOSURE with an empty reason.
    listener.onClose(grizzlyWebSocket);
    verify(webSocketCallback).onClose(muleWebSocket, WebSocketCloseCode.NORMAL_CLOSURE, "");
  }

  @Test
  @Issue("W-17846088")
  public void onClosePrivateCode() {
    listener.setSocket(muleWebSocket);
    // 4099 is in the private-use range 4000–4999 of the WebSocket protocol, so it is expected to
    // map to UNKNOWN rather than be rejected.
    listener.onClose(grizzlyWebSocket, 4099, "custom private code");
    verify(webSocketCallback).onClose(muleWebSocket, WebSocketCloseCode.UNKNOWN, "custom private code");
  }

  @Test(expected = IllegalArgumentException.class)
  @Issue("W-17846088")
  public void onCloseInvalidCode() {
    listener.setSocket(muleWebSocket);
    // 111 is below every code the protocol defines, so onClose is expected to throw
    // IllegalArgumentException.
    listener.onClose(grizzlyWebSocket, 111, "invalid code");
  }

  @Test
  public void onBinaryMessage() {
    ArgumentCaptor<TypedValue<InputStream>> typedValueCaptor = ArgumentCaptor.forClass(TypedValue.class);
    listener.setSocket(muleWebSocket);
    // The byte-array overload must give a value whose media type is BINARY.
    listener.onMessage("My message".getBytes());
    verify(webSocketCallback).onMessage(eq(muleWebSocket), typedValueCaptor.capture());
    TypedValue<InputStream> value = typedValueCaptor.getValue();
    assertThat(value.getDataType().getMediaType(), is(MediaType.BINARY));
  }

  @Test
  public void onTextMessage() {
    ArgumentCaptor<TypedValue<InputStream>> typedValueCaptor = ArgumentCaptor.forClass(TypedValue.class);
    listener.setSocket(muleWebSocket);
    // The String overload must give exactly DataType.TEXT_STRING. The whole data type is compared
    // here, not just its media type.
    listener.onMessage("My message");
    verify(webSocketCallback).onMessage(eq(muleWebSocket), typedValueCaptor.capture());
    TypedValue<InputStream> value = typedValueCaptor.getValue();
    assertThat(value.getDataType(), is(DataType.TEXT_STRING));
  }

  @Test
  public void onFragment_writeIsCalled() throws IOException {
    listener.setSocket(muleWebSocket);
    byte[] fragmentBytes = "Fragment".getBytes();
    HttpResponseBodyPart fragment = mock(HttpResponseBodyPart.class);
    when(fragment.getBodyPartBytes()).thenReturn(fragmentBytes);
    // write must receive the very array returned by getBodyPartBytes.
    listener.onFragment(fragment);
    verify(fragmentHandler).write(fragmentBytes);
  }

  @Test
  public void whenWriteReturnsFalse_itIsNotAborted() throws IOException {
    listener.setSocket(muleWebSocket);
    byte[] fragmentBytes = "Fragment".getBytes();
    HttpResponseBodyPart fragment = mock(HttpResponseBodyPart.class);
    when(fragment.getBodyPartBytes()).thenReturn(fragmentBytes);
    // A false result from write is not treated as a failure, so abort must not be called.
    when(fragmentHandler.write(fragmentBytes)).thenReturn(false);
    listener.onFragment(fragment);
    verify(fragmentHandler, never()).abort();
  }

  @Test
  public void whenWriteRaisesException_itIsAborted() throws IOException {
    listener.setSocket(muleWebSocket);
    byte[] fragmentBytes = "Fragment".getBytes();
    HttpResponseBodyPart fragment = mock(HttpResponseBodyPart.class);
    when(fragment.getBodyPartBytes()).thenReturn(fragmentBytes);
    // onFragment must catch the IOException and abort the handler. If the exception escaped, the
    // test would end before the verification.
    when(fragmentHandler.write(fragmentBytes)).thenThrow(new IOException("Expected"));
    listener.onFragment(fragment);
    verify(fragmentHandler).abort();
  }

  @Test
  public void lastFragmentCompletesTheHandler() {
    listener.setSocket(muleWebSocket);
    byte[] fragmentBytes = "Fragment".getBytes();
    HttpResponseBodyPart fragment = mock(HttpResponseBodyPart.class);
    when(fragment.getBodyPartBytes()).thenReturn(fragmentBytes);
    // Only this test makes isLast true; in the other tests the unstubbed mock gives false, so
    // complete is expected only here.
    when(fragment.isLast()).thenReturn(true);
    listener.onFragment(fragment);
    verify(fragmentHandler).complete();
  }

  @Test
  public void onFragmentMessageCallbackCallsOnMessageWithABinaryValue() throws IOException {
    ArgumentCaptor<Consumer<FragmentHandler>> onMessageCallbackCaptor = ArgumentCaptor.forClass(Consumer.class);
    listener.setSocket(muleWebSocket);
    byte[] fragmentBytes = "Fragment".getBytes();
    HttpResponseBodyPart fragment = mock(HttpResponseBodyPart.class);
    when(fragment.getBodyPartBytes()).thenReturn(fragmentBytes);
    listener.onFragment(fragment);
    // The listener passes getFragmentHandler a consumer that delivers the assembled message.
    // Capturing that consumer and calling it with the mock handler acts as the handler finishing,
    // which must produce onMessage with a binary media type.
    verify(muleWebSocket).getFragmentHandler(onMessageCallbackCaptor.capture());
    Consumer<FragmentHandler> onMessageCallback = onMessageCallbackCaptor.getValue();
    onMessageCallback.accept(fragmentHandler);

    ArgumentCaptor<TypedValue<InputStream>> typedValueCaptor = ArgumentCaptor.forClass(TypedValue.class);
    verify(webSocketCallback).onMessage(eq(muleWebSocket), typedValueCaptor.capture());
    TypedValue<InputStream> typedValue = typedValueCaptor.getValue();
    assertThat(typedValue.getDataType().getMediaType(), is(MediaType.BINARY));
  }

  @Test
  public void onErrorDoesNotRethrowException() {
    try {
      // onError must swallow the exception. If it were rethrown, the catch would turn it into a
      // test failure showing its message.
      listener.onError(new RuntimeException("Don't rethrow this"));
    } catch (Exception e) {
      fail("Unexpected exception: " + e.getMessage());
    }
  }

}
