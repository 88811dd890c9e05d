/*
 * Sends one message as two hand-built frames, a non-final one and then a final one, and checks
 * that the receiver reassembles them into a single message. This is done in both directions: from
 * a server-side socket to an external client, and from a client socket to the external echo
 * server. The inbound test also checks group membership on the server socket.
 */
package com.garletia.service.http.impl.functional.ws;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.is;

import com.garletia.service.http.impl.util.WebSocketExternalClient;
import com.garletia.service.http.impl.util.WebSocketExternalServer;

import java.net.URI;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.tck.junit4.rule.DynamicPort;

/**
 * Frame-level sending and groups, on both kinds of socket.
 */
public class WebSocketFramesTestCase extends AbstractWebSocketTestCase {

  private static final String PATH = "/frames";

  /**
   * Declared before the rules that read it, since fields initialize in textual order.
   */
  private final DynamicPort echoPort = new DynamicPort();
  @Rule
  public WebSocketExternalServer echoServer = new WebSocketExternalServer(echoPort.getNumber(), PATH);
  @Rule
  public WebSocketExternalClient externalClient = new WebSocketExternalClient();

  @Test
  public void inboundFramesArriveAsOneMessage() throws Exception {
    handlerManager = startHandler(server, PATH);
    externalClient.connect(URI.create("ws://localhost:" + port.getNumber() + PATH + "?id=inbound"));
    // Found by the id passed in the connect URI.
    WebSocket socket = serverSocket("inbound");
    // A false last argument marks the frame as not final, so the receiver must hold "Hello " until
    // the final frame arrives.
    socket.sendFrame(socket.toTextFrame("Hello ", false)).get(10, SECONDS);
    socket.sendFrame(socket.toTextFrame("world", true)).get(10, SECONDS);
    assertThat(externalClient.takeStringMessage(), is("Hello world"));

    socket.addGroup("news");
    socket.addGroup("sports");
    socket.removeGroup("news");
    // contains demands exactly these elements, so after removing "news" only "sports" may remain.
    assertThat(socket.getGroups(), contains("sports"));
  }

  @Test
  public void outboundFramesArriveAsOneMessage() throws Exception {
    WebSocket socket =
        open(client, HttpRequest.builder().uri("ws://localhost:" + echoPort.getNumber() + PATH).build(), 5000).get(10, SECONDS);
    socket.sendFrame(socket.toBinaryFrame(new byte[] {1, 2}, false)).get(10, SECONDS);
    socket.sendFrame(socket.toBinaryFrame(new byte[] {3}, true)).get(10, SECONDS);
    // {1, 2} followed by {3} must arrive as the single message {1, 2, 3}.
    assertThat(IOUtils.toByteArray(clientMessages.poll(10, SECONDS).getValue()), is(new byte[] {1, 2, 3}));
  }
}
