/*
 * Stand-in for com.google.android.gms.cast.Cast (play-services-cast, not served), with Cast.Listener and
 * Cast.MessageReceivedCallback.
 */
package com.google.android.gms.cast;

public final class Cast {
  private Cast() { }

  /** Cast.Listener: device events of a session; does nothing unless overridden. */
  public static class Listener {
    public void onVolumeChanged() { }
  }

  public interface MessageReceivedCallback {
    void onMessageReceived(CastDevice castDevice, String namespace, String message);
  }
}
