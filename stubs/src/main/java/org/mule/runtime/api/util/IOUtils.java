// Stand-in for the host API's stream helpers.
package org.mule.runtime.api.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public final class IOUtils {

  private IOUtils() {}

  /**
   * Reads the stream to its end. An IOException is rethrown unchecked.
   */
  public static byte[] toByteArray(InputStream input) {
    try {
      return input.readAllBytes();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
