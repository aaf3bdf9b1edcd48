// Stand-in for react-native-gesture-handler's
// com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView: the ReactRootView the app's
// activity uses. The gesture handling itself lives in the JavaScript library, which is not here.
package com.swmansion.gesturehandler.react;

import android.content.Context;

import com.facebook.react.ReactRootView;

public class RNGestureHandlerEnabledRootView extends ReactRootView {
  public RNGestureHandlerEnabledRootView(Context context) {
    super(context);
  }
}
