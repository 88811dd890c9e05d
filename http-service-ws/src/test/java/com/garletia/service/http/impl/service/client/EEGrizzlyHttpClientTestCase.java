/*
 * Verifies that EEGrizzlyHttpClient follows a 307 redirect. setUpHttpResponse maps "/first" to a
 * 307 with Location "/redirect" and every other path to a 200. testRedirect creates a client from
 * the service's factory, starts it, and sends a GET to "/first" either synchronously or
 * asynchronously. It then expects a final 200 and no remaining request builders, and it always
 * stops the client afterwards.
 */
package com.garletia.service.http.impl.service.client;

import static org.junit.Assert.fail;
import static org.mule.runtime.http.api.HttpConstants.HttpStatus.OK;
import static org.mule.runtime.http.api.HttpConstants.HttpStatus.TEMPORARY_REDIRECT;

import com.garletia.service.http.impl.service.EEHttpServiceImplementation;

import io.qameta.allure.Feature;
import io.qameta.allure.Issue;
import io.qameta.allure.Story;

import java.io.IOException;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;
import org.mule.runtime.http.api.HttpConstants.Method;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.domain.message.response.HttpResponseBuilder;
import org.mule.service.http.impl.functional.client.AbstractHttpClientTestCase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Feature("HTTP Service")
@Story("Responses")
@Issue("W-13754230")
public class EEGrizzlyHttpClientTestCase extends AbstractHttpClientTestCase {

  public static final String FIRST_PATH = "/first";
  public static final String REDIRECT_PATH = "/redirect";
  public static final String LOCATION_HEADER = "Location";

  private static final Logger LOGGER = LoggerFactory.getLogger(EEGrizzlyHttpClientTestCase.class);

  // Mandatory constructor param
  public EEGrizzlyHttpClientTestCase(String serviceToLoad) {
    // The parameter is ignored: the parent always receives the Grizzly-based
    // EEHttpServiceImplementation.
    super(EEHttpServiceImplementation.class.getName());
  }

  public HttpResponse setUpHttpResponse(HttpRequest request) {
    HttpResponseBuilder response = HttpResponse.builder();
    // Only the exact path "/first" redirects, and "/redirect" falls through to 200, so the chain
    // ends after one hop.
    if (request.getUri().getPath().equals(FIRST_PATH)) {
      return response
          .statusCode(TEMPORARY_REDIRECT.getStatusCode())
          .addHeader(LOCATION_HEADER, REDIRECT_PATH)
          .build();
    } else {
      return response.statusCode(OK.getStatusCode()).build();
    }
  }

  @Override
  protected String getUri() {
    return "http://127.0.0.1:" + port.getValue();
  }

  public HttpRequest getRequest() {
    return HttpRequest.builder()
        .method(Method.GET)
        .uri(getUri() + FIRST_PATH)
        .build();
  }

  public HttpRequestOptions getOptions() {
    return HttpRequestOptions.builder()
        .responseTimeout(3000)
        .build();
  }

  @Test
  public void handleRedirecStreaming() throws IOException {
    HttpClientConfiguration httpClientConfiguration =
        new HttpClientConfiguration.Builder()
            .setName("streaming-test")
            .build();

    testRedirect(httpClientConfiguration, false);
  }

  @Test
  public void handleRedirectNoStreaming() throws IOException {
    HttpClientConfiguration httpClientConfiguration =
        new HttpClientConfiguration.Builder()
            .setStreaming(true)
            .setName("no-streaming-test")
            .build();
    testRedirect(httpClientConfiguration, false);
  }

  @Test
  public void handleRedirectAsync() throws IOException {
    HttpClientConfiguration httpClientConfiguration =
        new HttpClientConfiguration.Builder()
            .setName("async-test")
            .build();
    testRedirect(httpClientConfiguration, true);
  }

  private void testRedirect(HttpClientConfiguration httpClientConfiguration, boolean async) {
    // The cast sits outside the try block, so a different client type surfaces as
    // ClassCastException rather than as a bare fail().
    final EEGrizzlyHttpClient client = (EEGrizzlyHttpClient) service.getClientFactory().create(httpClientConfiguration);
    client.start();

    try {
      HttpResponse response = null;
      if (async) {
        response = client.sendAsync(getRequest(), getOptions()).get();
      } else {
        response = client.send(getRequest(), getOptions());
      }
      MatcherAssert.assertThat(response.getStatusCode(), Matchers.equalTo(OK.getStatusCode()));
      // The client must hold no request builders once the redirected exchange has completed.
      MatcherAssert.assertThat(client.getRequestBuildersSize(), Matchers.equalTo(0));
    } catch (Exception e) {
      // Only Exception subclasses reach this line, such as a timeout from get. Assertion failures
      // are Errors, so they propagate with their own messages.
      fail();
    } finally {
      client.stop();
    }
  }
}
