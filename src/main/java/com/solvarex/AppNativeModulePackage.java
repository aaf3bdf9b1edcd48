/*
 * Registers the app's own native modules with React Native. createNativeModules builds six
 * modules, each given the same application context. createViewManagers supplies none, so this
 * package adds no native views.
 */
package com.solvarex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.solvarex.cast.GoogleCastModule;
import com.solvarex.downloads.Download2GoModule;
import com.solvarex.network.NetworkModule;
import com.solvarex.utils.UtilsModule;
import com.solvarex.volume.VolumeModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppNativeModulePackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // A fresh list and fresh module instances are built on each call. MainApplication appends this
    // package after the autolinked packages.
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new GoogleCastModule(reactContext));
    modules.add(new VolumeModule(reactContext));
    modules.add(new Download2GoModule(reactContext));
    modules.add(new NavigationBarAndroid(reactContext));
    modules.add(new NetworkModule(reactContext));
    modules.add(new UtilsModule(reactContext));
    return modules;
  }

  @Override
  public List<ViewManager> createViewManagers(
          ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
