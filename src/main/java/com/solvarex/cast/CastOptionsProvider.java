/*
 * Supplies the Cast framework with options whose receiver app id comes from the RECEIVER_APP_ID
 * entry in the application's meta-data. GoogleCastModule reads the same key for its own
 * CastContext setup.
 */
package com.solvarex.cast;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

/**
 * Builds the cast options with the receiver app id read from the
 * application's meta-data.
 */
@SuppressWarnings("unused")
public class CastOptionsProvider implements OptionsProvider {
  @Override
  public CastOptions getCastOptions(Context context) {
    // Stays the empty string when the package lookup throws NameNotFoundException. That exception
    // is only logged, and the builder then receives the empty id.
    String receiverApplicationId = "";
    try {
      ApplicationInfo app = context.getPackageManager().getApplicationInfo(
              context.getPackageName(), PackageManager.GET_META_DATA);
      Bundle bundle = app.metaData;
      receiverApplicationId = bundle.getString("RECEIVER_APP_ID");
    } catch (PackageManager.NameNotFoundException e) {
      Log.d("CastOptionsProvider", "Exception while fetching cast receiver app id", e);
    }
    CastOptions.Builder builder = new CastOptions.Builder();
    builder.setReceiverApplicationId(receiverApplicationId);
    return builder.build();
  }

  @Override
  public List<SessionProvider> getAdditionalSessionProviders(Context context) {
    // No session providers are added beyond the framework's own.
    return null;
  }
}
