// Stand-in for the host test kit's base test case: it bounds each test's time.
package org.mule.tck.junit4;

import org.junit.Rule;
import org.junit.rules.Timeout;

public abstract class AbstractMuleTestCase {

  @Rule
  public Timeout testTimeout = Timeout.seconds(120);
}
