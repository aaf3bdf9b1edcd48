// Stand-in for react-native-gesture-handler's RNGestureHandlerEnabledRootView
// (com.swmansion.gesturehandler.react.a in the app's build): the React root view (e.d.m.v) the app's
// activity uses. The gesture handling itself lives in the JavaScript library, which is not here.
package com.swmansion.gesturehandler.react;

import android.content.Context;

import e.d.m.v;

public class a extends v {
  public a(Context context) {
    super(context);
  }
}
