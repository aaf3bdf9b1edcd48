// Stand-in for react-native-gesture-handler's RNGestureHandlerEnabledRootView
// (com.swmansion.gesturehandler.react.a in the app's build): the ReactRootView the app's
// activity uses. The gesture handling itself lives in the JavaScript library, which is not here.
package com.swmansion.gesturehandler.react;

import android.content.Context;

import com.facebook.react.ReactRootView;

public class a extends ReactRootView {
  public a(Context context) {
    super(context);
  }
}
