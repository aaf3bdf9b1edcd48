// Stand-in for React Native's com.facebook.react.ReactActivityDelegate: what a ReactActivity hands
// its lifecycle to. onCreate makes the root view (createRootView), starts the component in it and
// shows it; resume/pause/destroy go to the ReactInstanceManager of the application's
// ReactNativeHost.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;
  private ReactRootView reactRootView;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  protected ReactRootView createRootView() {
    return new ReactRootView(activity);
  }

  protected ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) activity.getApplication()).getReactNativeHost();
  }

  public ReactInstanceManager getReactInstanceManager() {
    return getReactNativeHost().getReactInstanceManager();
  }

  protected void onCreate(Bundle savedInstanceState) {
    if (mainComponentName != null) {
      reactRootView = createRootView();
      reactRootView.startReactApplication(getReactInstanceManager(), mainComponentName);
      activity.setContentView(reactRootView);
    }
  }

  protected void onResume() {
    getReactInstanceManager().onHostResume(activity);
  }

  protected void onPause() {
    getReactInstanceManager().onHostPause(activity);
  }

  protected void onDestroy() {
    getReactInstanceManager().onHostDestroy(activity);
  }
}
