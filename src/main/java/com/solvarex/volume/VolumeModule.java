package com.solvarex.volume;

import android.app.Activity;
import android.util.Log;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.framework.o;
import com.google.android.gms.cast.framework.p;
import com.google.android.gms.cast.framework.q;

import io.sentry.Sentry;

import java.io.IOException;
import java.util.Objects;

/**
 * Bridges a cast session's volume to JavaScript. It emits "ON_VOLUME_CHANGE" with the session's
 * current value and applies volumes set from JavaScript. All cast calls are posted to the UI
 * thread.
 */
public class VolumeModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
  private final String LOG_TAG = "VolumeModule";
  private final Cast.Listener volumeListener;
  private final q<o> sessionManagerListener;

  public VolumeModule(ReactApplicationContext reactContext) {
    super(reactContext);

    this.sessionManagerListener = new SessionListener();
    // Each callback re-reads the volume from the session and emits it.
    this.volumeListener = new Cast.Listener() {
      @Override
      public void onVolumeChanged() {
        getVolume();
      }
    };
  }

  /**
   * Must be called from JavaScript before session events reach this module. It also registers for
   * host lifecycle events.
   */
  @ReactMethod
  void initModule() {
    runOnUiThread(this::registerListeners);
  }

  @ReactMethod
  public void getVolume() {
    runOnUiThread(this::emitCurrentVolume);
  }

  /**
   * The volume is applied only when a cast session exists; see applyVolume.
   */
  @ReactMethod
  public void setVolume(Float vol, boolean animate) {
    runOnUiThread(() -> applyVolume(vol));
  }

  @Override
  public String getName() {
    return "VolumeModule";
  }

  @Override
  public void onHostResume() {
    // On every resume, the session listener and the volume listener are added again.
    runOnUiThread(this::resumeListeners);
  }

  @Override
  public void onHostPause() {
    // no-op
  }

  @Override
  public void onHostDestroy() {
    // no-op
  }

  /**
   * Work is dropped silently when there is no current activity, so calls made without one have no
   * effect.
   */
  void runOnUiThread(Runnable runnable) {
    if (getCurrentActivity() != null) getCurrentActivity().runOnUiThread(runnable);
  }

  /**
   * Returns null when there is no activity or no session manager.
   */
  com.google.android.gms.cast.framework.e_2 getCastSession() {
    p sessionManager = getSessionManager();
    return sessionManager != null ? sessionManager.d() : null;
  }

  p getSessionManager() {
    Activity activity = getCurrentActivity();
    if (activity != null) {
      return com.google.android.gms.cast.framework.b_2.e(activity).c();
    }
    return null;
  }

  private void sendEvent(String eventName, Object body) {
    getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, body);
  }

  private void attachVolumeListener() {
    try {
      com.google.android.gms.cast.framework.e_2 castSession = getCastSession();
      if (castSession != null) {
        castSession.o(this.volumeListener);
      }
    } catch (Exception e) {
      Sentry.captureException(e);
    }
  }

  private void addVolumeListener() {
    runOnUiThread(this::attachVolumeListener);
  }

  private void emitCurrentVolume() {
    try {
      // Throws when there is no activity. The exception goes to Sentry and nothing is emitted.
      Activity activity = Objects.requireNonNull(getCurrentActivity());
      com.google.android.gms.cast.framework.b_2 castContext = com.google.android.gms.cast.framework.b_2.e(activity);
      p sessionManager = castContext.c();

      com.google.android.gms.cast.framework.e_2 castSession = sessionManager.d();

      if (castSession != null) {
        // Nothing is emitted when there is no session.
        sendEvent("ON_VOLUME_CHANGE", castSession.r());
      }
    } catch (Exception e) {
      Sentry.captureException(e);
    }
  }

  private void registerListeners() {
    try {
      getReactApplicationContext().addLifecycleEventListener(this);

      p sessionManager = getSessionManager();
      if (sessionManager != null) {
        sessionManager.a(this.sessionManagerListener);
      }
    } catch (Exception e) {
      Sentry.captureException(e);
    }
  }

  private void resumeListeners() {
    try {
      p sessionManager = getSessionManager();
      // Unlike registerListeners, this has no null check. A missing session manager is reported to
      // Sentry, and the volume listener is then not attached.
      sessionManager.a(this.sessionManagerListener);

      com.google.android.gms.cast.framework.e_2 castSession = getCastSession();
      if (castSession != null) {
        castSession.o(this.volumeListener);
      }
    } catch (Exception e) {
      Sentry.captureException(e);
    }
  }

  private void detachVolumeListener() {
    try {
      com.google.android.gms.cast.framework.e_2 castSession = getCastSession();
      if (castSession != null) {
        castSession.s(this.volumeListener);
      }
    } catch (Exception e) {
      Sentry.captureException(e);
    }
  }

  private void applyVolume(Float vol) {
    try {

      com.google.android.gms.cast.framework.e_2 castSession = this.getCastSession();
      if (castSession != null) {
        // The volume is set only when q() returns non-null; otherwise the attempt is only logged.
        if (castSession.q() != null) {
          try {
            castSession.w(vol.floatValue());
          } catch (IOException e) {
            Log.d(LOG_TAG, "Failed to set device volume");
          }
        } else {
          Log.d(LOG_TAG, "Tried to setVolume but remoteMediaClient is not available");
        }
      }

    } catch (Exception e) {
      Sentry.captureException(e);
    }
  }

  private void removeVolumeListener() {
    runOnUiThread(this::detachVolumeListener);
  }

  /**
   * Callbacks c and a detach the volume listener, and f and d attach it; the rest ignore the
   * event. Attach and detach are both posted to the UI thread.
   */
  private class SessionListener implements q<o> {
    @Override
    public void b(o session, String sessionId) {
      // no-op
    }

    @Override public void c(o session, int code) {
      removeVolumeListener();
    }

    @Override public void f(o session, boolean flag) {
      addVolumeListener();
    }

    @Override public void g(o session, int code) {
      // no-op
    }

    @Override public void h(o session) {
      // no-op
    }

    @Override public void d(o session, String sessionId) {
      addVolumeListener();
    }

    @Override public void i(o session) {
      // no-op
    }

    @Override public void e(o session, int code) {
      // no-op
    }

    @Override public void a(o session, int errorCode) {
      removeVolumeListener();
    }
  }
}
