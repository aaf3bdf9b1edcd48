package com.solvarex;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.solvarex.network.NetworkModule;

import e.d.m.f_2;
import e.d.m.m;
import e.d.m.r;
import e.d.m.s;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The application of the host tests while MainApplication is out of the build (its package list
 * needs the Cast and SDK modules): a ReactApplication like it, whose host lists the app's modules
 * that build now.
 */
public class ReactTestApplication extends Application implements m {
  private final r reactNativeHost = new r(this) {
    @Override
    public boolean k() {
      return false;
    }

    @Override
    protected List<s> g() {
      List<s> packages = new f_2(this).a();
      packages.add(new s() {
        @Override
        public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
          return Arrays.asList(new NavigationBarAndroid(reactContext), new NetworkModule(reactContext));
        }

        @Override
        public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
          return Collections.emptyList();
        }
      });
      return packages;
    }
  };

  @Override
  public r a() {
    return reactNativeHost;
  }
}
