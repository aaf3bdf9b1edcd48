// Stand-in for React Native's com.facebook.react.ReactInstanceManager. It makes the
// ReactApplicationContext and the native modules of the host's packages (once, when the first root
// view starts or the host asks), "runs" the JavaScript app (the bundle is not part of this
// repository: the JavaScript side is host.react.JsSide/JsCalls), and passes the activity lifecycle
// on to the context.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactInstanceManager {
  private final Application application;
  private final List<ReactPackage> packages;
  private final String jsMainModuleName;
  private final boolean useDeveloperSupport;
  private ReactApplicationContext currentReactContext;
  private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
  private final List<ViewManager> viewManagers = new ArrayList<>();
  private Activity currentActivity;
  private boolean resumed;

  ReactInstanceManager(Application application, List<ReactPackage> packages, String jsMainModuleName,
                       boolean useDeveloperSupport) {
    this.application = application;
    this.packages = new ArrayList<>(packages);
    this.jsMainModuleName = jsMainModuleName;
    this.useDeveloperSupport = useDeveloperSupport;
  }

  public synchronized ReactApplicationContext getCurrentReactContext() {
    return currentReactContext;
  }

  /** Makes the context and the modules of every package, in package order (a later module of the same name replaces an earlier one). */
  public synchronized ReactApplicationContext createReactContext() {
    if (currentReactContext == null) {
      ReactApplicationContext reactContext = new ReactApplicationContext(application);
      for (ReactPackage reactPackage : packages) {
        for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
          nativeModules.put(module.getName(), module);
        }
        viewManagers.addAll(reactPackage.createViewManagers(reactContext));
      }
      reactContext.initializeWithInstance();
      currentReactContext = reactContext;
      reactContext.getJsSide().log("host", "bundle \"" + jsMainModuleName + "\" (not in this repository), developer support "
          + useDeveloperSupport + ", modules " + nativeModules.keySet());
      if (resumed) {
        reactContext.onHostResume(currentActivity);
      }
    }
    return currentReactContext;
  }

  /** The native modules by their JavaScript names; empty until the context is made. */
  public synchronized Map<String, NativeModule> getNativeModules() {
    return Collections.unmodifiableMap(new LinkedHashMap<>(nativeModules));
  }

  void runApplication(String moduleName) {
    createReactContext().getJsSide().log("host", "runApplication " + moduleName);
  }

  public synchronized void onHostResume(Activity activity) {
    currentActivity = activity;
    resumed = true;
    if (currentReactContext != null) {
      currentReactContext.onHostResume(activity);
    }
  }

  public synchronized void onHostPause(Activity activity) {
    resumed = false;
    if (currentReactContext != null && activity == currentActivity) {
      currentReactContext.onHostPause();
    }
  }

  public synchronized void onHostDestroy(Activity activity) {
    if (activity == currentActivity) {
      resumed = false;
      currentActivity = null;
      if (currentReactContext != null) {
        currentReactContext.onHostDestroy();
      }
    }
  }
}
