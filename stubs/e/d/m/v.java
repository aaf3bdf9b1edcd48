// Stand-in for React Native's ReactRootView (e.d.m.v in the app's build): the activity's content
// view, in which the ReactInstanceManager (o) starts the JavaScript app by its component name.
package e.d.m;

import android.content.Context;
import android.widget.FrameLayout;

public class v extends FrameLayout {
  public v(Context context) {
    super(context);
  }

  public void startReactApplication(o reactInstanceManager, String moduleName) {
    reactInstanceManager.runApplication(moduleName);
  }
}
