/*
 * Stand-in for com.google.android.gms.cast.MediaInfo (play-services-cast, not served); MediaInfo.a = its Builder.
 * Short names as the app calls them.
 */
package com.google.android.gms.cast;

import org.json.JSONObject;

public class MediaInfo {
  public static final int STREAM_TYPE_INVALID = -1;
  public static final int STREAM_TYPE_NONE = 0;
  public static final int STREAM_TYPE_BUFFERED = 1;
  public static final int STREAM_TYPE_LIVE = 2;
  public static final long UNKNOWN_DURATION = -1L;

  private final String contentId;
  private final int streamType;
  private final String contentType;
  private final k metadata;
  private final JSONObject customData;

  private MediaInfo(String contentId, int streamType, String contentType, k metadata, JSONObject customData) {
    this.contentId = contentId;
    this.streamType = streamType;
    this.contentType = contentType;
    this.metadata = metadata;
    this.customData = customData;
  }

  /** getContentId. */
  public String K1() {
    return contentId;
  }

  /** getCustomData. */
  public JSONObject N1() {
    return customData;
  }

  public int getStreamType() {
    return streamType;
  }

  public String getContentType() {
    return contentType;
  }

  public k getMetadata() {
    return metadata;
  }

  /** The stream's duration in ms; nothing sets it here, so it stays UNKNOWN_DURATION. */
  public long getStreamDuration() {
    return UNKNOWN_DURATION;
  }

  /** MediaInfo.Builder. */
  public static class a {
    private final String contentId;
    private int streamType = STREAM_TYPE_BUFFERED;
    private String contentType;
    private k metadata;
    private JSONObject customData;

    public a(String contentId) {
      if (contentId == null) throw new IllegalArgumentException("content ID cannot be null");
      this.contentId = contentId;
    }

    /** setStreamType. */
    public a e(int streamType) {
      if (streamType < STREAM_TYPE_INVALID || streamType > STREAM_TYPE_LIVE) {
        throw new IllegalArgumentException("invalid stream type");
      }
      this.streamType = streamType;
      return this;
    }

    /** setContentType. */
    public a b(String contentType) {
      this.contentType = contentType;
      return this;
    }

    /** setMetadata. */
    public a d(k metadata) {
      this.metadata = metadata;
      return this;
    }

    /** setCustomData. */
    public a c(JSONObject customData) {
      this.customData = customData;
      return this;
    }

    /** build. */
    public MediaInfo a() {
      return new MediaInfo(contentId, streamType, contentType, metadata, customData);
    }
  }
}
