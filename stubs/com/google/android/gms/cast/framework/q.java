/*
 * Stand-in for com.google.android.gms.cast.framework.SessionManagerListener (play-services-cast-framework, not
 * served), under the app's short names. Which letter is which event follows what the app's listeners do with them.
 */
package com.google.android.gms.cast.framework;

public interface q<T extends o> {
  /** onSessionSuspended (reason 1 = service disconnected, 2 = network lost). */
  void a(T session, int reason);

  /** onSessionResuming. */
  void b(T session, String sessionId);

  /** onSessionEnded. */
  void c(T session, int error);

  /** onSessionStarted. */
  void d(T session, String sessionId);

  /** onSessionStartFailed. */
  void e(T session, int error);

  /** onSessionResumed. */
  void f(T session, boolean wasSuspended);

  /** onSessionResumeFailed. */
  void g(T session, int error);

  /** onSessionStarting. */
  void h(T session);

  /** onSessionEnding. */
  void i(T session);
}
