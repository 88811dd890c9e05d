/*
 * Represents the server side of an accepted WebSocket connection on a Netty channel. Every send,
 * frame write and close goes through the channel handler context supplied at construction, and the
 * outcome of each write completes the CompletableFuture returned to the caller. The closed flag is
 * also read by the forwarding handler, which uses it to skip a peer's close that answers one sent
 * from here. The flag is only ever set inside close(). Reconnection always fails for this socket
 * type.
 */
package com.garletia.service.http.impl.netty;

import com.garletia.service.http.impl.service.ws.WebSocketUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.util.concurrent.Future;

import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.MediaTypeUtils;
import org.mule.runtime.api.retry.policy.RetryPolicyTemplate;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.http.api.server.ws.WebSocketHandler;
import org.mule.runtime.http.api.server.ws.WebSocketRequest;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.runtime.http.api.ws.WebSocketCloseCode;
import org.mule.runtime.http.api.ws.WebSocketProtocol;

public class NettyInboundWebSocket extends AbstractNettyWebSocket {

  private final String socketId;
  private final URI requestUri;
  /**
   * This is the upgrader's context, so writes start at its position and travel toward the head of
   * the pipeline.
   */
  private final ChannelHandlerContext ctx;
  private final WebSocketHandler webSocketHandler;
  /**
   * Set only by the write listener in close() and never when the peer closes first, so isClosed
   * and isConnected reflect only closes sent from this side.
   */
  private final AtomicBoolean closed;
  private final WebSocketRequest request;

  public NettyInboundWebSocket(String socketId, WebSocketRequest request, ChannelHandlerContext ctx,
                               WebSocketHandler webSocketHandler) {
    this.socketId = socketId;
    this.requestUri = request.getRequestUri();
    this.request = request;
    this.ctx = ctx;
    this.webSocketHandler = webSocketHandler;
    this.closed = new AtomicBoolean(false);
  }

  @Override
  public String getId() {
    return socketId;
  }

  public WebSocketType getType() {
    return WebSocketType.INBOUND;
  }

  public WebSocketProtocol getProtocol() {
    return request.getScheme();
  }

  public URI getUri() {
    return requestUri;
  }

  @Override
  public boolean supportsReconnection() {
    return false;
  }

  @Override
  public CompletableFuture<WebSocket> reconnect(RetryPolicyTemplate retryPolicyTemplate, Scheduler scheduler) {
    return WebSocketUtils.failedFuture(new UnsupportedOperationException());
  }

  /**
   * Accepts the core RetryPolicyTemplate type, casts it to the API type and delegates, so both
   * overloads fail with UnsupportedOperationException.
   */
  public CompletableFuture<WebSocket> reconnect(org.mule.runtime.core.api.retry.policy.RetryPolicyTemplate retryPolicyTemplate,
                                                Scheduler scheduler) {
    return reconnect((RetryPolicyTemplate) retryPolicyTemplate, scheduler);
  }

  public CompletableFuture<Void> send(InputStream content, MediaType mediaType) {
    CompletableFuture<Void> future = new CompletableFuture<>();
    // String-representable media types go out as one text frame built from the whole stream, and
    // anything else is read fully into bytes and sent as one binary frame. In both cases the full
    // content is held in memory before writing.
    if (MediaTypeUtils.isStringRepresentable(mediaType)) {
      ctx.writeAndFlush(new TextWebSocketFrame(IOUtils.toString(content)))
          .addListener(write -> complete(future, write));
    } else {
      try {
        byte[] byteArray = org.mule.runtime.api.util.IOUtils.toByteArray(content);
        // The buffer comes from the channel's allocator and is sized to the number of bytes read,
        // so a 10-byte stream gives a 10-byte buffer.
        ByteBuf buffer = ctx.alloc().buffer(byteArray.length);
        buffer.writeBytes(byteArray);
        ctx
            .writeAndFlush(new BinaryWebSocketFrame(buffer))
            .addListener(write -> complete(future, write));
      } catch (RuntimeException e) {
        // Only runtime failures from reading or buffering are caught here. They fail the returned
        // future instead of escaping the call.
        future.completeExceptionally(e);
      }
    }
    return future;
  }

  @Override
  public CompletableFuture<Void> close(WebSocketCloseCode code, String reason) {
    CompletableFuture<Void> future = new CompletableFuture<>();
    CloseWebSocketFrame closeFrame = new CloseWebSocketFrame(code.getProtocolCode(), reason);
    // The listener runs once the write finishes, whatever its outcome. It is on the promise before
    // the write starts, so it runs on the event loop as soon as the frame is written, before the
    // peer's answering close can be read. compareAndSet makes onClose fire at most once even when
    // close is called repeatedly.
    ctx.writeAndFlush(closeFrame, ctx.newPromise().addListener(ignored -> {
      if (closed.compareAndSet(false, true)) {
        this.webSocketHandler.getConnectionHandler().onClose(this, request, code, reason);
      }
      future.complete(null);
    }));
    return future;
  }

  @Override
  public boolean isClosed() {
    return closed.get();
  }

  @Override
  public boolean isConnected() {
    return !closed.get();
  }

  @Override
  protected CompletableFuture<Void> sendFrame(WebSocketFrame frame) {
    CompletableFuture<Void> future = new CompletableFuture<>();
    // The future completes when the write finishes, and fails with the write's error.
    ctx.writeAndFlush(frame).addListener(write -> complete(future, write));
    return future;
  }

  /**
   * Completes the future with the outcome of the write, so a failed write fails it.
   */
  private static void complete(CompletableFuture<Void> future, Future<?> write) {
    if (write.isSuccess()) {
      future.complete(null);
    } else {
      future.completeExceptionally(write.cause());
    }
  }
}
