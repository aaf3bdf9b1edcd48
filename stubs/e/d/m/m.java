// Stand-in for React Native's ReactApplication (e.d.m.m in the app's build): the Application that
// owns the ReactNativeHost; a() = getReactNativeHost.
package e.d.m;

public interface m {
  r a();
}
