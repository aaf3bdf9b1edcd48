/*
 * Stand-in for com.google.android.gms.cast.CastDevice (play-services-cast, not served). Here the object is the
 * device itself: a local Cast device (added with MediaRouter.addDevice) whose receiver keeps what a sender sends it -
 * the running receiver app, the loaded media with its metadata and customData, the player state and position,
 * the volume and the custom-channel messages - and reports every change back to the connected session.
 * A custom-channel message gets a reply on the same namespace: by default
 * {"type":"RECEIVED","message":<the message>}; setReplier changes it (a null reply sends none).
 * The position advances with SystemClock.elapsedRealtime() while playing.
 */
package com.google.android.gms.cast;

import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

public class CastDevice {
  /** What a connected sender is told about the device (the stand-in's link to the session). */
  public interface Connection {
    void onVolumeChanged();

    void onMediaStatusChanged();

    void onMessageReceived(String namespace, String message);
  }

  private final String deviceId;
  private final String friendlyName;
  private final List<Map.Entry<String, String>> messages = new ArrayList<>();
  private UnaryOperator<String> replier = CastDevice::received;
  private Connection connection;
  private String applicationId;
  private double volume = 0.5;
  private MediaInfo mediaInfo;
  private int playerState = MediaStatus.PLAYER_STATE_IDLE;
  private long positionMs;
  private long positionTakenAt;

  public CastDevice(String deviceId, String friendlyName) {
    this.deviceId = deviceId;
    this.friendlyName = friendlyName;
  }

  private static String received(String message) {
    try {
      return new JSONObject().put("type", "RECEIVED").put("message", message).toString();
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  public String getDeviceId() {
    return deviceId;
  }

  public String getFriendlyName() {
    return friendlyName;
  }

  /** A sender connects and launches (or joins) the receiver app. */
  public synchronized void connect(Connection connection, String applicationId) {
    this.connection = connection;
    this.applicationId = applicationId;
  }

  /** The sender leaves; with stopApplication the receiver app stops and its media goes. */
  public synchronized void disconnect(Connection connection, boolean stopApplication) {
    if (this.connection != connection) return;
    this.connection = null;
    if (stopApplication) {
      applicationId = null;
      mediaInfo = null;
      playerState = MediaStatus.PLAYER_STATE_IDLE;
      positionMs = 0;
    }
  }

  public synchronized boolean isConnected() {
    return connection != null;
  }

  /** The receiver app running on the device, null when none. */
  public synchronized String getApplicationId() {
    return applicationId;
  }

  public synchronized double getVolume() {
    return volume;
  }

  /** Sets the device volume (clamped to 0..1), as the sender or the TV's own remote would. */
  public void setVolume(double level) {
    Connection to;
    boolean withMedia;
    synchronized (this) {
      volume = Math.max(0d, Math.min(1d, level));
      to = connection;
      withMedia = mediaInfo != null;
    }
    if (to != null) {
      to.onVolumeChanged();
      if (withMedia) to.onMediaStatusChanged();
    }
  }

  /** Loads media at startPositionMs; it plays at once with autoplay, else it waits paused. */
  public void load(MediaInfo media, boolean autoplay, long startPositionMs) {
    synchronized (this) {
      mediaInfo = media;
      positionMs = Math.max(0, startPositionMs);
      positionTakenAt = SystemClock.elapsedRealtime();
      playerState = autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
    }
    statusChanged();
  }

  public void play() {
    setPlayerState(MediaStatus.PLAYER_STATE_PLAYING);
  }

  public void pause() {
    setPlayerState(MediaStatus.PLAYER_STATE_PAUSED);
  }

  /** Stops playback: the player goes idle at the position reached. */
  public void stop() {
    setPlayerState(MediaStatus.PLAYER_STATE_IDLE);
  }

  public void seek(long positionMs) {
    synchronized (this) {
      if (mediaInfo == null) return;
      this.positionMs = Math.max(0, positionMs);
      positionTakenAt = SystemClock.elapsedRealtime();
    }
    statusChanged();
  }

  private void setPlayerState(int state) {
    synchronized (this) {
      if (mediaInfo == null) return;
      positionMs = getStreamPosition();
      positionTakenAt = SystemClock.elapsedRealtime();
      playerState = state;
    }
    statusChanged();
  }

  public synchronized MediaInfo getMediaInfo() {
    return mediaInfo;
  }

  /** MediaStatus.PLAYER_STATE_* of the receiver's player. */
  public synchronized int getPlayerState() {
    return playerState;
  }

  public synchronized long getStreamPosition() {
    if (playerState != MediaStatus.PLAYER_STATE_PLAYING) return positionMs;
    return positionMs + (SystemClock.elapsedRealtime() - positionTakenAt);
  }

  /** The media status the receiver reports, null while no media is loaded. */
  public synchronized MediaStatus getMediaStatus() {
    if (mediaInfo == null) return null;
    return new MediaStatus(playerState, getStreamPosition(), mediaInfo, volume);
  }

  /** A custom-channel message arrives from the sender; the device keeps it and replies. */
  public void receive(String namespace, String message) {
    String reply;
    synchronized (this) {
      messages.add(new AbstractMap.SimpleImmutableEntry<>(namespace, message));
      reply = replier.apply(message);
    }
    if (reply != null) sendToSender(namespace, reply);
  }

  /** The receiver sends a message to the connected sender on a namespace. */
  public void sendToSender(String namespace, String message) {
    Connection to;
    synchronized (this) {
      to = connection;
    }
    if (to != null) to.onMessageReceived(namespace, message);
  }

  /** Every custom-channel message received so far, as (namespace, message), oldest first. */
  public synchronized List<Map.Entry<String, String>> getMessages() {
    return Collections.unmodifiableList(new ArrayList<>(messages));
  }

  /** How the receiver answers a message; a null answer sends no reply. */
  public synchronized void setReplier(UnaryOperator<String> replier) {
    this.replier = replier;
  }

  private void statusChanged() {
    Connection to;
    synchronized (this) {
      to = connection;
    }
    if (to != null) to.onMediaStatusChanged();
  }

  @Override
  public String toString() {
    return "CastDevice{" + deviceId + ", " + friendlyName + "}";
  }
}
