/*
 * Stand-in for com.google.android.gms.cast.MediaSeekOptions (play-services-cast, not served), with its Builder.
 */
package com.google.android.gms.cast;

public class MediaSeekOptions {
  private final long position;

  private MediaSeekOptions(long position) {
    this.position = position;
  }

  /** The position to seek to, in ms. */
  public long getPosition() {
    return position;
  }

  public static class Builder {
    private long position;

    public Builder setPosition(long position) {
      this.position = position;
      return this;
    }

    public MediaSeekOptions build() {
      return new MediaSeekOptions(position);
    }
  }
}
