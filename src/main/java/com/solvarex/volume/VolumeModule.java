/*
 * Bridges cast-device volume between JavaScript and the Cast framework. initModule registers the
 * lifecycle hook and a session listener, getVolume emits "ON_VOLUME_CHANGE" with the current
 * session volume, and setVolume changes that volume. The work is posted to the current activity's
 * UI thread and dropped when no activity is attached. A Cast.Listener on the live cast session
 * turns device volume changes into the same event, and SessionListener attaches or detaches it as
 * sessions start, resume, suspend or end. onHostResume re-adds both listeners, but only after
 * initModule has added the lifecycle hook. Exceptions inside the posted work are reported to
 * Sentry instead of being thrown.
 */
package com.solvarex.volume;

import android.app.Activity;
import android.util.Log;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import io.sentry.Sentry;

import java.io.IOException;
import java.util.Objects;

public class VolumeModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
  private final String LOG_TAG = "VolumeModule";
  /**
   * The same instance is added and removed, so removeCastListener targets exactly what
   * addCastListener registered.
   */
  private final Cast.Listener volumeListener;
  private final SessionManagerListener<Session> sessionManagerListener;

  public VolumeModule(ReactApplicationContext reactContext) {
    super(reactContext);

    // One SessionListener instance is shared by registerListeners and resumeListeners.
    this.sessionManagerListener = new SessionListener();
    this.volumeListener = new Cast.Listener() {
      @Override
      public void onVolumeChanged() {
        // A volume change re-reads the volume through getVolume, which posts the read and emit to
        // the UI thread.
        getVolume();
      }
    };
  }

  @ReactMethod
  void initModule() {
    // Must be called from JavaScript before onHostResume can fire for this module, because
    // addLifecycleEventListener runs inside registerListeners.
    runOnUiThread(this::registerListeners);
  }

  @ReactMethod
  public void getVolume() {
    runOnUiThread(this::emitCurrentVolume);
  }

  @ReactMethod
  public void setVolume(Float vol, boolean animate) {
    // A null vol throws inside applyVolume at floatValue and is caught there and reported to
    // Sentry.
    runOnUiThread(() -> applyVolume(vol));
  }

  @Override
  public String getName() {
    return "VolumeModule";
  }

  @Override
  public void onHostResume() {
    // Runs on every resume and re-adds the session listener and the volume listener each time.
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

  void runOnUiThread(Runnable runnable) {
    // The runnable is silently dropped without an activity. For example, getVolume called with no
    // current activity emits nothing.
    if (getCurrentActivity() != null) getCurrentActivity().runOnUiThread(runnable);
  }

  CastSession getCastSession() {
    SessionManager sessionManager = getSessionManager();
    // Returns null when there is no activity or no current cast session.
    return sessionManager != null ? sessionManager.getCurrentCastSession() : null;
  }

  SessionManager getSessionManager() {
    Activity activity = getCurrentActivity();
    if (activity != null) {
      return CastContext.getSharedInstance(activity).getSessionManager();
    }
    return null;
  }

  private void sendEvent(String eventName, Object body) {
    getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, body);
  }

  private void attachVolumeListener() {
    try {
      CastSession castSession = getCastSession();
      if (castSession != null) {
        castSession.addCastListener(this.volumeListener);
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
      // With no activity, requireNonNull throws and the catch below reports it to Sentry.
      Activity activity = Objects.requireNonNull(getCurrentActivity());
      CastContext castContext = CastContext.getSharedInstance(activity);
      SessionManager sessionManager = castContext.getSessionManager();

      CastSession castSession = sessionManager.getCurrentCastSession();

      // Without a cast session no event is sent, so JavaScript receives nothing rather than a
      // default volume.
      if (castSession != null) {
        sendEvent("ON_VOLUME_CHANGE", castSession.getVolume());
      }
    } catch (Exception e) {
      Sentry.captureException(e);
    }
  }

  private void registerListeners() {
    try {
      // The lifecycle hook is added even when no session manager is found; the session listener is
      // then added on the next onHostResume.
      getReactApplicationContext().addLifecycleEventListener(this);

      SessionManager sessionManager = getSessionManager();
      if (sessionManager != null) {
        sessionManager.addSessionManagerListener(this.sessionManagerListener);
      }
    } catch (Exception e) {
      Sentry.captureException(e);
    }
  }

  private void resumeListeners() {
    try {
      SessionManager sessionManager = getSessionManager();
      sessionManager.addSessionManagerListener(this.sessionManagerListener);

      // Attaches the volume listener to a session that is already current at resume time.
      CastSession castSession = getCastSession();
      if (castSession != null) {
        castSession.addCastListener(this.volumeListener);
      }
    } catch (Exception e) {
      Sentry.captureException(e);
    }
  }

  private void detachVolumeListener() {
    try {
      CastSession castSession = getCastSession();
      if (castSession != null) {
        castSession.removeCastListener(this.volumeListener);
      }
    } catch (Exception e) {
      Sentry.captureException(e);
    }
  }

  private void applyVolume(Float vol) {
    try {

      CastSession castSession = this.getCastSession();
      if (castSession != null) {
        // The volume is set only when getRemoteMediaClient() returns non-null; otherwise the attempt
        // is only logged.
        if (castSession.getRemoteMediaClient() != null) {
          try {
            castSession.setVolume(vol.floatValue());
          } catch (IOException e) {
            // A failed volume change is only logged here and not reported to Sentry, unlike the
            // outer catch.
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
   * onSessionEnded and onSessionSuspended detach the volume listener, and onSessionResumed and
   * onSessionStarted attach it; the rest ignore the event. Attach and detach are both posted to the
   * UI thread.
   */
  private class SessionListener implements SessionManagerListener<Session> {
    @Override
    public void onSessionResuming(Session session, String sessionId) {
      // no-op
    }

    @Override public void onSessionEnded(Session session, int code) {
      removeVolumeListener();
    }

    @Override public void onSessionResumed(Session session, boolean flag) {
      addVolumeListener();
    }

    @Override public void onSessionResumeFailed(Session session, int code) {
      // no-op
    }

    @Override public void onSessionStarting(Session session) {
      // no-op
    }

    @Override public void onSessionStarted(Session session, String sessionId) {
      addVolumeListener();
    }

    @Override public void onSessionEnding(Session session) {
      // no-op
    }

    @Override public void onSessionStartFailed(Session session, int code) {
      // no-op
    }

    @Override public void onSessionSuspended(Session session, int errorCode) {
      removeVolumeListener();
    }
  }
}
