// Stand-in for the host core's stream helpers.
package org.mule.runtime.core.api.util;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.InputStream;

public final class IOUtils {

  private IOUtils() {}

  /**
   * Reads the stream to its end as UTF-8 text.
   */
  public static String toString(InputStream input) {
    return new String(org.mule.runtime.api.util.IOUtils.toByteArray(input), UTF_8);
  }
}
