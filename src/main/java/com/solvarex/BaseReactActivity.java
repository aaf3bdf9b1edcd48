/*
 * Base activity that runs the JavaScript component SolvaRex inside a gesture-handler root view.
 * Its delegate replaces the default ReactRootView with RNGestureHandlerEnabledRootView, and
 * MainActivity inherits both.
 */
package com.solvarex;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;

public class BaseReactActivity extends ReactActivity {

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName()) {
      @Override
      protected ReactRootView createRootView() {
        return new com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView(BaseReactActivity.this);
      }
    };
  }

  @Override
  protected String getMainComponentName() {
    // Fixed name that createReactActivityDelegate() also hands to the delegate it builds.
    return "SolvaRex";
  }
}
