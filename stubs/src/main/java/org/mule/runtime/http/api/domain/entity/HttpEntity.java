// Stand-in for the host API's HTTP message body.
package org.mule.runtime.http.api.domain.entity;

public interface HttpEntity {
}
