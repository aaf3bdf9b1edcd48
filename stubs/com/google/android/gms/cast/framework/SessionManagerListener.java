/*
 * Stand-in for com.google.android.gms.cast.framework.SessionManagerListener (play-services-cast-framework, not
 * served).
 */
package com.google.android.gms.cast.framework;

public interface SessionManagerListener<T extends Session> {
  /** Reason 1 = service disconnected, 2 = network lost. */
  void onSessionSuspended(T session, int reason);

  void onSessionResuming(T session, String sessionId);

  void onSessionEnded(T session, int error);

  void onSessionStarted(T session, String sessionId);

  void onSessionStartFailed(T session, int error);

  void onSessionResumed(T session, boolean wasSuspended);

  void onSessionResumeFailed(T session, int error);

  void onSessionStarting(T session);

  void onSessionEnding(T session);
}
