// Stand-in for the base HTTP service's registry of HTTP listeners; no HTTP listener is part of this code, so it holds none.
package org.mule.service.http.netty.impl.server.util;

public class HttpListenerRegistry {
}
