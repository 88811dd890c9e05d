// Stand-in for the host API's view of the server end of a connection.
package org.mule.runtime.http.api.domain.request;

public interface ServerConnection {
}
