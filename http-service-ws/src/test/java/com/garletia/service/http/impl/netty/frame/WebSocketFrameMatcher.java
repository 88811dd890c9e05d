/*
 * A Hamcrest matcher that judges a WebSocket frame on two things only: it must be an instance of
 * the expected class, and its final-fragment flag must equal the expected one. The payload is
 * never compared. The static factories set up these two expectations, either copied from an
 * existing frame or fixed. describeTo and describeMismatchSafely build the text of a failed
 * assertion.
 */
package com.garletia.service.http.impl.netty.frame;

import io.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;

public class WebSocketFrameMatcher extends TypeSafeMatcher<WebSocketFrame> {

  private final Class<? extends WebSocketFrame> expectedType;
  private final boolean expectedIsFinal;


  /**
   * Takes the runtime class of other, so a frame of that class or a subclass with the same final
   * flag matches.
   */
  public static Matcher<WebSocketFrame> aFrameSimilarTo(final WebSocketFrame other) {
    return new WebSocketFrameMatcher(other.getClass(), other.isFinalFragment());
  }

  public static Matcher<WebSocketFrame> aFinalTextFrame() {
    return new WebSocketFrameMatcher(TextWebSocketFrame.class, true);
  }

  public static Matcher<WebSocketFrame> aNonFinalTextFrame() {
    return new WebSocketFrameMatcher(TextWebSocketFrame.class, false);
  }

  public static Matcher<WebSocketFrame> aFinalContinuationFrame() {
    return new WebSocketFrameMatcher(ContinuationWebSocketFrame.class, true);
  }

  /**
   * Package-private, so code outside this package goes through the static factories.
   */
  WebSocketFrameMatcher(final Class<? extends WebSocketFrame> expectedType, final boolean expectedIsFinal) {
    this.expectedType = expectedType;
    this.expectedIsFinal = expectedIsFinal;
  }

  @Override
  public void describeTo(final Description description) {
    // For example, a final text expectation prints "a final frame of type TextWebSocketFrame".
    description.appendText("a ").appendText(expectedIsFinal ? "final" : "non-final").appendText(" frame of type ")
        .appendText(expectedType.getSimpleName());
  }

  @Override
  protected boolean matchesSafely(WebSocketFrame frame) {
    // TypeSafeMatcher already returns false for null or for a non-WebSocketFrame before this
    // method runs, so frame is never null here.
    return expectedType.isInstance(frame) && frame.isFinalFragment() == expectedIsFinal;
  }

  @Override
  protected void describeMismatchSafely(WebSocketFrame item, Description mismatchDescription) {
    // A wrong type is reported and the method returns, so a frame that is wrong on both counts
    // reports only its type.
    if (!expectedType.isInstance(item)) {
      mismatchDescription.appendText("got a frame of type ").appendText(item.getClass().getSimpleName());
      return;
    }
    // For example, expecting a final text frame but getting a non-final one adds "got a non-final
    // frame".
    if (item.isFinalFragment() != expectedIsFinal) {
      mismatchDescription.appendText("got a ").appendText(item.isFinalFragment() ? "final" : "non-final").appendText(" frame");
    }
  }
}
