// Stand-in for the host API's media type helpers.
package org.mule.runtime.api.metadata;

public final class MediaTypeUtils {

  private MediaTypeUtils() {}

  /**
   * True for text/* and for the textual application types (JSON, XML, form data and their +json,
   * +xml variants); false for everything else, binary and *&#47;* included.
   */
  public static boolean isStringRepresentable(MediaType mediaType) {
    String subType = mediaType.getSubType();
    return "text".equals(mediaType.getPrimaryType())
        || ("application".equals(mediaType.getPrimaryType())
            && (subType.equals("json") || subType.equals("xml") || subType.equals("x-www-form-urlencoded")
                || subType.endsWith("+json") || subType.endsWith("+xml")));
  }
}
