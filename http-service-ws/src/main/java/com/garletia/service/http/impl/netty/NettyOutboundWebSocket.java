/*
 * Wraps a reactor-netty client websocket connection as a runtime WebSocket. The constructor
 * subscribes to the inbound frames, which go through a WebSocketFramesHandler to the callback, and
 * to the inbound close status, which clears the connected flag and notifies the callback. Sends
 * check the closed and connected flags, publish frames on the outbound side and turn the reactive
 * completion into a CompletableFuture through CompletingFutureSubscriber. Reconnection is
 * delegated to the reconnection handler, and concurrent reconnect calls share one pending future
 * kept under a lock until it completes.
 */
package com.garletia.service.http.impl.netty;

import com.garletia.service.http.impl.netty.frame.FramedPublisher;
import com.garletia.service.http.impl.netty.frame.WebSocketFramesHandler;
import com.garletia.service.http.impl.service.ws.WebSocketUtils;

import io.netty.handler.codec.http.websocketx.WebSocketCloseStatus;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.ssl.SslContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.MediaTypeUtils;
import org.mule.runtime.api.retry.policy.RetryPolicyTemplate;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.http.api.client.ws.WebSocketCallback;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.runtime.http.api.ws.WebSocketCloseCode;
import org.mule.runtime.http.api.ws.WebSocketProtocol;
import org.mule.runtime.http.api.ws.exception.WebSocketClosedException;
import org.mule.runtime.http.api.ws.exception.WebSocketConnectionException;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import reactor.netty.http.websocket.WebsocketInbound;
import reactor.netty.http.websocket.WebsocketOutbound;

/**
 * A client-side websocket based on Netty. The {@link NettyOutboundWebSocket} supports reconnection.
 */
public class NettyOutboundWebSocket extends AbstractNettyWebSocket {

  /**
   * Outbound side of the connection; every send, frame and close goes through it.
   */
  private final WebsocketOutbound outbound;
  private final String socketId;
  private final URI uri;
  private final NettyOutboundWebSocketReconnectionHandler reconnectionHandler;

  /**
   * Set only when a local close frame was sent successfully, so send can tell a locally closed
   * socket from one that merely lost its connection.
   */
  private final AtomicBoolean closed;
  /**
   * Starts true because the socket is only built after a successful handshake; cleared by a local
   * close or by the peer's close status.
   */
  private final AtomicBoolean connected;
  private final WebSocketProtocol protocol;
  private final Lock reconnectionLock = new ReentrantLock();
  /**
   * Future of the reconnection in progress, or null when none is running; read and written only
   * while holding reconnectionLock.
   */
  private final AtomicReference<CompletableFuture<WebSocket>> ongoingReconnection = new AtomicReference<>(null);

  /**
   * Create a new {@link NettyOutboundWebSocket}
   *
   * @param inbound                     Incoming frames
   * @param outbound                    Outgoing frames
   * @param socketId                    The ID of the WebSocket
   * @param uri                         The URI the WebSocket is connected to
   * @param callback                    The callback for incoming messages and close events
   * @param reconnectionHandler         The handler used to reconnect this WebSocket
   * @param sslContext                  The SslContext to use
   * @param schedulerToHandleNonFinal   The executor used to handle non-final frames
   */
  public NettyOutboundWebSocket(WebsocketInbound inbound,
                                WebsocketOutbound outbound,
                                String socketId,
                                URI uri,
                                WebSocketCallback callback,
                                NettyOutboundWebSocketReconnectionHandler reconnectionHandler,
                                SslContext sslContext,
                                LazyValue<ExecutorService> schedulerToHandleNonFinal) {
    this.outbound = outbound;
    this.socketId = socketId;
    this.uri = uri;
    this.reconnectionHandler = reconnectionHandler;
    this.closed = new AtomicBoolean(false);
    this.connected = new AtomicBoolean(true);
    // Subscribing here starts the flow of inbound frames and the close status as soon as the
    // socket exists; without subscribe nothing would be delivered.
    inbound.receiveFrames().doOnNext(getFramesHandler(callback, schedulerToHandleNonFinal)).subscribe();
    inbound.receiveCloseStatus().doOnSuccess(closeStatus -> {
      WebSocketCloseCode closeCode = getCloseCode(closeStatus);
      String closeReason = getCloseReason(closeStatus);
      // The compareAndSet lets onClose fire at most once, and not at all if a local close already
      // cleared connected.
      if (this.connected.compareAndSet(true, false)) {
        callback.onClose(this, closeCode, closeReason);
      }
    }).subscribe();

    // A non-null SSL context means the connection was opened over TLS, so the protocol is reported
    // as WSS, otherwise WS.
    if (sslContext != null) {
      this.protocol = WebSocketProtocol.WSS;
    } else {
      this.protocol = WebSocketProtocol.WS;
    }
  }

