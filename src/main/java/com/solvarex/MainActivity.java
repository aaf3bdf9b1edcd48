/*
 * Activity that locks orientation by device type, landscape on tablets and portrait otherwise, and
 * obtains the shared CastContext at startup.
 */
package com.solvarex;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

public class MainActivity extends BaseReactActivity {
  private boolean isTablet(Context context) {
    return new com.learnium.RNDeviceInfo.resolver.DeviceTypeResolver(context).isTablet();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Passing null means the superclass restores no saved instance state.
    super.onCreate(null);

    if (isTablet(this)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    com.google.android.gms.cast.framework.CastContext.getSharedInstance(this);
  }
}
