package com.garletia.service.http.impl.netty;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.garletia.service.http.impl.service.ws.WebSocketUtils;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.metadata.MediaTypeUtils;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.retry.policy.RetryPolicyTemplate;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.http.api.ws.WebSocket;
import org.mule.runtime.http.api.ws.WebSocketBroadcaster;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default {@link WebSocketBroadcaster} implementation
 */
public class NettyWebSocketBroadcaster implements WebSocketBroadcaster {

  private static final Logger LOGGER = LoggerFactory.getLogger(NettyWebSocketBroadcaster.class);

  @Override
  public CompletableFuture<Void> broadcast(Collection<WebSocket> sockets,
                                           TypedValue<InputStream> content,
                                           BiConsumer<WebSocket, Throwable> errorCallback) {
    return broadcast(sockets, content, errorCallback, RetryPolicyTemplate.NO_RETRY_POLICY, null);
  }

  @Override
  public CompletableFuture<Void> broadcast(Collection<WebSocket> sockets, TypedValue<InputStream> content,
                                           BiConsumer<WebSocket, Throwable> errorCallback,
                                           RetryPolicyTemplate retryPolicyTemplate, Scheduler reconnectionScheduler) {
    return new BroadcastAction(sockets, content, errorCallback, retryPolicyTemplate, reconnectionScheduler).broadcast();
  }

  private static class BroadcastAction {

    private final Collection<WebSocket> sockets;
    private final TypedValue<InputStream> content;
    private final BiConsumer<WebSocket, Throwable> errorCallback;
    /**
     * Written from send callbacks on other threads, hence the concurrent set.
     */
    private final Set<String> failedSockets = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * By id, the socket the last fragment went to: the socket itself, or the one that replaced it on
     * reconnection, so later fragments go there too.
     */
    private final Map<String, WebSocket> reconnectedSockets = new ConcurrentHashMap<>();
    private final RetryPolicyTemplate retryPolicyTemplate;
    private final Scheduler reconnectionScheduler;
    private final boolean isText;

    public BroadcastAction(Collection<WebSocket> sockets,
                           TypedValue<InputStream> content,
                           BiConsumer<WebSocket, Throwable> errorCallback,
                           RetryPolicyTemplate retryPolicyTemplate,
                           Scheduler reconnectionScheduler) {
      this.sockets = sockets;
      this.content = content;
      this.errorCallback = errorCallback;
      this.retryPolicyTemplate = retryPolicyTemplate;
      this.reconnectionScheduler = reconnectionScheduler;
      this.isText = MediaTypeUtils.isStringRepresentable(content.getDataType().getMediaType());

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Creating broadcast action. Sockets: [{}]; isText={}", socketsToString(), this.isText);
      }
    }

