package com.garletia.service.http.impl.netty.frame;

import java.io.InputStream;

import org.mule.runtime.api.metadata.TypedValue;

/**
 * The first frame of a message, whose content streams the whole message.
 */
public final class NettyWebSocketFrame {

  private final TypedValue<InputStream> content;

  NettyWebSocketFrame(TypedValue<InputStream> content) {
    this.content = content;
  }

  public TypedValue<InputStream> getContent() {
    return content;
  }
}
