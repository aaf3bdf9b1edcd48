// Stand-in for React Native's ReactActivityDelegate (e.d.m.k in the app's build): what a
// ReactActivity (j_2) hands its lifecycle to. onCreate makes the root view (c() =
// createRootView), starts the component in it and shows it; resume/pause/destroy go to the
// ReactInstanceManager of the application's ReactNativeHost.
package e.d.m;

import android.app.Activity;
import android.os.Bundle;

public class k {
  private final Activity activity;
  private final String mainComponentName;
  private v reactRootView;

  public k(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  protected v c() {
    return new v(activity);
  }

  protected r getReactNativeHost() {
    return ((m) activity.getApplication()).a();
  }

  public o getReactInstanceManager() {
    return getReactNativeHost().h();
  }

  protected void onCreate(Bundle savedInstanceState) {
    if (mainComponentName != null) {
      reactRootView = c();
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
