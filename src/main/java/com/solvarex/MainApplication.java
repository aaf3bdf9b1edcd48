/*
 * Application class that owns a single ReactNativeHost. The host runs the JavaScript bundle index
 * without developer support and loads the autolinked packages plus AppNativeModulePackage and
 * AsyncStoragePackage. onCreate initialises SoLoader and then fetches the host's
 * ReactInstanceManager to hand to initFlipper.
 */
package com.solvarex;

import android.app.Application;
import android.content.Context;

import com.facebook.soloader.SoLoader;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage;

import java.util.List;

/**
 * Exposes reactNativeHost through getReactNativeHost(); onCreate reads it again via
 * getReactNativeHost().getReactInstanceManager().
 */
public class MainApplication extends Application implements ReactApplication {
  private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      // Developer support is off in every build, because this returns a constant rather than
      // reading a build flag.
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      @SuppressWarnings("UnnecessaryLocalVariable")
      List<ReactPackage> packages = new PackageList(this).getPackages();

      // Appended after the list built by PackageList, so these two packages always come last.
      packages.add(new AppNativeModulePackage());
      packages.add(new AsyncStoragePackage());
      return packages;
    }

    @Override
    protected String getJSMainModuleName() {
      return "index";
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Runs before the next line asks the host for its instance manager, which is built from
    // getPackages.
    SoLoader.init(this, false);
    initFlipper(this, getReactNativeHost().getReactInstanceManager());
  }

  private static void initFlipper(Context context, ReactInstanceManager reactInstanceManager) {
  }
}
