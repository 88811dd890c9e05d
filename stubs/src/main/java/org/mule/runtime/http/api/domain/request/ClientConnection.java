// Stand-in for the host API's view of the client end of a connection.
package org.mule.runtime.http.api.domain.request;

public interface ClientConnection {
}
