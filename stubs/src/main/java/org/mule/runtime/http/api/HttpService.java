// Stand-in for the host API's HTTP service, which a plug-in gives the host.
package org.mule.runtime.http.api;

import org.mule.runtime.http.api.client.HttpClientFactory;
import org.mule.runtime.http.api.server.HttpServerFactory;

public interface HttpService {

  HttpServerFactory getServerFactory();

  HttpClientFactory getClientFactory();
}
