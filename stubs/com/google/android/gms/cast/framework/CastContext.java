/*
 * Stand-in for com.google.android.gms.cast.framework.CastContext (play-services-cast-framework, not served).
 * Like the real one it is created once per process, reads the manifest meta-data
 * com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME, builds that OptionsProvider and takes the
 * receiver app id from its CastOptions. Its SessionManager starts a CastSession when a Cast device route is
 * selected in the MediaRouter.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.mediarouter.media.MediaRouter;

public class CastContext {
  public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY =
          "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

  private static CastContext instance;

  private final SessionManager sessionManager;
  private String receiverApplicationId;

  private CastContext(Context context) {
    CastOptions options = readOptionsProvider(context).getCastOptions(context);
    receiverApplicationId = options.getReceiverApplicationId();
    sessionManager = new SessionManager(this, MediaRouter.getInstance(context));
  }

  public static synchronized CastContext getSharedInstance(Context context) {
    if (instance == null) instance = new CastContext(context.getApplicationContext());
    return instance;
  }

  /** Stand-in: drops the shared CastContext and the MediaRouter with its routes (a test starts with this). */
  public static synchronized void reset() {
    instance = null;
    MediaRouter.reset();
  }

  private static OptionsProvider readOptionsProvider(Context context) {
    String className;
    try {
      ApplicationInfo app = context.getPackageManager().getApplicationInfo(
              context.getPackageName(), PackageManager.GET_META_DATA);
      Bundle metaData = app.metaData;
      className = metaData != null ? metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY) : null;
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalStateException("Failed to read the application's meta-data", e);
    }
    if (className == null) {
      throw new IllegalStateException("The fully qualified name of the OptionsProvider implementation must be given "
              + "as meta-data " + OPTIONS_PROVIDER_CLASS_NAME_KEY + " in AndroidManifest.xml");
    }
    try {
      return Class.forName(className).asSubclass(OptionsProvider.class).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException | ClassCastException e) {
      throw new IllegalStateException("Failed to create the OptionsProvider " + className, e);
    }
  }

  public SessionManager getSessionManager() {
    return sessionManager;
  }

  /** The receiver app that sessions started from now on launch. */
  public synchronized void setReceiverApplicationId(String applicationId) {
    receiverApplicationId = applicationId;
  }

  /** CastOptions' receiver app id, or the one set with setReceiverApplicationId. */
  public synchronized String getReceiverApplicationId() {
    return receiverApplicationId;
  }
}
