// Stand-in for the host core's retry policy type, which is also the API's.
package org.mule.runtime.core.api.retry.policy;

public interface RetryPolicyTemplate extends org.mule.runtime.api.retry.policy.RetryPolicyTemplate {
}
