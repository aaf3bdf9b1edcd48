/*
 * Stand-in for com.google.android.gms.cast.framework.OptionsProvider (play-services-cast-framework, not served),
 * under the app's short name. CastContext (b_2) creates the class named by the manifest meta-data
 * com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface f_2 {
  c_2 getCastOptions(Context context);

  List<r> getAdditionalSessionProviders(Context context);
}
