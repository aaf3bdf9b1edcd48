/*
 * Stand-in for com.google.android.gms.cast.framework.media.RemoteMediaClient (play-services-cast-framework, not
 * served), under the app's short names: h_2.a = RemoteMediaClient.Callback, h_2.e_2 = ProgressListener.
 * Commands go to the session's stand-in CastDevice; each status change it reports reaches the registered
 * callbacks at once. Progress listeners are called every period (on the main looper) while the media plays.
 */
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class h_2 {
  /** RemoteMediaClient.Callback: does nothing unless overridden. */
  public abstract static class a {
    /** onStatusUpdated. */
    public void g() { }
  }

  /** RemoteMediaClient.ProgressListener. */
  public interface e_2 {
    /** onProgressUpdated. */
    void a(long progressMs, long durationMs);
  }

  private final CastDevice device;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Set<a> callbacks = new LinkedHashSet<>();
  private final Map<e_2, Runnable> progressListeners = new LinkedHashMap<>();
  private boolean detached;

  public h_2(CastDevice device) {
    this.device = device;
  }

  /** The session ended: no more commands reach the device and progress stops. */
  public void detach() {
    detached = true;
    for (Runnable tick : progressListeners.values()) handler.removeCallbacks(tick);
    progressListeners.clear();
  }

  /** Called by the session when the device reports a new media status. */
  public void onStatusUpdated() {
    for (a callback : new ArrayList<>(callbacks)) callback.g();
  }

  /** registerCallback. */
  public void B(a callback) {
    if (callback != null) callbacks.add(callback);
  }

  /** unregisterCallback. */
  public void L(a callback) {
    callbacks.remove(callback);
  }

  /** addProgressListener: the listener is called every periodMs while the media plays. */
  public boolean c(e_2 listener, long periodMs) {
    if (listener == null || detached) return false;
    D(listener);
    Runnable tick = new Runnable() {
      @Override
      public void run() {
        if (progressListeners.get(listener) != this) return;
        if (device.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) listener.a(f(), m());
        handler.postDelayed(this, periodMs);
      }
    };
    progressListeners.put(listener, tick);
    handler.postDelayed(tick, periodMs);
    return true;
  }

  /** removeProgressListener. */
  public void D(e_2 listener) {
    Runnable tick = progressListeners.remove(listener);
    if (tick != null) handler.removeCallbacks(tick);
  }

  /** load. */
  public void u(MediaLoadRequestData request) {
    if (detached) return;
    Boolean autoplay = request.getAutoplay();
    device.load(request.getMediaInfo(), autoplay == null || autoplay, request.getCurrentTime());
  }

  /** pause. */
  public void v() {
    if (!detached) device.pause();
  }

  /** play. */
  public void x() {
    if (!detached) device.play();
  }

  /** seek. */
  public void H(MediaSeekOptions options) {
    if (!detached) device.seek(options.getPosition());
  }

  /** stop. */
  public void I() {
    if (!detached) device.stop();
  }

  /** getMediaStatus: null while no media is loaded. */
  public MediaStatus j() {
    return device.getMediaStatus();
  }

  /** isLiveStream. */
  public boolean p() {
    MediaInfo media = device.getMediaInfo();
    return media != null && media.getStreamType() == MediaInfo.STREAM_TYPE_LIVE;
  }

  /** getApproximateLiveSeekableRangeStart: a live stream is seekable from its start. */
  public long e() {
    return 0L;
  }

  /** getApproximateLiveSeekableRangeEnd: up to where it has got. */
  public long d() {
    return p() ? device.getStreamPosition() : 0L;
  }

  /** getApproximateStreamPosition. */
  public long f() {
    return device.getStreamPosition();
  }

  /** getStreamDuration. */
  public long m() {
    MediaInfo media = device.getMediaInfo();
    return media != null ? media.getStreamDuration() : 0L;
  }
}
