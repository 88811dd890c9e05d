package com.garletia.service.http.impl.netty.frame;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.io.IOException;
import java.io.InputStream;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;

import reactor.core.publisher.Flux;

/**
 * The frames of one message read from a stream in chunks of 16384 bytes: the first frame is text
 * or binary, the others continuations, and the last one is final. It serves one subscription.
 */
public class FramedPublisher implements Publisher<WebSocketFrame> {

  private static final int CHUNK_SIZE = 16384;

  private final InputStream content;
  private final boolean isText;
  private byte[] nextChunk;
  private boolean first = true;
  private boolean finished;

  public FramedPublisher(InputStream content, boolean isText) {
    this.content = content;
    this.isText = isText;
  }

  @Override
  public void subscribe(Subscriber<? super WebSocketFrame> subscriber) {
    Flux.<WebSocketFrame>generate(sink -> {
      if (finished) {
        sink.complete();
        return;
      }
      try {
        // One chunk is read ahead, so that the frame before it knows whether it is the last.
        ByteBuf data = Unpooled.wrappedBuffer(first ? content.readNBytes(CHUNK_SIZE) : nextChunk);
        nextChunk = content.readNBytes(CHUNK_SIZE);
        finished = nextChunk.length == 0;
        if (!first) {
          sink.next(new ContinuationWebSocketFrame(finished, 0, data));
        } else {
          sink.next(isText ? new TextWebSocketFrame(finished, 0, data) : new BinaryWebSocketFrame(finished, 0, data));
        }
        first = false;
      } catch (IOException e) {
        sink.error(e);
      }
    }).subscribe(subscriber);
  }
}
