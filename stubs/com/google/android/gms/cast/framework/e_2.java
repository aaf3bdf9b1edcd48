/*
 * Stand-in for com.google.android.gms.cast.framework.CastSession (play-services-cast-framework, not served),
 * under the app's short name. A session with one stand-in CastDevice: what it is sent goes to the device, and what
 * the device reports comes back through the listeners the app registered (Cast.Listener, the
 * MessageReceivedCallback of a namespace, and the RemoteMediaClient's callbacks).
 */
package com.google.android.gms.cast.framework;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.h_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class e_2 extends o implements CastDevice.Connection {
  private final CastDevice device;
  private final String applicationId;
  private final MediaRouter.RouteInfo route;
  private final Set<Cast.Listener> castListeners = new LinkedHashSet<>();
  private final Map<String, Cast.MessageReceivedCallback> messageCallbacks = new HashMap<>();
  private h_2 remoteMediaClient;

  e_2(CastDevice device, String applicationId, MediaRouter.RouteInfo route) {
    this.device = device;
    this.applicationId = applicationId;
    this.route = route;
  }

  void start() {
    device.connect(this, applicationId);
    remoteMediaClient = new h_2(device);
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

  /** getCastDevice. */
  public CastDevice getCastDevice() {
    return device;
  }

  /** getRemoteMediaClient: null when the session is not connected. */
  public h_2 q() {
    return remoteMediaClient;
  }

  /** getVolume: the device volume, 0..1. */
  public double r() {
    return device.getVolume();
  }

  /** setVolume. */
  public void w(double volume) throws IOException {
    if (!isConnected()) throw new IOException("not connected to a device");
    if (Double.isNaN(volume) || Double.isInfinite(volume)) throw new IllegalArgumentException("volume " + volume);
    device.setVolume(volume);
  }

  /** addCastListener. */
  public void o(Cast.Listener listener) {
    if (listener != null) castListeners.add(listener);
  }

  /** removeCastListener. */
  public void s(Cast.Listener listener) {
    castListeners.remove(listener);
  }

  /** setMessageReceivedCallbacks. */
  public void v(String namespace, Cast.MessageReceivedCallback callback) throws IOException {
    checkNamespace(namespace);
    if (!isConnected()) throw new IllegalStateException("not connected to a device");
    messageCallbacks.put(namespace, callback);
  }

  /** removeMessageReceivedCallbacks. */
  public void t(String namespace) throws IOException {
    checkNamespace(namespace);
    messageCallbacks.remove(namespace);
  }

  /** sendMessage: the device gets the message on the namespace. */
  public void u(String namespace, String message) {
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
    h_2 client = remoteMediaClient;
    if (client != null) client.onStatusUpdated();
  }

  @Override
  public void onMessageReceived(String namespace, String message) {
    Cast.MessageReceivedCallback callback = messageCallbacks.get(namespace);
    if (callback != null) callback.onMessageReceived(device, namespace, message);
  }
}