    private CompletableFuture<Void> broadcast() {
      // Use two buffers and only send to channels when the next iteration has already read EOS
      // so we can set isLast=true in the frame
      byte[] readBuffer = new byte[8192];
      // Holds the chunk read in the previous pass. It is sent only once the next read shows
      // whether it is the final fragment.
      byte[] previousChunk = new byte[8192];
      int previousChunkLength = 0;
      boolean isEndOfStreamReached = false;
      InputStream value = content.getValue();

      try {
        // Stop doing stuff when all sockets have either been notified of an error or the stream is finished
        while (!allSocketsFailed() && !isEndOfStreamReached) {
          // A return of 0 is treated the same as -1, meaning end of stream. An empty stream sends
          // no frame at all.
          int readLen = value.read(readBuffer, 0, readBuffer.length);
          if (readLen <= 0) {
            // We just read from the Stream. If we already have data from before we will read that and it will be last.
            // We will not iterate again after the broadcast.
            isEndOfStreamReached = true;
          }

          // If we read something before, it's EOS is now known. And we can broadcast it.
          if (previousChunkLength > 0) {
            // Waiting here is needed. When a full 8192-byte chunk is sent, shrinkIfNeeded returns
            // previousChunk itself, and the next copy would overwrite it. A shorter chunk, say 300
            // bytes, is first copied into a 300-byte array.
            broadcastFragment(shrinkIfNeeded(previousChunk, previousChunkLength), previousChunkLength, isEndOfStreamReached)
                .get();
          }

          if (!isEndOfStreamReached) {
            // Still got data, copy to the second buffer to check in next iteration if it is EOS
            System.arraycopy(readBuffer, 0, previousChunk, 0, readLen);
            previousChunkLength = readLen;
          }
        }

        logBroadcastCompleted();
        return CompletableFuture.completedFuture(null);
      } catch (Exception e) {
        // Restores the interrupt flag that get() cleared before the failure is returned as a
        // failed future.
        if (e instanceof InterruptedException) {
          Thread.currentThread().interrupt();
        }

        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Could not broadcast message: " + e.getMessage() + ". Target sockets were: " + socketsToString(), e);
        }

        return WebSocketUtils
            .failedFuture(new MuleRuntimeException(I18nMessageFactory
                .createStaticMessage("Could not perform broadcast: " + e.getMessage()), e));
      }
    }

    private CompletableFuture<Void> broadcastFragment(final byte[] buf, final int len, boolean isLast) {
      // The returned future completes once every socket has been counted: skipped, failed, or its
      // send finished. Success and failure count alike.
      int totalSockets = sockets.size();
      AtomicInteger finishedSocketsCount = new AtomicInteger(0);
      CompletableFuture<Void> allSocketsFinishedFuture = new CompletableFuture<>();

      for (WebSocket ws : sockets) {
        try {
          // Reconnection is attempted only when the retry policy is enabled. It blocks this thread
          // until the attempt ends.
          WebSocket socket = assureConnected(reconnectedSockets.getOrDefault(ws.getId(), ws), retryPolicyTemplate.isEnabled());
          if (socket == null) {
            // Not connected and won't reconnect. Or WebSocket already failed and reported an error
            incrementAndComplete(finishedSocketsCount, totalSockets, allSocketsFinishedFuture);
            continue;
          }
          reconnectedSockets.put(ws.getId(), socket);

          // Text content is decoded from the chunk as UTF-8, the charset of text frames. Binary
          // content is framed as is, with isLast marking the final fragment.
          byte[] frameData = isText ? socket.toTextFrame(new String(buf, 0, len, UTF_8), isLast) : socket.toBinaryFrame(buf, isLast);
          CompletableFuture<Void> thisSocketFuture = socket.sendFrame(frameData);

          // The failure is recorded before the socket is counted, so the loop waiting on this
          // fragment already sees it when it goes on.
          thisSocketFuture.whenComplete((v, e) -> {
            try {
              if (e != null) {
                handleSocketError(socket, e);
              }
            } finally {
              incrementAndComplete(finishedSocketsCount, totalSockets, allSocketsFinishedFuture);
            }
          });
        } catch (Throwable t) {
          // Thrown failures are counted too, so the fragment future still completes.
          incrementAndComplete(finishedSocketsCount, totalSockets, allSocketsFinishedFuture);
          handleSocketError(ws, t);
        }
      }

      return allSocketsFinishedFuture;
    }


    private byte[] shrinkIfNeeded(final byte[] buf, final int len) {
      if (buf.length == len) {
        return buf;
      } else {
        byte[] newBuf = new byte[len];
        System.arraycopy(buf, 0, newBuf, 0, len);
        return newBuf;
      }
    }

    private void incrementAndComplete(AtomicInteger count, int top, CompletableFuture<Void> sink) {
      // Uses >= rather than ==, so an extra count cannot leave the future pending.
      if (count.addAndGet(1) >= top) {
        sink.complete(null);
      }
    }

    private void handleSocketError(WebSocket socket, Throwable e) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Found exception while broadcasting to WebSocket. " + e.getMessage() + ". Socket was: " + socket.toString(),
                     e);
      }
      // Once an id is recorded here, later fragments skip that socket, and errorCallback runs once
      // per recorded failure.
      failedSockets.add(socket.getId());
      errorCallback.accept(socket, e);
    }

    private boolean allSocketsFailed() {
      // Compared by size, so distinct failed ids equal to the number of sockets stops the read
      // loop.
      return failedSockets.size() >= sockets.size();
    }

    private void logBroadcastCompleted() {
      if (LOGGER.isDebugEnabled()) {
        String recipients = "Recipient list was: " + socketsToString();
        if (failedSockets.isEmpty()) {
          LOGGER.debug("Broadcast successful to all target WebSockets. {}", recipients);
        } else {
          String failed = String.join(", ", failedSockets);
          LOGGER.debug("Broadcast completed, but delivery to the following WebSockets failed: {}. {}", failed, recipients);
        }
      }
    }

    private String socketsToString() {
      return sockets.stream().map(WebSocket::getId).collect(Collectors.joining(", "));
    }

    /**
     * Returns null to mean skip this socket. The recursive call passes false, so only one
     * reconnection is attempted per call. A failed reconnection is logged and the socket is
     * skipped without being marked failed.
     */
    private WebSocket assureConnected(WebSocket socket, boolean reconnect) {
      if (failedSockets.contains(socket.getId())) {
        return null;
      }
      if (socket.isConnected()) {
        return socket;
      } else {
        if (reconnect && !socket.isClosed()) {
          if (socket.supportsReconnection()) {
            try {
              return assureConnected(socket.reconnect(retryPolicyTemplate, reconnectionScheduler).get(), false);
            } catch (ExecutionException e) {
              LOGGER.error(String.format("WebSocket '%s' found exception during reconnection. Will skip from broadcast",
                                         socket.getId()),
                           e);
            } catch (InterruptedException e) {
              LOGGER.error(String.format("WebSocket '%s' got interrupted during reconnection. Will skip from broadcast",
                                         socket.getId()),
                           e);
              Thread.currentThread().interrupt();
            }
          } else {
            LOGGER.info("WebSocket '{}' is not connected and does not support reconnections. Will skip from broadcast",
                        socket.getId());
          }
        } else {
          LOGGER.info("WebSocket '{}' is closed. Will skip from broadcast", socket.getId());
        }
        return null;
      }
    }
  }
}
