package com.garletia.service.http.impl.functional.ws;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.mule.runtime.api.metadata.MediaType.TEXT;
import static org.mule.runtime.http.api.ws.WebSocketProtocol.WSS;

import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.server.HttpServer;
import org.mule.runtime.http.api.server.HttpServerConfiguration;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.tck.junit4.rule.DynamicPort;

public class SecureWebSocketTestCase extends AbstractWebSocketTestCase {

  private static final String PATH = "/secure";

  @Test
  public void tlsSocketsUseWss() throws Exception {
    // Generated at runtime, so the test needs no key files; its name matches the host in the wss
    // URI.
    SelfSignedCertificate certificate = new SelfSignedCertificate("localhost");
    int securePort = new DynamicPort().getNumber();
    HttpServer secureServer = service.getServerFactory()
        .create(HttpServerConfiguration.builder().setHost("localhost").setPort(securePort)
            .setSslContext(SslContextBuilder.forServer(certificate.certificate(), certificate.privateKey()).build()).build())
        .start();
    // This server is created here rather than by the shared fixture, so the test stops it itself,
    // even when an assertion fails.
    try {
      startHandler(secureServer, PATH);
      HttpClient secureClient = service.getClientFactory().create(HttpClientConfiguration.builder()
          .setSslContext(SslContextBuilder.forClient().trustManager(certificate.cert()).build()).build());
      WebSocket socket = open(secureClient, HttpRequest.builder().uri("wss://localhost:" + securePort + PATH)
          .addQueryParam("id", "secure").build(), 5000).get(10, SECONDS);
      socket.send(new ByteArrayInputStream("Secret".getBytes(UTF_8)), TEXT).get(10, SECONDS);

      assertThat(serverMessages.poll(10, SECONDS), is("Secret"));
      // upgradeRequests is looked up by the id query parameter "secure" sent with the upgrade.
      assertThat(upgradeRequests.get("secure").getScheme(), is(WSS));
      assertThat(socket.getProtocol(), is(WSS));
    } finally {
      secureServer.stop();
    }
  }
}
