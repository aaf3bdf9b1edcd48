/*
 * Stand-in for com.google.android.gms.cast.MediaStatus (play-services-cast, not served): the receiver player's
 * status at one moment.
 */
package com.google.android.gms.cast;

public class MediaStatus {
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

  public MediaStatus(int playerState, long streamPosition, MediaInfo mediaInfo, double streamVolume) {
    this.playerState = playerState;
    this.streamPosition = streamPosition;
    this.mediaInfo = mediaInfo;
    this.streamVolume = streamVolume;
  }

  public int getPlayerState() {
    return playerState;
  }

  public long getStreamPosition() {
    return streamPosition;
  }

  public MediaInfo getMediaInfo() {
    return mediaInfo;
  }

  public double getStreamVolume() {
    return streamVolume;
  }
}
