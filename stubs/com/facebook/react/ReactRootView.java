// Stand-in for React Native's com.facebook.react.ReactRootView: the activity's content view, in
// which the ReactInstanceManager starts the JavaScript app by its component name.
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
  public ReactRootView(Context context) {
    super(context);
  }

  public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName) {
    reactInstanceManager.runApplication(moduleName);
  }
}
