/*
 * Tests WebSocketFramesHandler, which gets a lazily supplied executor and a callback that receives
 * the first NettyWebSocketFrame of a message. Most tests pass Netty frames to onFrame and wait on
 * a latch that onFirstFrame releases. They then read the content stream and check its text and
 * media type: "text/plain" for text and "application/octet-stream" for binary. Others check which
 * thread ran the callback. The rest check that a continuation frame with no message in progress,
 * or one sent after cancel, throws IllegalStateException. One static single-thread pool serves all
 * tests and is shut down after the class.
 */
package com.garletia.service.http.impl.netty.frame;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.mule.runtime.api.util.IOUtils;
import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.api.util.concurrent.Latch;
import org.mule.tck.junit4.AbstractMuleTestCase;

public class WebSocketFramesHandlerTestCase extends AbstractMuleTestCase {

  /**
   * Static and shared by every test; tearDown calls shutdownNow on it once all tests have run.
   */
  private static final ExecutorService executorService = Executors.newFixedThreadPool(1);
  /**
   * The test thread is renamed to this, so the name seen in the callback shows whether it ran on
   * the calling thread.
   */
  private static final String TEST_METHOD_THREAD_NAME = "Expected thread name";
  /**
   * Each get returns the same static pool, so every handler here schedules onto that one thread.
   */
  private final LazyValue<ExecutorService> lazyScheduler  = new LazyValue<>(() -> executorService);
  /**
   * JUnit 4 builds a new instance for each test method, so every test gets a fresh latch and fresh
   * firstFrame and threadOnFirstFrame fields.
   */
  private final Latch firstFrameReceived = new Latch();
  /**
   * Set by onFirstFrame, possibly on the pool thread; tests read it only after the latch await
   * returns.
   */
  private NettyWebSocketFrame firstFrame;
  private String threadOnFirstFrame;
  private static final String TEST_PAYLOAD = "Hello world";
  /**
   * "Hello" + " " + "world" gives TEST_PAYLOAD, so the fragmented tests expect the same text as
   * the single-frame ones.
   */
  private static final String TEST_PAYLOAD_1 = "Hello";
  private static final String TEST_PAYLOAD_2 = " ";
  private static final String TEST_PAYLOAD_3 = "world";

  @AfterClass
  public static void tearDown() {
    executorService.shutdownNow();
  }

  @Test
  public void handleTextInOneFrame() throws IOException, InterruptedException {
    WebSocketFramesHandler handler = new WebSocketFramesHandler(lazyScheduler, this::onFirstFrame);

    handler.onFrame(new TextWebSocketFrame(true, 0, TEST_PAYLOAD));
    firstFrameReceived.await();

    // The payload is plain ASCII, so decoding it with the default charset gives back TEST_PAYLOAD.
    String content = new String(IOUtils.toByteArray(firstFrame.getContent().getValue()));
    assertThat(content, is(TEST_PAYLOAD));
    assertThat(firstFrame.getContent().getDataType().getMediaType().toString(), is("text/plain"));
  }

  @Test
  public void handleTextInThreeFrames() throws IOException, InterruptedException {
    WebSocketFramesHandler handler = new WebSocketFramesHandler(lazyScheduler, this::onFirstFrame);
    // A message fragmented over three frames: a non-final text frame, a non-final continuation and
    // a final continuation.
    handler.onFrame(new TextWebSocketFrame(false, 0, TEST_PAYLOAD_1));
    handler.onFrame(new ContinuationWebSocketFrame(false, 0, TEST_PAYLOAD_2));
    handler.onFrame(new ContinuationWebSocketFrame(true, 0, TEST_PAYLOAD_3));
    firstFrameReceived.await();

    // The content is read after all three frames have reached onFrame, so the stream must give the
    // three fragments joined in order.
    String content = new String(IOUtils.toByteArray(firstFrame.getContent().getValue()));
    assertThat(content, is(TEST_PAYLOAD));
    assertThat(firstFrame.getContent().getDataType().getMediaType().toString(), is("text/plain"));
  }

  @Test
  public void handleBinaryInOneFrame() throws IOException, InterruptedException {
    WebSocketFramesHandler handler = new WebSocketFramesHandler(lazyScheduler, this::onFirstFrame);

    handler.onFrame(new BinaryWebSocketFrame(true, 0, createByteBuf(TEST_PAYLOAD.getBytes())));

    firstFrameReceived.await();
    String content = new String(IOUtils.toByteArray(firstFrame.getContent().getValue()));
    assertThat(content, is(TEST_PAYLOAD));
    assertThat(firstFrame.getContent().getDataType().getMediaType().toString(), is("application/octet-stream"));
  }

  @Test
  public void handleBinaryInThreeFrames() throws IOException, InterruptedException {
    WebSocketFramesHandler handler = new WebSocketFramesHandler(lazyScheduler, this::onFirstFrame);

    // The message opens with a binary frame, and its continuations are built from strings; the
    // expected media type is still the binary one.
    handler.onFrame(new BinaryWebSocketFrame(false, 0, createByteBuf(TEST_PAYLOAD_1.getBytes())));
    handler.onFrame(new ContinuationWebSocketFrame(false, 0, TEST_PAYLOAD_2));
    handler.onFrame(new ContinuationWebSocketFrame(true, 0, TEST_PAYLOAD_3));

    firstFrameReceived.await();

    String content = new String(IOUtils.toByteArray(firstFrame.getContent().getValue()));
    assertThat(content, is(TEST_PAYLOAD));
    assertThat(firstFrame.getContent().getDataType().getMediaType().toString(), is("application/octet-stream"));
    // The first frame is not final, so the callback must not run on a thread named "main".
    assertThat(threadOnFirstFrame, is(not("main")));
  }

