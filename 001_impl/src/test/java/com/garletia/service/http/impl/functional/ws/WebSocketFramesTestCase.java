package com.garletia.service.http.impl.functional.ws;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.is;

import com.garletia.service.http.impl.util.WebSocketExternalClient;
import com.garletia.service.http.impl.util.WebSocketExternalServer;

import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.client.ws.WebSocketCallback;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.runtime.http.api.ws.WebSocketCloseCode;
import org.mule.tck.junit4.rule.DynamicPort;

/**
 * Frame-level sending and groups, on both kinds of socket.
 */
public class WebSocketFramesTestCase extends AbstractWebSocketTestCase {

  private static final String PATH = "/frames";

  private final DynamicPort echoPort = new DynamicPort();
  @Rule
  public WebSocketExternalServer echoServer = new WebSocketExternalServer(echoPort.getNumber(), PATH);
  @Rule
  public WebSocketExternalClient externalClient = new WebSocketExternalClient();

  @Test
  public void inboundFramesArriveAsOneMessage() throws Exception {
    handlerManager = startHandler(server, PATH);
    externalClient.connect(URI.create("ws://localhost:" + port.getNumber() + PATH + "?id=inbound"));
    WebSocket socket = serverSocket("inbound");
    socket.sendFrame(socket.toTextFrame("Hello ", false)).get(10, SECONDS);
    socket.sendFrame(socket.toTextFrame("world", true)).get(10, SECONDS);
    assertThat(externalClient.takeStringMessage(), is("Hello world"));

    socket.addGroup("news");
    socket.addGroup("sports");
    socket.removeGroup("news");
    assertThat(socket.getGroups(), contains("sports"));
  }

  @Test
  public void outboundFramesArriveAsOneMessage() throws Exception {
    BlockingQueue<TypedValue<InputStream>> echoes = new LinkedBlockingQueue<>();
    WebSocket socket = client.openWebSocket(HttpRequest.builder().uri("ws://localhost:" + echoPort.getNumber() + PATH).build(),
                                            HttpRequestOptions.builder().responseTimeout(5000).build(), "outbound",
                                            new WebSocketCallback() {

                                              @Override
                                              public void onConnect(WebSocket webSocket) {}

                                              @Override
                                              public void onClose(WebSocket webSocket, WebSocketCloseCode code, String reason) {}

                                              @Override
                                              public void onMessage(WebSocket webSocket, TypedValue<InputStream> content) {
                                                echoes.add(content);
                                              }
                                            })
        .get(10, SECONDS);
    socket.sendFrame(socket.toBinaryFrame(new byte[] {1, 2}, false)).get(10, SECONDS);
    socket.sendFrame(socket.toBinaryFrame(new byte[] {3}, true)).get(10, SECONDS);
    assertThat(IOUtils.toByteArray(echoes.poll(10, SECONDS).getValue()), is(new byte[] {1, 2, 3}));
  }
}
