// Stand-in for react-native-device-info's com.learnium.RNDeviceInfo.resolver.DeviceTypeResolver:
// isTablet, read from the screen configuration (smallest width of 600dp or more).
package com.learnium.RNDeviceInfo.resolver;

import android.content.Context;

public class DeviceTypeResolver {
  private final Context context;

  public DeviceTypeResolver(Context context) {
    this.context = context;
  }

  public boolean isTablet() {
    return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
  }
}