  @Test
  public void failsIfReceivesAContinuationWithoutAPreviousFrame() {
    WebSocketFramesHandler handler = new WebSocketFramesHandler(lazyScheduler, this::onFirstFrame);

    ContinuationWebSocketFrame frame = new ContinuationWebSocketFrame(false, 0, TEST_PAYLOAD_2);
    // A continuation arrives with no message in progress.
    IllegalStateException exception = Assert.assertThrows(IllegalStateException.class, () -> handler.onFrame(frame));
    assertThat(exception.getMessage(), is("Received a continuation frame, but there is no sink where we can write it"));
  }

  /**
   * If a full message is available from a single frame, the onFirstFrame callback is called on the same thread.
   */
  @Test
  public void whenFirstFrameIsFinalTheCallbackIsExecutedInTheSameThread() throws Throwable {
    // withThreadName restores the old thread name afterwards, even if the body throws.
    withThreadName(TEST_METHOD_THREAD_NAME, () -> {
      WebSocketFramesHandler handler = new WebSocketFramesHandler(lazyScheduler, this::onFirstFrame);

      // A final first frame holds the whole message, so the callback is expected on this renamed
      // thread.
      handler.onFrame(new TextWebSocketFrame(true, 0, TEST_PAYLOAD_1));
      firstFrameReceived.await();

      assertThat(threadOnFirstFrame, is(TEST_METHOD_THREAD_NAME));
    });
  }

  /**
   * If the full message is not available in the first frame, the onFirstFrame callback is executed in the provided scheduler
   * instead of the calling thread.
   */
  @Test
  public void whenFirstFrameIsNotFinalTheCallbackIsExecutedInTheProvidedScheduler() throws Throwable {
    withThreadName(TEST_METHOD_THREAD_NAME, () -> {
      WebSocketFramesHandler handler = new WebSocketFramesHandler(lazyScheduler, this::onFirstFrame);

      // The first frame is not final, so the callback is expected on the pool thread; await blocks
      // until it has run there.
      handler.onFrame(new TextWebSocketFrame(false, 0, TEST_PAYLOAD_1));
      firstFrameReceived.await();

      assertThat(threadOnFirstFrame, is(not(TEST_METHOD_THREAD_NAME)));
    });
  }

  /**
   * If the scheduler configured in the onFrame handler throws an exception on {@link ExecutorService#submit(Runnable)}, the
   * onFirstFrame callback is not lost, but executed in the same thread.
   */
  @Test
  public void whenSchedulerIsBusyTheCallbackIsExecutedInTheSameThread() throws Throwable {
    withThreadName(TEST_METHOD_THREAD_NAME, () -> {
      ExecutorService busyExecutor = mock(ExecutorService.class);
      // Every submit(Runnable) throws RejectedExecutionException, as a busy scheduler would.
      when(busyExecutor.submit(any(Runnable.class))).thenThrow(RejectedExecutionException.class);
      WebSocketFramesHandler handler = new WebSocketFramesHandler(new LazyValue<>(() -> busyExecutor), this::onFirstFrame);

      // Non-final, so the handler would normally schedule the callback; the rejection must make it
      // run on the calling thread instead.
      handler.onFrame(new TextWebSocketFrame(false, 0, TEST_PAYLOAD_1));
      firstFrameReceived.await();

      assertThat(threadOnFirstFrame, is(TEST_METHOD_THREAD_NAME));
    });
  }

  @Test
  public void cancelMakesNextContinuationFail() throws IOException {
    WebSocketFramesHandler handler = new WebSocketFramesHandler(lazyScheduler, this::onFirstFrame);
    handler.onFrame(new BinaryWebSocketFrame(false, 0, createByteBuf(TEST_PAYLOAD_1.getBytes())));

    // Called after a non-final frame, so a message is in progress; the next continuation must fail
    // just as if no message had started.
    handler.cancel();

    ContinuationWebSocketFrame nextFrame = new ContinuationWebSocketFrame(false, 0, TEST_PAYLOAD_2);
    IllegalStateException exception = Assert.assertThrows(IllegalStateException.class, () -> handler.onFrame(nextFrame));
    assertThat(exception.getMessage(), is("Received a continuation frame, but there is no sink where we can write it"));
  }

  /**
   * Records the frame and the running thread's name before releasing the latch, so the waiting
   * test sees both.
   */
  private void onFirstFrame(NettyWebSocketFrame firstFrame) {
    this.firstFrame = firstFrame;
    this.threadOnFirstFrame = Thread.currentThread().getName();
    firstFrameReceived.release();
  }

  /**
   * Capacity and maximum capacity are both bufferSize, and the first bufferSize bytes of buf fill
   * the buffer exactly.
   */
  private static ByteBuf createByteBuf(byte[] buf, int bufferSize) {
    return ByteBufAllocator.DEFAULT.buffer(bufferSize, bufferSize).writeBytes(buf, 0, bufferSize);
  }

  private static ByteBuf createByteBuf(byte[] buf) {
    return createByteBuf(buf, buf.length);
  }

  /**
   * The finally block puts the old name back even when callback throws, so later tests on this
   * thread see their usual name.
   */
  private static void withThreadName(String threadName, ThrowingRunnable callback) throws Throwable {
    String oldThreadName = Thread.currentThread().getName();
    Thread.currentThread().setName(threadName);
    try {
      callback.run();
    } finally {
      Thread.currentThread().setName(oldThreadName);
    }
  }
}
