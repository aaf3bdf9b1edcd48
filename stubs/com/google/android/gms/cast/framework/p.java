/*
 * Stand-in for com.google.android.gms.cast.framework.SessionManager (play-services-cast-framework, not served),
 * under the app's short name. It starts a CastSession (e_2) when a Cast device route is selected in the
 * MediaRouter, ends it when the route is unselected or on endCurrentSession, and tells its listeners
 * (starting, started; ending, ended) at once on the calling thread.
 */
package com.google.android.gms.cast.framework;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import java.util.ArrayList;
import java.util.List;

public class p {
  private final b_2 castContext;
  private final MediaRouter router;
  private final List<q<o>> listeners = new ArrayList<>();
  private e_2 current;

  p(b_2 castContext, MediaRouter router) {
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

  /** addSessionManagerListener; a listener added again is kept once. */
  public void a(q<o> listener) {
    if (listener == null) throw new IllegalArgumentException("listener must not be null");
    if (!listeners.contains(listener)) listeners.add(listener);
  }

  /** removeSessionManagerListener. */
  public <T extends o> void f(q<? super T> listener, Class<T> sessionClass) {
    listeners.remove(listener);
  }

  /** getCurrentCastSession: null when no session is connected. */
  public e_2 d() {
    return current;
  }

  /** endCurrentSession; with stopCasting the receiver app on the device stops too. */
  public void c(boolean stopCasting) {
    endSession(stopCasting, true);
  }

  private void startSession(MediaRouter.RouteInfo route) {
    e_2 session = new e_2(route.getCastDevice(), castContext.getReceiverApplicationId(), route);
    current = session;
    for (q<o> listener : new ArrayList<>(listeners)) listener.h(session);
    session.start();
    for (q<o> listener : new ArrayList<>(listeners)) listener.d(session, session.getSessionId());
  }

  private void endSession(boolean stopCasting, boolean unselectRoute) {
    e_2 session = current;
    if (session == null) return;
    for (q<o> listener : new ArrayList<>(listeners)) listener.i(session);
    session.end(stopCasting);
    current = null;
    if (unselectRoute) router.selectRoute(router.getDefaultRoute());
    for (q<o> listener : new ArrayList<>(listeners)) listener.c(session, 0);
  }
}
