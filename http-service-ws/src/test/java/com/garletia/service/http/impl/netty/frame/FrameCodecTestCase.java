/*
 * Checks that FrameCodec turns WebSocket frames into byte arrays and back without losing what
 * matters. A frame is encoded, then decoded, and the result must have the same frame class and
 * final flag, checked with WebSocketFrameMatcher, and the same payload bytes. A second test
 * encodes a non-final text frame and a final continuation frame one by one, decodes each, and
 * checks that the joined contents give back the whole message.
 */
package com.garletia.service.http.impl.netty.frame;

import io.netty.buffer.ByteBufUtil;
import io.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;
import org.mule.tck.junit4.AbstractMuleTestCase;

public class FrameCodecTestCase extends AbstractMuleTestCase {

  @Test
  public void testEncodeDecode() {
    FrameCodec frameCodec = new FrameCodec();
    TextWebSocketFrame original = new TextWebSocketFrame(true, 0, "Hello World");

    byte[] encoded = frameCodec.encode(original);
    WebSocketFrame decoded = frameCodec.decode(encoded);

    MatcherAssert.assertThat(decoded, WebSocketFrameMatcher.aFrameSimilarTo(original));
    // WebSocketFrameMatcher checks only the class and the final flag, so the payload is compared
    // here as UTF-8 bytes.
    MatcherAssert.assertThat(ByteBufUtil.getBytes(decoded.content()), Matchers.is("Hello World".getBytes(StandardCharsets.UTF_8)));
  }

  @Test
  public void testWithFragmentation() {
    FrameCodec frameCodec = new FrameCodec();
    TextWebSocketFrame first = new TextWebSocketFrame(false, 0, "Hello ");
    ContinuationWebSocketFrame second = new ContinuationWebSocketFrame(true, 0, "world!");

    byte[] firstEncoded = frameCodec.encode(first);
    byte[] secondEncoded = frameCodec.encode(second);

    // Both frames are encoded before either is decoded, and they are decoded in the order they
    // were encoded.
    WebSocketFrame firstDecoded = frameCodec.decode(firstEncoded);
    WebSocketFrame secondDecoded = frameCodec.decode(secondEncoded);


    MatcherAssert.assertThat(firstDecoded, WebSocketFrameMatcher.aFrameSimilarTo(first));
    MatcherAssert.assertThat(secondDecoded, WebSocketFrameMatcher.aFrameSimilarTo(second));
    // The fragments "Hello " and "world!" must join into the 12 bytes of "Hello world!", in
    // argument order.
    byte[] concat = concatContents(firstDecoded, secondDecoded);
    MatcherAssert.assertThat(concat, Matchers.is("Hello world!".getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Copies each frame's readable bytes in argument order; ByteBufUtil.getBytes leaves the reader
   * index alone, and no frames give an empty array.
   */
  private byte[] concatContents(WebSocketFrame... frames) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    for (WebSocketFrame frame : frames) {
      baos.writeBytes(ByteBufUtil.getBytes(frame.content()));
    }
    return baos.toByteArray();
  }
}
