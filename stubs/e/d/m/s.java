// Stand-in for React Native's ReactPackage (e.d.m.s in the app's build; the same interface as
// com.facebook.react.ReactPackage, which extends it): the native modules and view managers a package
// contributes, created by the ReactInstanceManager (o) for its context.
package e.d.m;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

public interface s {
  List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

  List<ViewManager> createViewManagers(ReactApplicationContext reactContext);
}
