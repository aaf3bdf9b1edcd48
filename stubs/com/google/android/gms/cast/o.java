/*
 * Stand-in for com.google.android.gms.cast.MediaSeekOptions (play-services-cast, not served); o.a = its Builder.
 * Short names as the app calls them.
 */
package com.google.android.gms.cast;

public class o {
  private final long position;

  private o(long position) {
    this.position = position;
  }

  /** The position to seek to, in ms. */
  public long getPosition() {
    return position;
  }

  /** MediaSeekOptions.Builder. */
  public static class a {
    private long position;

    /** setPosition. */
    public a c(long position) {
      this.position = position;
      return this;
    }

    /** build. */
    public o a() {
      return new o(position);
    }
  }
}
