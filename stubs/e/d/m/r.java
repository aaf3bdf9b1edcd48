// Stand-in for React Native's ReactNativeHost (e.d.m.r in the app's build). The app subclasses it:
// k() = getUseDeveloperSupport, g() = getPackages, e() = getJSMainModuleName; h() =
// getReactInstanceManager, made once from those packages.
package e.d.m;

import android.app.Application;

import java.util.List;

public abstract class r {
  private final Application application;
  private o reactInstanceManager;

  protected r(Application application) {
    this.application = application;
  }

  public abstract boolean k();

  protected abstract List<s> g();

  protected String e() {
    return "index.android";
  }

  public synchronized o h() {
    if (reactInstanceManager == null) {
      reactInstanceManager = new o(application, g(), e(), k());
    }
    return reactInstanceManager;
  }
}
