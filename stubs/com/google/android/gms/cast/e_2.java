/*
 * Stand-in for com.google.android.gms.cast.Cast (play-services-cast, not served), under the app's short names:
 * e_2.c_2 = Cast.Listener, e_2.d_2 = Cast.MessageReceivedCallback.
 */
package com.google.android.gms.cast;

public final class e_2 {
  private e_2() { }

  /** Cast.Listener: device events of a session; does nothing unless overridden. */
  public static class c_2 {
    /** onVolumeChanged. */
    public void f() { }
  }

  /** Cast.MessageReceivedCallback. */
  public interface d_2 {
    /** onMessageReceived. */
    void a(CastDevice castDevice, String namespace, String message);
  }
}
