// Stand-in for the host API's media type: a parsed "type/subtype" value with optional parameters.
package org.mule.runtime.api.metadata;

import java.util.Locale;
import java.util.Objects;

public final class MediaType {

  public static final MediaType ANY = new MediaType("*", "*", "");
  public static final MediaType TEXT = new MediaType("text", "plain", "");
  public static final MediaType BINARY = new MediaType("application", "octet-stream", "");

  private final String primaryType;
  private final String subType;
  private final String parameters;

  private MediaType(String primaryType, String subType, String parameters) {
    this.primaryType = primaryType;
    this.subType = subType;
    this.parameters = parameters;
  }

  /**
   * Parses "type/subtype" followed by optional "; name=value" parameters. Throws
   * IllegalArgumentException when the value has no valid type and subtype.
   */
  public static MediaType parse(String value) {
    int semicolon = value.indexOf(';');
    String type = (semicolon < 0 ? value : value.substring(0, semicolon)).trim().toLowerCase(Locale.ROOT);
    String[] parts = type.split("/", -1);
    if (parts.length != 2 || !parts[0].matches("[\\w.+*-]+") || !parts[1].matches("[\\w.+*-]+")) {
      throw new IllegalArgumentException("Invalid media type: '" + value + "'");
    }
    String parameters = semicolon < 0 ? "" : value.substring(semicolon).trim();
    return new MediaType(parts[0], parts[1], parameters);
  }

  public String getPrimaryType() {
    return primaryType;
  }

  public String getSubType() {
    return subType;
  }

  public String toRfcString() {
    return primaryType + "/" + subType + parameters;
  }

  @Override
  public String toString() {
    return toRfcString();
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof MediaType && toRfcString().equals(((MediaType) other).toRfcString());
  }

  @Override
  public int hashCode() {
    return Objects.hash(toRfcString());
  }
}
