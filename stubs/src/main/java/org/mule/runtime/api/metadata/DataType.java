// Stand-in for the host API's data type: a Java type and a media type.
package org.mule.runtime.api.metadata;

public final class DataType {

  public static final DataType TEXT_STRING = builder().type(String.class).mediaType(MediaType.TEXT).build();
  public static final DataType BYTE_ARRAY = builder().type(byte[].class).mediaType(MediaType.BINARY).build();

  private final MediaType mediaType;

  private DataType(MediaType mediaType) {
    this.mediaType = mediaType;
  }

  public static Builder builder() {
    return new Builder();
  }

  public MediaType getMediaType() {
    return mediaType;
  }

  public static final class Builder {

    private MediaType mediaType = MediaType.ANY;

    /**
     * Nothing in this code reads the Java type back, so the stand-in keeps only the media type.
     */
    public Builder type(Class<?> type) {
      return this;
    }

    public Builder mediaType(MediaType mediaType) {
      this.mediaType = mediaType;
      return this;
    }

    public DataType build() {
      return new DataType(mediaType);
    }
  }
}
