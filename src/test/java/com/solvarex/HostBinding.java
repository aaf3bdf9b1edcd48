package com.solvarex;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The system's part of starting and binding to a service, as the host does it (robolectric.properties installs
 * it): the app's own service is created if it isn't running, then started, or the connection gets the binder that
 * its onBind returns.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostBinding extends ShadowContextImpl {

  @Implementation
  @Override
  protected ComponentName startService(Intent intent) {
    return AppStart.start(intent);
  }

  @Implementation
  @Override
  protected ComponentName startForegroundService(Intent intent) {
    return AppStart.start(intent);
  }

  @Implementation
  @Override
  protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
    return AppStart.bind(intent, connection);
  }
}
