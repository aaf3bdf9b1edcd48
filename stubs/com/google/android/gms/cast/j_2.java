/*
 * Stand-in for com.google.android.gms.cast.MediaLoadRequestData (play-services-cast, not served); j_2.a = its
 * Builder. Short names as the app calls them.
 */
package com.google.android.gms.cast;

public class j_2 {
  private final MediaInfo mediaInfo;
  private final Boolean autoplay;
  private final long[] activeTrackIds;
  private final long currentTime;

  private j_2(MediaInfo mediaInfo, Boolean autoplay, long[] activeTrackIds, long currentTime) {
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

  /** MediaLoadRequestData.Builder. */
  public static class a {
    private MediaInfo mediaInfo;
    private Boolean autoplay = Boolean.TRUE;
    private long[] activeTrackIds;
    private long currentTime = -1L;

    /** setActiveTrackIds. */
    public a b(long[] activeTrackIds) {
      this.activeTrackIds = activeTrackIds;
      return this;
    }

    /** setAutoplay. */
    public a e(Boolean autoplay) {
      this.autoplay = autoplay;
      return this;
    }

    /** setMediaInfo. */
    public a j(MediaInfo mediaInfo) {
      this.mediaInfo = mediaInfo;
      return this;
    }

    /** build. */
    public j_2 a() {
      if (mediaInfo == null) throw new IllegalArgumentException("a load request needs MediaInfo");
      return new j_2(mediaInfo, autoplay, activeTrackIds, currentTime);
    }
  }
}
