// Stand-in for the host API's message text.
package org.mule.runtime.api.i18n;

public class I18nMessage {

  private final String message;

  I18nMessage(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
