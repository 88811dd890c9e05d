/*
 * Turns an InputStream into WebSocket frames with FramedPublisher, collects them with Reactor's
 * Flux, and checks frame types and final flags for three stream sizes. The boolean argument picks
 * text frames when true and binary frames when false, as the expected first frames show.
 */
package com.garletia.service.http.impl.netty.frame;

import static com.garletia.service.http.impl.netty.frame.WebSocketFrameMatcher.aFinalContinuationFrame;
import static com.garletia.service.http.impl.netty.frame.WebSocketFrameMatcher.aFinalTextFrame;
import static com.garletia.service.http.impl.netty.frame.WebSocketFrameMatcher.aFrameSimilarTo;
import static com.garletia.service.http.impl.netty.frame.WebSocketFrameMatcher.aNonFinalTextFrame;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;

import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.mule.tck.junit4.AbstractMuleTestCase;

import reactor.core.publisher.Flux;

public class FramedPublisherTestCase extends AbstractMuleTestCase {

  @Test
  public void framesOneMessageInChunks() {
    // 32769 bytes yield three frames, consistent with 16384-byte chunks (16384 + 16384 + 1): a
    // non-final text frame, a non-final continuation and a final continuation.
    assertThat(Flux.from(new FramedPublisher(new ByteArrayInputStream(new byte[2 * 16384 + 1]), true)).collectList().block(),
               contains(aNonFinalTextFrame(), aFrameSimilarTo(new ContinuationWebSocketFrame(false, 0, "")),
                        aFinalContinuationFrame()));
    // Exactly 16384 bytes yield one binary frame, final by default, and no trailing empty frame.
    assertThat(Flux.from(new FramedPublisher(new ByteArrayInputStream(new byte[16384]), false)).collectList().block(),
               contains(aFrameSimilarTo(new BinaryWebSocketFrame())));
    // An empty stream still yields one final text frame, so an empty message is still sent.
    assertThat(Flux.from(new FramedPublisher(new ByteArrayInputStream(new byte[0]), true)).collectList().block(),
               contains(aFinalTextFrame()));
  }
}
