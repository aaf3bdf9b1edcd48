/*
 * Stand-in for com.google.android.gms.cast.framework.CastSession (play-services-cast-framework, not served).
 * A session with one stand-in CastDevice: what it is sent goes to the device, and what
 * the device reports comes back through the listeners the app registered (Cast.Listener, the
 * MessageReceivedCallback of a namespace, and the RemoteMediaClient's callbacks).
 */
package com.google.android.gms.cast.framework;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class CastSession extends Session implements CastDevice.Connection {
  private final CastDevice device;
  private final String applicationId;
  private final MediaRouter.RouteInfo route;
  private final Set<Cast.Listener> castListeners = new LinkedHashSet<>();
  private final Map<String, Cast.MessageReceivedCallback> messageCallbacks = new HashMap<>();
  private RemoteMediaClient remoteMediaClient;

  CastSession(CastDevice device, String applicationId, MediaRouter.RouteInfo route) {
    this.device = device;
    this.applicationId = applicationId;
    this.route = route;
  }

  /**
   * The device connects synchronously here, so the session is connected when start returns, while
   * the library's session starts asynchronously.
   */
  void start() {
    device.connect(this, applicationId);
    remoteMediaClient = new RemoteMediaClient(device);
    setConnected(true);
  }

  void end(boolean stopCasting) {
    setConnected(false);
    if (remoteMediaClient != null) remoteMediaClient.detach();
    remoteMediaClient = null;
    device.disconnect(this, stopCasting);
  }

  MediaRouter.RouteInfo getRoute() {
    return route;
  }

  public CastDevice getCastDevice() {
    return device;
  }

  /** Null when the session is not connected. */
  public RemoteMediaClient getRemoteMediaClient() {
    return remoteMediaClient;
  }

  /** The device volume, 0..1. */
  public double getVolume() {
    return device.getVolume();
  }

  public void setVolume(double volume) throws IOException {
    if (!isConnected()) throw new IOException("not connected to a device");
    if (Double.isNaN(volume) || Double.isInfinite(volume)) throw new IllegalArgumentException("volume " + volume);
    device.setVolume(volume);
  }

  public void addCastListener(Cast.Listener listener) {
    if (listener != null) castListeners.add(listener);
  }

  public void removeCastListener(Cast.Listener listener) {
    castListeners.remove(listener);
  }

  public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callback) throws IOException {
    checkNamespace(namespace);
    if (!isConnected()) throw new IllegalStateException("not connected to a device");
    messageCallbacks.put(namespace, callback);
  }

  public void removeMessageReceivedCallbacks(String namespace) throws IOException {
    checkNamespace(namespace);
    messageCallbacks.remove(namespace);
  }

  /** The device gets the message on the namespace. */
  public void sendMessage(String namespace, String message) {
    // This stub returns nothing and hands the message to the device before returning, where the
    // library's sendMessage returns a PendingResult of Status.
    checkNamespace(namespace);
    if (!isConnected()) throw new IllegalStateException("not connected to a device");
    device.receive(namespace, message);
  }

  private static void checkNamespace(String namespace) {
    if (namespace == null || namespace.isEmpty()) throw new IllegalArgumentException("namespace must not be empty");
  }

  @Override
  public void onVolumeChanged() {
    for (Cast.Listener listener : new ArrayList<>(castListeners)) listener.onVolumeChanged();
  }

  @Override
  public void onMediaStatusChanged() {
    RemoteMediaClient client = remoteMediaClient;
    if (client != null) client.onStatusUpdated();
  }

  @Override
  public void onMessageReceived(String namespace, String message) {
    Cast.MessageReceivedCallback callback = messageCallbacks.get(namespace);
    if (callback != null) callback.onMessageReceived(device, namespace, message);
  }
}
