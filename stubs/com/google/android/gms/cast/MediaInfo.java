/*
 * Stand-in for com.google.android.gms.cast.MediaInfo (play-services-cast, not served), with its Builder.
 */
package com.google.android.gms.cast;

import org.json.JSONObject;

/**
 * Equality here is identity, as equals is not overridden; the Cast library's MediaInfo compares
 * its fields.
 */
public class MediaInfo {
  public static final int STREAM_TYPE_INVALID = -1;
  public static final int STREAM_TYPE_NONE = 0;
  public static final int STREAM_TYPE_BUFFERED = 1;
  public static final int STREAM_TYPE_LIVE = 2;
  public static final long UNKNOWN_DURATION = -1L;

  private final String contentId;
  private final int streamType;
  private final String contentType;
  private final MediaMetadata metadata;
  private final JSONObject customData;

  private MediaInfo(String contentId, int streamType, String contentType, MediaMetadata metadata, JSONObject customData) {
    this.contentId = contentId;
    this.streamType = streamType;
    this.contentType = contentType;
    this.metadata = metadata;
    this.customData = customData;
  }

  public String getContentId() {
    return contentId;
  }

  public JSONObject getCustomData() {
    return customData;
  }

  public int getStreamType() {
    return streamType;
  }

  public String getContentType() {
    return contentType;
  }

  public MediaMetadata getMetadata() {
    return metadata;
  }

  /** The stream's duration in ms; nothing sets it here, so it stays UNKNOWN_DURATION. */
  public long getStreamDuration() {
    // The Cast library's Builder sets this with setStreamDuration, which this Builder lacks.
    return UNKNOWN_DURATION;
  }

  public static class Builder {
    private final String contentId;
    private int streamType = STREAM_TYPE_BUFFERED;
    private String contentType;
    private MediaMetadata metadata;
    private JSONObject customData;

    public Builder(String contentId) {
      if (contentId == null) throw new IllegalArgumentException("content ID cannot be null");
      this.contentId = contentId;
    }

    public Builder setStreamType(int streamType) {
      if (streamType < STREAM_TYPE_INVALID || streamType > STREAM_TYPE_LIVE) {
        throw new IllegalArgumentException("invalid stream type");
      }
      this.streamType = streamType;
      return this;
    }

    public Builder setContentType(String contentType) {
      this.contentType = contentType;
      return this;
    }

    public Builder setMetadata(MediaMetadata metadata) {
      this.metadata = metadata;
      return this;
    }

    public Builder setCustomData(JSONObject customData) {
      this.customData = customData;
      return this;
    }

    public MediaInfo build() {
      return new MediaInfo(contentId, streamType, contentType, metadata, customData);
    }
  }
}
