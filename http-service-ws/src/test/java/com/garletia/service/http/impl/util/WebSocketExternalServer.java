/*
 * JUnit rule that runs a Jetty server on a fixed port whose WebSocket handler echoes messages
 * through TestWebsocketEchoServer, but only on the listed paths. Each accepted upgrade request is
 * queued so a test can inspect it with takeUpgradeRequest, which blocks until one arrives.
 */
package com.garletia.service.http.impl.util;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.junit.rules.ExternalResource;

public class WebSocketExternalServer extends ExternalResource {

  private final int portNumber;
  private final List<String> pathsToHandle;
  protected Server jettyServer;
  private final LinkedBlockingDeque<HttpServletRequest> upgradeRequestsQueue = new LinkedBlockingDeque<>();

  public WebSocketExternalServer(int portNumber, String... pathsToHandle) {
    this.portNumber = portNumber;
    this.pathsToHandle = Arrays.stream(pathsToHandle).collect(Collectors.toList());
  }

  public void addPath(String path) {
    // The creator reads this list on each upgrade, so a path added after before still counts for
    // later upgrades.
    pathsToHandle.add(path);
  }

  @Override
  protected void before() throws Throwable {
    jettyServer = new Server(portNumber);
    WebSocketHandler wsHandler = new TestWebSocketHandler();
    jettyServer.setHandler(wsHandler);
    jettyServer.start();
  }

  @Override
  protected void after() {
    try {
      if (jettyServer != null) {
        jettyServer.stop();
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public HttpServletRequest takeUpgradeRequest() throws InterruptedException {
    return upgradeRequestsQueue.take();
  }

  private class TestWebSocketHandler extends WebSocketHandler {

    @Override
    public void configure(WebSocketServletFactory factory) {
      factory.register(TestWebsocketEchoServer.class);
      // The default creator set up by register is kept, so accepted paths still get a
      // TestWebsocketEchoServer.
      WebSocketCreator actualCreator = factory.getCreator();
      // Only upgrade requests for registered paths, recording each accepted request
      factory.setCreator((servletUpgradeRequest, servletUpgradeResponse) -> {
        String path = servletUpgradeRequest.getHttpServletRequest().getRequestURI();
        // Exact match on the request URI, so another path or an added trailing slash is not
        // upgraded, while a path followed by a query string still matches because getRequestURI
        // leaves the query out.
        if (pathsToHandle.contains(path)) {
          try {
            upgradeRequestsQueue.put(servletUpgradeRequest.getHttpServletRequest());
          } catch (InterruptedException e) {
            throw new RuntimeException(e);
          }
          return actualCreator.createWebSocket(servletUpgradeRequest, servletUpgradeResponse);
        } else {
          // Returning null creates no socket, so the upgrade is declined for this path.
          return null;
        }
      });
    }
  }
}
