package com.garletia.service.http.impl.netty.frame;

import io.netty.buffer.ByteBufUtil;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.util.LazyValue;

/**
 * Turns the frames of one connection into messages. Each message reaches the callback once, on its
 * first frame, as one stream that the later frames of the message feed.
 */
public class WebSocketFramesHandler {

  private final LazyValue<ExecutorService> schedulerToHandleNonFinal;
  private final Consumer<NettyWebSocketFrame> onFirstFrame;
  private FramesInputStream sink;

  public WebSocketFramesHandler(LazyValue<ExecutorService> schedulerToHandleNonFinal,
                                Consumer<NettyWebSocketFrame> onFirstFrame) {
    this.schedulerToHandleNonFinal = schedulerToHandleNonFinal;
    this.onFirstFrame = onFirstFrame;
  }

  /**
   * The frame's bytes are copied before this returns, so the caller may release the frame. A
   * message that a single frame holds reaches the callback on this thread; otherwise the callback
   * runs on the scheduler, so that this thread can go on feeding the stream, or on this thread
   * when the scheduler rejects it.
   */
  public void onFrame(WebSocketFrame frame) throws IOException {
    byte[] data = ByteBufUtil.getBytes(frame.content());
    if (frame instanceof ContinuationWebSocketFrame) {
      if (sink == null) {
        throw new IllegalStateException("Received a continuation frame, but there is no sink where we can write it");
      }
      sink.write(data, frame.isFinalFragment());
      if (frame.isFinalFragment()) {
        sink = null;
      }
      return;
    }
    if (!(frame instanceof TextWebSocketFrame) && !(frame instanceof BinaryWebSocketFrame)) {
      // Control frames carry no message.
      return;
    }
    MediaType mediaType = frame instanceof TextWebSocketFrame ? MediaType.TEXT : MediaType.BINARY;
    if (frame.isFinalFragment()) {
      onFirstFrame.accept(new NettyWebSocketFrame(typed(new ByteArrayInputStream(data), mediaType)));
      return;
    }
    sink = new FramesInputStream();
    sink.write(data, false);
    NettyWebSocketFrame firstFrame = new NettyWebSocketFrame(typed(sink, mediaType));
    try {
      schedulerToHandleNonFinal.get().submit(() -> onFirstFrame.accept(firstFrame));
    } catch (RejectedExecutionException e) {
      onFirstFrame.accept(firstFrame);
    }
  }

  /**
   * Ends the message in progress: its stream fails, and a continuation frame that follows is
   * refused.
   */
  public void cancel() {
    if (sink != null) {
      sink.cancel();
      sink = null;
    }
  }

  private static TypedValue<InputStream> typed(InputStream stream, MediaType mediaType) {
    return new TypedValue<>(stream, DataType.builder().type(InputStream.class).mediaType(mediaType).build());
  }

  /**
   * The stream of a message: reads block until the next frame's bytes arrive, and end after the
   * final frame's.
   */
  private static final class FramesInputStream extends InputStream {

    private static final byte[] END = new byte[0];
    private static final byte[] CANCELLED = new byte[0];

    private final BlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
    private byte[] current = new byte[0];
    private int position;

    void write(byte[] data, boolean last) {
      chunks.add(data);
      if (last) {
        chunks.add(END);
      }
    }

    void cancel() {
      chunks.add(CANCELLED);
    }

    @Override
    public int read() throws IOException {
      byte[] single = new byte[1];
      return read(single, 0, 1) < 0 ? -1 : single[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
      if (length == 0) {
        return 0;
      }
      while (position == current.length) {
        if (current == END) {
          return -1;
        }
        if (current == CANCELLED) {
          throw new IOException("The message was cancelled before its last frame");
        }
        try {
          current = chunks.take();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new InterruptedIOException();
        }
        position = 0;
      }
      int count = Math.min(length, current.length - position);
      System.arraycopy(current, position, buffer, offset, count);
      position += count;
      return count;
    }
  }
}
