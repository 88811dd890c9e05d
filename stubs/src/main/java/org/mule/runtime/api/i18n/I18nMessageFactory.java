// Stand-in for the host API's message factory.
package org.mule.runtime.api.i18n;

public final class I18nMessageFactory {

  private I18nMessageFactory() {}

  public static I18nMessage createStaticMessage(String message) {
    return new I18nMessage(message);
  }
}
