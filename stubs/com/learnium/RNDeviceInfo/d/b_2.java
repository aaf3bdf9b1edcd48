// Stand-in for react-native-device-info's DeviceTypeResolver (com.learnium.RNDeviceInfo.d.b_2 in the
// app's build): d() = isTablet, read from the screen configuration (smallest width of 600dp or more).
package com.learnium.RNDeviceInfo.d;

import android.content.Context;

public class b_2 {
  private final Context context;

  public b_2(Context context) {
    this.context = context;
  }

  public boolean d() {
    return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
  }
}