  /**
   * The handler's lambda passes the content of the object it receives to callback.onMessage; the
   * IOException from onFrame is rethrown unchecked because a Consumer cannot throw checked
   * exceptions, so it surfaces as an error on the frame stream.
   */
  private Consumer<WebSocketFrame> getFramesHandler(WebSocketCallback callback,
                                                    LazyValue<ExecutorService> schedulerToHandleNonFinal) {
    WebSocketFramesHandler framesHandler =
        new WebSocketFramesHandler(schedulerToHandleNonFinal, firstFrame -> callback.onMessage(this, firstFrame.getContent()));
    return frame -> {
      try {
        framesHandler.onFrame(frame);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    };
  }

  /**
   * A null status is reported with the reason text "Unknown".
   */
  private static String getCloseReason(WebSocketCloseStatus closeStatus) {
    if (closeStatus == null) {
      return "Unknown";
    }
    return closeStatus.reasonText();
  }

  /**
   * A null status, or a code that fromProtocolCode rejects with IllegalArgumentException, becomes
   * PROTOCOL_ERROR, so an unknown peer code still produces a close notification instead of an
   * exception.
   */
  private static WebSocketCloseCode getCloseCode(WebSocketCloseStatus closeStatus) {
    if (closeStatus == null) {
      return WebSocketCloseCode.PROTOCOL_ERROR;
    }
    WebSocketCloseCode closeCode;
    try {
      closeCode = WebSocketCloseCode.fromProtocolCode(closeStatus.code());
    } catch (IllegalArgumentException iea) {
      closeCode = WebSocketCloseCode.PROTOCOL_ERROR;
    }
    return closeCode;
  }

  @Override
  public String getId() {
    return socketId;
  }

  @Override
  public WebSocketType getType() {
    return WebSocketType.OUTBOUND;
  }

  @Override
  public WebSocketProtocol getProtocol() {
    return protocol;
  }

  @Override
  public URI getUri() {
    return uri;
  }

  @Override
  public boolean supportsReconnection() {
    return true;
  }

  /**
   * The first caller creates and publishes the future under the lock; any caller arriving while it
   * is pending gets that same future, so one socket never runs two reconnections at once.
   */
  @Override
  public CompletableFuture<WebSocket> reconnect(RetryPolicyTemplate retryPolicyTemplate, Scheduler scheduler) {
    CompletableFuture<WebSocket> f;
    reconnectionLock.lock();
    try {
      f = ongoingReconnection.get();
      if (f != null) {
        return f;
      }
      f = new CompletableFuture<>();
      ongoingReconnection.set(f);
    } finally {
      reconnectionLock.unlock();
    }

    // reassign to effectively final
    CompletableFuture<WebSocket> effectiveFuture = f;

    // The handler runs outside the lock so the lock is not held while the retry policy works;
    // completion and reset are done under it, so a new caller either gets this future or finds
    // null and starts a fresh attempt.
    reconnectionHandler.reconnect(this, retryPolicyTemplate, scheduler).whenComplete((v, e) -> {
      reconnectionLock.lock();
      try {
        if (e != null) {
          effectiveFuture.completeExceptionally(e);
        } else {
          effectiveFuture.complete(v);
        }
      } finally {
        // Clearing in finally lets the next reconnect call start a new attempt whether this one
        // succeeded or failed.
        ongoingReconnection.set(null);
        reconnectionLock.unlock();
      }
    });
    return effectiveFuture;
  }

  @Override
  public CompletableFuture<Void> send(InputStream content, MediaType mediaType) {
    CompletableFuture<Void> future = new CompletableFuture<>();
    if (closed.get()) {
      future.completeExceptionally(new WebSocketClosedException(this));
      return future;
    }

    if (!connected.get()) {
      future.completeExceptionally(new WebSocketConnectionException(this));
      return future;
    }

    try {
      // Media types representable as strings are sent as text frames, all others as binary.
      boolean isText = MediaTypeUtils.isStringRepresentable(mediaType);
      outbound.sendObject(new FramedPublisher(content, isText))
          .subscribe(new CompletingFutureSubscriber<>(future));
    } catch (Exception t) {
      future.completeExceptionally(WebSocketUtils.mapWsException(t, this));
    }
    return future;
  }

  /**
   * The flags change and the future completes only once the close frame was sent; on a send error
   * the flags stay as they were and the future fails with that error.
   */
  @Override
  public CompletableFuture<Void> close(WebSocketCloseCode code, String reason) {
    CompletableFuture<Void> future = new CompletableFuture<>();
    outbound.sendClose(code.getProtocolCode(), reason)
        .doOnSuccess(s -> {
          closed.set(true);
          connected.set(false);
          future.complete(null);
        })
        .doOnError(future::completeExceptionally)
        .subscribe();
    return future;
  }

  @Override
  public boolean isClosed() {
    return closed.get();
  }

  @Override
  public boolean isConnected() {
    return this.connected.get();
  }

  /**
   * Sends an already built frame without checking the closed or connected flags.
   */
  @Override
  protected CompletableFuture<Void> sendFrame(WebSocketFrame frame) {
    CompletableFuture<Void> future = new CompletableFuture<>();
    outbound.sendObject(frame).subscribe(new CompletingFutureSubscriber<>(future));
    return future;
  }

  /**
   * Ignores any elements and completes the future with null on onComplete, or exceptionally with
   * the signalled error on onError.
   */
  private static final class CompletingFutureSubscriber<T> implements Subscriber<T> {

    private final CompletableFuture<Void> future;

    CompletingFutureSubscriber(CompletableFuture<Void> future) {
      this.future = future;
    }

    @Override
    public void onSubscribe(Subscription s) {

    }

    @Override
    public void onNext(T t) {

    }

    @Override
    public void onError(Throwable t) {
      future.completeExceptionally(t);
    }

    @Override
    public void onComplete() {
      future.complete(null);
    }
  }
}
