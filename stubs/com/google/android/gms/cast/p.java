/*
 * Stand-in for com.google.android.gms.cast.MediaStatus (play-services-cast, not served), under the app's short
 * name: the receiver player's status at one moment.
 */
package com.google.android.gms.cast;

public class p {
  public static final int PLAYER_STATE_UNKNOWN = 0;
  public static final int PLAYER_STATE_IDLE = 1;
  public static final int PLAYER_STATE_PLAYING = 2;
  public static final int PLAYER_STATE_PAUSED = 3;
  public static final int PLAYER_STATE_BUFFERING = 4;
  public static final int PLAYER_STATE_LOADING = 5;

  private final int playerState;
  private final long streamPosition;
  private final MediaInfo mediaInfo;
  private final double streamVolume;

  public p(int playerState, long streamPosition, MediaInfo mediaInfo, double streamVolume) {
    this.playerState = playerState;
    this.streamPosition = streamPosition;
    this.mediaInfo = mediaInfo;
    this.streamVolume = streamVolume;
  }

  /** getPlayerState. */
  public int T1() {
    return playerState;
  }

  /** getStreamPosition. */
  public long Z1() {
    return streamPosition;
  }

  /** getMediaInfo. */
  public MediaInfo R1() {
    return mediaInfo;
  }

  /** getStreamVolume. */
  public double a2() {
    return streamVolume;
  }
}
