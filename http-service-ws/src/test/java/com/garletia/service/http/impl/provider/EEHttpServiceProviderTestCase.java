/*
 * Checks how the HTTP service implementation is chosen from the system property
 * "mule.http.service.implementation". HttpServiceProvider.getImplementationName reports the
 * selected name, and EEHttpServiceProvider's service definition yields the matching service class.
 * With no property set the choice is NETTY, "GRIZZLY" maps to EEHttpServiceImplementation, "NETTY"
 * maps to EENettyHttpServiceImplementation, and any other value raises IllegalArgumentException.
 * Each configured case runs inside testWithSystemProperty, so the value applies only while its
 * lambda executes.
 */
package com.garletia.service.http.impl.provider;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThrows;
import static org.mule.tck.MuleTestUtils.testWithSystemProperty;

import com.garletia.service.http.impl.netty.EENettyHttpServiceImplementation;
import com.garletia.service.http.impl.service.EEHttpServiceImplementation;

import io.qameta.allure.Issue;

import org.junit.Test;
import org.mule.runtime.api.service.Service;
import org.mule.service.http.impl.provider.HttpServiceProvider;
import org.mule.tck.junit4.AbstractMuleTestCase;

public class EEHttpServiceProviderTestCase extends AbstractMuleTestCase {

  @Test
  @Issue("W-18952070")
  public void grizzlyPropertyByDefault() {
    // Runs without setting the property, so this pins the default name.
    assertThat(HttpServiceProvider.getImplementationName(), is("NETTY"));
  }

  @Test
  public void grizzlyPropertyIfConfigured() throws Exception {
    testWithSystemProperty("mule.http.service.implementation", "GRIZZLY",
                           () -> assertThat(HttpServiceProvider.getImplementationName(), is("GRIZZLY")));
  }

  @Test
  public void nettyPropertyIfConfigured() throws Exception {
    testWithSystemProperty("mule.http.service.implementation", "NETTY",
                           () -> assertThat(HttpServiceProvider.getImplementationName(), is("NETTY")));
  }

  @Test
  public void invalidPropertyThrows() throws Exception {
    testWithSystemProperty("mule.http.service.implementation", "INVALID",
                           () -> assertThrows("Unknown HTTP Service implementation 'INVALID'. Choose 'GRIZZLY' or 'NETTY'",
                                              IllegalArgumentException.class, HttpServiceProvider::getImplementationName));
  }

  @Test
  @Issue("W-18952070")
  public void grizzlyImplementationByDefault() {
    // This is the default case for the class lookup: with no property set, the provider yields the
    // Netty-based service.
    assertThat(getImplementationClass(), is(EENettyHttpServiceImplementation.class));
  }

  @Test
  public void grizzlyImplementationIfConfigured() throws Exception {
    testWithSystemProperty("mule.http.service.implementation", "GRIZZLY",
                           () -> assertThat(getImplementationClass(), is(EEHttpServiceImplementation.class)));
  }

  @Test
  public void nettyImplementationIfConfigured() throws Exception {
    testWithSystemProperty("mule.http.service.implementation", "NETTY",
                           () -> assertThat(getImplementationClass(), is(EENettyHttpServiceImplementation.class)));
  }

  @Test
  public void invalidImplementationThrows() throws Exception {
    testWithSystemProperty("mule.http.service.implementation", "INVALID",
                           () -> assertThrows("Unknown HTTP Service implementation 'INVALID'. Choose 'GRIZZLY' or 'NETTY'",
                                              IllegalArgumentException.class, this::getImplementationClass));
  }

  public Class<? extends Service> getImplementationClass() {
    // A new provider is built on every call, so the property is read at call time, inside
    // whichever testWithSystemProperty scope is active, and no service instance is shared between
    // tests.
    return new EEHttpServiceProvider().getServiceDefinition().getService().getClass();
  }

}
