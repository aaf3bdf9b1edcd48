/*
 * Stand-in for com.google.android.gms.cast.framework.media.RemoteMediaClient (play-services-cast-framework, not
 * served), with its Callback and ProgressListener.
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

public class RemoteMediaClient {
  /** Does nothing unless overridden. */
  public abstract static class Callback {
    public void onStatusUpdated() { }
  }

  public interface ProgressListener {
    void onProgressUpdated(long progressMs, long durationMs);
  }

  private final CastDevice device;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Set<Callback> callbacks = new LinkedHashSet<>();
  private final Map<ProgressListener, Runnable> progressListeners = new LinkedHashMap<>();
  private boolean detached;

  public RemoteMediaClient(CastDevice device) {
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
    for (Callback callback : new ArrayList<>(callbacks)) callback.onStatusUpdated();
  }

  public void registerCallback(Callback callback) {
    if (callback != null) callbacks.add(callback);
  }

  public void unregisterCallback(Callback callback) {
    callbacks.remove(callback);
  }

  /** The listener is called every periodMs while the media plays. */
  public boolean addProgressListener(ProgressListener listener, long periodMs) {
    if (listener == null || detached) return false;
    removeProgressListener(listener);
    Runnable tick = new Runnable() {
      @Override
      public void run() {
        if (progressListeners.get(listener) != this) return;
        if (device.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
          listener.onProgressUpdated(getApproximateStreamPosition(), getStreamDuration());
        }
        handler.postDelayed(this, periodMs);
      }
    };
    progressListeners.put(listener, tick);
    handler.postDelayed(tick, periodMs);
    return true;
  }

  public void removeProgressListener(ProgressListener listener) {
    Runnable tick = progressListeners.remove(listener);
    if (tick != null) handler.removeCallbacks(tick);
  }

  public void load(MediaLoadRequestData request) {
    if (detached) return;
    Boolean autoplay = request.getAutoplay();
    device.load(request.getMediaInfo(), autoplay == null || autoplay, request.getCurrentTime());
  }

  public void pause() {
    if (!detached) device.pause();
  }

  public void play() {
    if (!detached) device.play();
  }

  public void seek(MediaSeekOptions options) {
    if (!detached) device.seek(options.getPosition());
  }

  public void stop() {
    if (!detached) device.stop();
  }

  /** Null while no media is loaded. */
  public MediaStatus getMediaStatus() {
    return device.getMediaStatus();
  }

  public boolean isLiveStream() {
    MediaInfo media = device.getMediaInfo();
    return media != null && media.getStreamType() == MediaInfo.STREAM_TYPE_LIVE;
  }

  /** A live stream is seekable from its start. */
  public long getApproximateLiveSeekableRangeStart() {
    return 0L;
  }

  /** Up to where it has got. */
  public long getApproximateLiveSeekableRangeEnd() {
    return isLiveStream() ? device.getStreamPosition() : 0L;
  }

  public long getApproximateStreamPosition() {
    return device.getStreamPosition();
  }

  public long getStreamDuration() {
    MediaInfo media = device.getMediaInfo();
    return media != null ? media.getStreamDuration() : 0L;
  }
}
