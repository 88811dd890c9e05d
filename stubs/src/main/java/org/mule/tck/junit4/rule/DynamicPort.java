// Stand-in for the host test kit's free-port helper.
package org.mule.tck.junit4.rule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class DynamicPort {

  private final int number;

  /**
   * Picks a port that is free on the loopback address now.
   */
  public DynamicPort() {
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      number = socket.getLocalPort();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public int getNumber() {
    return number;
  }
}
