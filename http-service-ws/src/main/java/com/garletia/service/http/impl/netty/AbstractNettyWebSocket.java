/*
 * Turns outbound WebSocket data into Netty frames using a one-byte header. toTextFrame and
 * toBinaryFrame put a header byte before the payload, where bit 1 marks the final fragment and bit
 * 2 marks text. sendFrame(byte[]) reads that byte back, strips it, builds a text, binary or
 * continuation frame and hands it to the subclass's sendFrame(WebSocketFrame). The
 * isSendingFragmented flag carries state between calls, so the fragments of one message must be
 * sent in order, with no other message between them.
 */
package com.garletia.service.http.impl.netty;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.mule.runtime.http.api.ws.WebSocket;

public abstract class AbstractNettyWebSocket implements WebSocket {

  /**
   * True after a non-final frame was sent, which makes the next frame a continuation rather than a
   * new text or binary frame.
   */
  private boolean isSendingFragmented = false;
  private final List<String> groups = new ArrayList<>();

  protected AbstractNettyWebSocket() {}

  public List<String> getGroups() {
    return groups;
  }

  public void addGroup(String group) {
    groups.add(group);
  }

  public void removeGroup(String group) {
    groups.remove(group);
  }

  protected abstract CompletableFuture<Void> sendFrame(WebSocketFrame frame);

  @Override
  public CompletableFuture<Void> sendFrame(byte[] frameBytes) {
    // frameBytes must hold at least the header byte, and a one-byte array gives an empty payload.
    // For example, header 3 is a final text frame, 2 is a text fragment with more to follow, and 1
    // is a final binary frame.
    boolean isLast = isLast(frameBytes[0]);
    boolean isText = isText(frameBytes[0]);
    int actualLength = frameBytes.length - 1;
    WebSocketFrame frame;
    if (isText) {
      String text = new String(frameBytes, 1, actualLength, StandardCharsets.UTF_8);
      if (isSendingFragmented) {
        frame = new ContinuationWebSocketFrame(isLast, 0, text);
      } else {
        frame = new TextWebSocketFrame(isLast, 0, text);
      }
    } else {
      byte[] data = new byte[actualLength];
      System.arraycopy(frameBytes, 1, data, 0, actualLength);
      if (isSendingFragmented) {
        frame = new ContinuationWebSocketFrame(isLast, 0, Unpooled.wrappedBuffer(data));
      } else {
        frame = new BinaryWebSocketFrame(isLast, 0, Unpooled.wrappedBuffer(data));
      }
    }
    // After a header of 2 the flag is set, so the next call, say with header 3, builds a final
    // ContinuationWebSocketFrame and clears the flag again.
    isSendingFragmented = !isLast;
    return this.sendFrame(frame);
  }

  @Override
  public byte[] toTextFrame(String data, boolean last) {
    // 1 bit for tells that is final, 1 bit tells that is text and
    // Text is utf-8
    byte[] dataAsBytes = data.getBytes(StandardCharsets.UTF_8);
    byte[] encoded = new byte[dataAsBytes.length + 1];
    encoded[0] = getFirstByte(true, last);
    System.arraycopy(dataAsBytes, 0, encoded, 1, dataAsBytes.length);
    return encoded;
  }

  @Override
  public byte[] toBinaryFrame(byte[] data, boolean last) {
    byte[] encoded = new byte[data.length + 1];
    encoded[0] = getFirstByte(false, last);
    System.arraycopy(data, 0, encoded, 1, data.length);
    return encoded;
  }

  private byte getFirstByte(boolean isText, boolean isLast) {
    byte lastMask = isLast ? (byte) 1 : (byte) 0;
    byte textMask = isText ? (byte) 2 : (byte) 0;
    return (byte) (lastMask | textMask);
  }

  private boolean isText(byte b) {
    return (2 & b) != 0;
  }

  private boolean isLast(byte b) {
    return (1 & b) != 0;
  }
}
