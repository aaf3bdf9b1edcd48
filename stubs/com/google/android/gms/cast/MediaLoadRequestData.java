/*
 * Stand-in for com.google.android.gms.cast.MediaLoadRequestData (play-services-cast, not served), with its Builder.
 */
package com.google.android.gms.cast;

public class MediaLoadRequestData {
  private final MediaInfo mediaInfo;
  private final Boolean autoplay;
  private final long[] activeTrackIds;
  private final long currentTime;

  private MediaLoadRequestData(MediaInfo mediaInfo, Boolean autoplay, long[] activeTrackIds, long currentTime) {
    this.mediaInfo = mediaInfo;
    this.autoplay = autoplay;
    this.activeTrackIds = activeTrackIds;
    this.currentTime = currentTime;
  }

  public MediaInfo getMediaInfo() {
    return mediaInfo;
  }

  public Boolean getAutoplay() {
    return autoplay;
  }

  public long[] getActiveTrackIds() {
    return activeTrackIds;
  }

  /** Start position in ms; -1 = the receiver's default (the start). */
  public long getCurrentTime() {
    return currentTime;
  }

  public static class Builder {
    private MediaInfo mediaInfo;
    private Boolean autoplay = Boolean.TRUE;
    private long[] activeTrackIds;
    /**
     * This Builder has no setter for the start position, unlike the library's setCurrentTime, so
     * every request built here carries -1, the receiver's default.
     */
    private long currentTime = -1L;

    public Builder setActiveTrackIds(long[] activeTrackIds) {
      this.activeTrackIds = activeTrackIds;
      return this;
    }

    public Builder setAutoplay(Boolean autoplay) {
      this.autoplay = autoplay;
      return this;
    }

    public Builder setMediaInfo(MediaInfo mediaInfo) {
      this.mediaInfo = mediaInfo;
      return this;
    }

    public MediaLoadRequestData build() {
      if (mediaInfo == null) throw new IllegalArgumentException("a load request needs MediaInfo");
      return new MediaLoadRequestData(mediaInfo, autoplay, activeTrackIds, currentTime);
    }
  }
}
