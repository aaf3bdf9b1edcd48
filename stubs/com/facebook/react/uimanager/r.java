// Stand-in for React Native's PixelUtil (com.facebook.react.uimanager.r in the app's build):
// a = toDIPFromPixel, b = toPixelFromDIP, over the display density.
package com.facebook.react.uimanager;

import android.content.res.Resources;

public class r {
  public static float a(float value) {
    return value / Resources.getSystem().getDisplayMetrics().density;
  }

  public static float b(double value) {
    return (float) (value * Resources.getSystem().getDisplayMetrics().density);
  }
}
