// Stand-in for React Native's com.facebook.react.bridge.ReactApplicationContext: the context the
// native modules get. It knows the current activity, dispatches the host lifecycle
// (onHostResume/Pause/Destroy) to the registered LifecycleEventListeners, and hands out the
// RCTDeviceEventEmitter whose events go to the JavaScript side (host.react.JsSide: printed and kept).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import host.react.JsSide;

import java.util.concurrent.CopyOnWriteArraySet;

public class ReactApplicationContext extends ContextWrapper {
  private enum LifecycleState { BEFORE_CREATE, BEFORE_RESUME, RESUMED }

  private final CopyOnWriteArraySet<LifecycleEventListener> lifecycleEventListeners = new CopyOnWriteArraySet<>();
  private final JsSide jsSide;
  private final DeviceEventManagerModule.RCTDeviceEventEmitter deviceEventEmitter;
  private volatile LifecycleState lifecycleState = LifecycleState.BEFORE_CREATE;
  private volatile Activity currentActivity;
  private volatile boolean activeInstance;

  public ReactApplicationContext(Context context) {
    this(context, new JsSide(System.out));
  }

  public ReactApplicationContext(Context context, JsSide jsSide) {
    super(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    this.jsSide = jsSide;
    this.deviceEventEmitter = jsSide::event;
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  /** As in React Native: a listener added while the host is resumed gets onHostResume at once. */
  public void addLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleEventListeners.add(listener);
    if (activeInstance && lifecycleState == LifecycleState.RESUMED) {
      listener.onHostResume();
    }
  }

  public void removeLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleEventListeners.remove(listener);
  }

  public boolean hasActiveCatalystInstance() {
    return activeInstance;
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
      return jsInterface.cast(deviceEventEmitter);
    }
    throw new IllegalArgumentException("no JavaScript module " + jsInterface.getName() + " in this host");
  }

  // The host's side (called by the ReactInstanceManager).

  public JsSide getJsSide() {
    return jsSide;
  }

  public void initializeWithInstance() {
    activeInstance = true;
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
    lifecycleState = LifecycleState.RESUMED;
    jsSide.log("host", "onHostResume (" + lifecycleEventListeners.size() + " listeners)");
    for (LifecycleEventListener listener : lifecycleEventListeners) {
      listener.onHostResume();
    }
  }

  public void onHostPause() {
    lifecycleState = LifecycleState.BEFORE_RESUME;
    jsSide.log("host", "onHostPause (" + lifecycleEventListeners.size() + " listeners)");
    for (LifecycleEventListener listener : lifecycleEventListeners) {
      listener.onHostPause();
    }
  }

  public void onHostDestroy() {
    lifecycleState = LifecycleState.BEFORE_CREATE;
    jsSide.log("host", "onHostDestroy (" + lifecycleEventListeners.size() + " listeners)");
    for (LifecycleEventListener listener : lifecycleEventListeners) {
      listener.onHostDestroy();
    }
    currentActivity = null;
  }
}
