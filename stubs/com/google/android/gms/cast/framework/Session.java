/*
 * Stand-in for com.google.android.gms.cast.framework.Session (play-services-cast-framework, not served): the base
 * of CastSession and the type SessionManagerListener is given.
 */
package com.google.android.gms.cast.framework;

import java.util.UUID;

public abstract class Session {
  private final String sessionId = UUID.randomUUID().toString();
  private boolean connected;

  public String getSessionId() {
    return sessionId;
  }

  public synchronized boolean isConnected() {
    return connected;
  }

  synchronized void setConnected(boolean connected) {
    this.connected = connected;
  }
}
