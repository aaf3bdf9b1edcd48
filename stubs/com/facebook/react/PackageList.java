// Stand-in for React Native's autolinked com.facebook.react.PackageList: getPackages gives the
// packages of the React Native libraries linked into the app. The list is
// generated from the JavaScript project's node_modules, which is not part of this repository and
// whose libraries are not served, so it lists none; it is mutable, as the app appends its own.
package com.facebook.react;

import java.util.ArrayList;

public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>();
  }
}
