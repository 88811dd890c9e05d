// Stand-in for the base HTTP service's handler that answers 503 Service Unavailable.
package org.mule.service.http.netty.impl.server.util;

import static io.netty.handler.codec.http.HttpResponseStatus.SERVICE_UNAVAILABLE;

import org.mule.service.http.netty.impl.server.NettyHttp1RequestReadyCallback;
import org.mule.service.http.netty.impl.server.NettyHttpRequestContext;

public final class ServiceTemporarilyUnavailableListenerRequestHandler {

  private static final ServiceTemporarilyUnavailableListenerRequestHandler INSTANCE =
      new ServiceTemporarilyUnavailableListenerRequestHandler();

  private ServiceTemporarilyUnavailableListenerRequestHandler() {}

  public static ServiceTemporarilyUnavailableListenerRequestHandler getInstance() {
    return INSTANCE;
  }

  public void handleRequest(NettyHttpRequestContext requestContext, NettyHttp1RequestReadyCallback responseCallback) {
    responseCallback.responseReady(SERVICE_UNAVAILABLE);
  }
}
