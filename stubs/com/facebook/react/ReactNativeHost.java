// Stand-in for React Native's com.facebook.react.ReactNativeHost. The app subclasses it
// (getUseDeveloperSupport, getPackages, getJSMainModuleName); getReactInstanceManager is made once
// from those packages.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
  private final Application application;
  private ReactInstanceManager reactInstanceManager;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  public abstract boolean getUseDeveloperSupport();

  protected abstract List<ReactPackage> getPackages();

  protected String getJSMainModuleName() {
    return "index.android";
  }

  public synchronized ReactInstanceManager getReactInstanceManager() {
    if (reactInstanceManager == null) {
      reactInstanceManager =
          new ReactInstanceManager(application, getPackages(), getJSMainModuleName(), getUseDeveloperSupport());
    }
    return reactInstanceManager;
  }
}
