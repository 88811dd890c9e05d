/*
 * Exercises HostNameResolver against real DNS. getAddresses returns every address a host resolves
 * to, in a stable order. getRotatedAddresses returns the same addresses shifted left by one
 * position on each call, and its first call matches the unrotated order. Both host names come from
 * system properties with defaults. Two class-level checks stop the run early if the network does
 * not provide a multi-address host and an unresolvable one.
 */
package com.garletia.service.http.impl.service;

import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.hamcrest.Matchers.greaterThan;
import static org.hamcrest.Matchers.lessThanOrEqualTo;
import static org.hamcrest.collection.IsCollectionWithSize.hasSize;
import static org.hamcrest.core.Every.everyItem;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.reflections.ReflectionUtils;

@Feature("HTTP EE Service")
@Story("DNS Resolution")
public class DomainNameResolverTestCase extends AbstractMuleTestCase {

  /**
   * This host must resolve to at least two addresses, because with a single address a rotated list
   * equals the unrotated one.
   */
  private static final String TEST_HOST = System.getProperty("domainNameResolver.test.host", "salesforce.com");
  private static final String UNKNOWN_TEST_HOST =
      System.getProperty("domainNameResolver.test.unknownHost", "unknown.host.example");

  @BeforeClass
  public static void validateTestHost() throws UnknownHostException {

    // Checks that precondition before any test runs, so a single-address host fails here with this
    // message rather than as a confusing rotation mismatch.
    assertThat(
               TEST_HOST + " doesn't resolve to at least 2 different ips and is no good for this test.",
               InetAddress.getAllByName(TEST_HOST).length,
               greaterThan(1));
  }

  @BeforeClass
  public static void validateUnknownTestHost() {
    try {
      InetAddress.getAllByName(UNKNOWN_TEST_HOST);
      fail(UNKNOWN_TEST_HOST + " could be resolved when it has to be unresolvable/unknown.");
    } catch (UnknownHostException e) {
      // Ok, the host name is unknown, so the test is valid.
    }
  }

  @Test
  public void allIpsResolved() throws UnknownHostException {
    HostNameResolver resolver = new HostNameResolver();
    // The resolver must return exactly as many entries as the JDK lookup.
    assertThat(resolver.getAddresses(TEST_HOST), hasSize(InetAddress.getAllByName(TEST_HOST).length));
  }

  @Test(expected = UnknownHostException.class)
  public void unknownHost() throws UnknownHostException {
    HostNameResolver resolver = new HostNameResolver();
    resolver.getAddresses(UNKNOWN_TEST_HOST);
  }

  @Test
  public void cycleAllIps() throws UnknownHostException {
    HostNameResolver resolver = new HostNameResolver();
    // Repeats the lookup once per address, which is one full cycle, checking that no null ever
    // appears.
    for (int i = 0; i < resolver.getAddresses(TEST_HOST).size(); i++) {
      assertThat(resolver.getAddresses(TEST_HOST), everyItem(not(nullValue(InetAddress.class))));
    }
  }

  @Test
  public void ringCounterOverflow() throws UnknownHostException {
    // The factory replaces the default ring creation so the test can alter the ring before the
    // resolver uses it.
    HostNameResolver resolver = new HostNameResolver(hostName -> {
      HostNameIpsRing hostNameIpsRing = new HostNameIpsRing(hostName);
      Field next =
          ReflectionUtils.getFields(HostNameIpsRing.class, ReflectionUtils.withName("idxAddresses"))
              .iterator().next();
      next.setAccessible(true);
      try {
        ((AtomicInteger) next.get(hostNameIpsRing)).set(Integer.MAX_VALUE);
        return hostNameIpsRing;
      } catch (IllegalArgumentException | IllegalAccessException e) {
        throw new MuleRuntimeException(e);
      }
    });

    List<InetAddress> resolvedAddresses = resolver.getAddresses(TEST_HOST);
    assertThat(resolvedAddresses.toString(), resolvedAddresses,
               hasSize(lessThanOrEqualTo(InetAddress.getAllByName(TEST_HOST).length)));
  }

  @Test
  public void nonRotatedIpAddresses() throws UnknownHostException {
    HostNameResolver resolver = new HostNameResolver();
    List<InetAddress> l1 = resolver.getAddresses(TEST_HOST);
    List<InetAddress> l2 = resolver.getAddresses(TEST_HOST);
    assertThat(l2, is(l1));
  }

  @Test
  public void rotatedAddress() throws UnknownHostException {
    HostNameResolver resolver = new HostNameResolver();
    List<InetAddress> l1 = resolver.getRotatedAddresses(TEST_HOST);
    List<InetAddress> l2 = resolver.getRotatedAddresses(TEST_HOST);
    assertThat(l2, hasSize(l2.size()));
    assertThat(l2, is(not(l1)));
    ArrayList<InetAddress> l1mutable = new ArrayList<>(l1);
    // Moving the head to the tail reproduces one rotation: for [a, b, c], the first call gives [a,
    // b, c], the second gives [b, c, a], and the third, checked next, gives [c, a, b].
    l1mutable.add(l1mutable.remove(0));
    assertThat(l1mutable, is(l2));
    l1mutable.add(l1mutable.remove(0));
    assertThat(l1mutable, is(resolver.getRotatedAddresses(TEST_HOST)));
  }

  @Test
  public void nonRotateWithRotateIpAddresses() throws UnknownHostException {
    HostNameResolver resolver = new HostNameResolver();
    // Calling getAddresses first must not advance the ring, so the first rotated call still
    // returns the unrotated order.
    List<InetAddress> l1 = resolver.getAddresses(TEST_HOST);
    List<InetAddress> l2 = resolver.getRotatedAddresses(TEST_HOST);
    assertThat(l2, is(l1));
  }

}
