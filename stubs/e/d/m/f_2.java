// Stand-in for React Native's autolinked PackageList (e.d.m.f_2 in the app's build): a() =
// getPackages, the packages of the React Native libraries linked into the app. The list is
// generated from the JavaScript project's node_modules, which is not part of this repository and
// whose libraries are not served, so it lists none; it is mutable, as the app appends its own.
package e.d.m;

import java.util.ArrayList;

public class f_2 {
  public f_2(r reactNativeHost) {
  }

  public ArrayList<s> a() {
    return new ArrayList<>();
  }
}
