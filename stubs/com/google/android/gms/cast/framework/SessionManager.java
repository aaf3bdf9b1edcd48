/*
 * Stand-in for com.google.android.gms.cast.framework.SessionManager (play-services-cast-framework, not served).
 * It starts a CastSession when a Cast device route is selected in the
 * MediaRouter, ends it when the route is unselected or on endCurrentSession, and tells its listeners
 * (starting, started; ending, ended) at once on the calling thread.
 */
package com.google.android.gms.cast.framework;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
  private final CastContext castContext;
  private final MediaRouter router;
  private final List<SessionManagerListener<Session>> listeners = new ArrayList<>();
  private CastSession current;

  SessionManager(CastContext castContext, MediaRouter router) {
    this.castContext = castContext;
    this.router = router;
    MediaRouteSelector.Builder selector = new MediaRouteSelector.Builder();
    selector.addControlCategory(MediaRouter.CATEGORY_CAST);
    router.addCallback(selector.build(), new MediaRouter.Callback() {
      @Override
      public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
        if (route.getCastDevice() != null) startSession(route);
      }

      @Override
      public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
        if (current != null && current.getRoute() == route) endSession(true, false);
      }
    }, 0);
  }

  /** A listener added again is kept once. */
  public void addSessionManagerListener(SessionManagerListener<Session> listener) {
    if (listener == null) throw new IllegalArgumentException("listener must not be null");
    if (!listeners.contains(listener)) listeners.add(listener);
  }

  public <T extends Session> void removeSessionManagerListener(SessionManagerListener<? super T> listener,
                                                               Class<T> sessionClass) {
    listeners.remove(listener);
  }

  /** Null when no session is connected. */
  public CastSession getCurrentCastSession() {
    return current;
  }

  /** With stopCasting the receiver app on the device stops too. */
  public void endCurrentSession(boolean stopCasting) {
    endSession(stopCasting, true);
  }

  private void startSession(MediaRouter.RouteInfo route) {
    CastSession session = new CastSession(route.getCastDevice(), castContext.getReceiverApplicationId(), route);
    current = session;
    for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) listener.onSessionStarting(session);
    session.start();
    for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) {
      listener.onSessionStarted(session, session.getSessionId());
    }
  }

  private void endSession(boolean stopCasting, boolean unselectRoute) {
    CastSession session = current;
    if (session == null) return;
    for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) listener.onSessionEnding(session);
    session.end(stopCasting);
    current = null;
    if (unselectRoute) router.selectRoute(router.getDefaultRoute());
    for (SessionManagerListener<Session> listener : new ArrayList<>(listeners)) listener.onSessionEnded(session, 0);
  }
}
