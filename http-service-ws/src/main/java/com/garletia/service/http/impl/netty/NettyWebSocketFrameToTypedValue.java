/*
 * Converts a Netty WebSocket frame into a Mule TypedValue that holds an InputStream over a copy of
 * the frame's data. Text and binary frames take separate paths. Both paths share resolveMediaType,
 * which prefers the request's content type and falls back to TEXT or BINARY.
 */
package com.garletia.service.http.impl.netty;

import static java.nio.charset.StandardCharsets.UTF_8;

import io.netty.buffer.ByteBufUtil;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.http.api.server.ws.WebSocketRequest;

/**
 * Holds only static methods, and the private constructor blocks instantiation.
 */
public final class NettyWebSocketFrameToTypedValue {
    private NettyWebSocketFrameToTypedValue() {}

    public static TypedValue<InputStream> toTypedValue(WebSocketFrame webSocketFrame, WebSocketRequest originalRequest) {

        if(webSocketFrame == null) {
            throw new IllegalArgumentException("Web socket frame can't be null");
        }

        if (webSocketFrame instanceof TextWebSocketFrame) {
            return textTypedValue((TextWebSocketFrame) webSocketFrame, originalRequest);
        } else if(webSocketFrame instanceof BinaryWebSocketFrame) {
            return binaryTypedValue((BinaryWebSocketFrame) webSocketFrame, originalRequest);
        }

        // Any other frame type, such as ping, pong, close or continuation frames, ends here.
        throw new IllegalArgumentException("Unknown frame type: " + webSocketFrame.getClass());
    }
    
    private static TypedValue<InputStream> binaryTypedValue(BinaryWebSocketFrame webSocketFrame, WebSocketRequest originalRequest) {
        // The content is copied, so the stream stays readable after the frame is released and holds
        // no reference to the frame's buffer.
        InputStream stream = new ByteArrayInputStream(ByteBufUtil.getBytes(webSocketFrame.content()));
        return new TypedValue<>(stream, DataType.builder().type(InputStream.class).mediaType(resolveMediaType(originalRequest, MediaType.BINARY)).build());
    }

    private static TypedValue<InputStream> textTypedValue(TextWebSocketFrame webSocketFrame, WebSocketRequest originalRequest) {
        // The text is re-encoded as UTF-8 bytes, so the stream's bytes are UTF-8 whatever charset
        // the content type names.
        InputStream stream = new ByteArrayInputStream(webSocketFrame.text().getBytes(UTF_8));
        return new TypedValue<>(stream, DataType.builder().type(InputStream.class).mediaType(resolveMediaType(originalRequest, MediaType.TEXT)).build());
    }

    private static MediaType resolveMediaType(WebSocketRequest request, MediaType defaultMediaType) {
        // Without a request there is no content type to read, so the frame's default applies.
        if (request == null) {
            return defaultMediaType;
        }
        MediaType resolved = request.getContentType();
        // Compared by identity, so only the ANY constant itself is replaced; for example, a
        // request typed ANY with a text frame yields TEXT. A null content type is returned as is.
        if (resolved == MediaType.ANY) {
            resolved = defaultMediaType;
        }
        return resolved;
    }
}
