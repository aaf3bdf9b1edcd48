/*
 * Gives JavaScript two calls that toggle immersive full-screen mode on the current activity's
 * window. hideSystemUI and showSystemUI each look up the activity and post the change to its UI
 * thread. Both do nothing when no activity is attached.
 */
package com.solvarex;

import android.app.Activity;
import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class NavigationBarAndroid extends ReactContextBaseJavaModule {
  public NavigationBarAndroid(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "NavigationBarAndroid";
  }

  @ReactMethod
  public void hideSystemUI() {
    Activity activity = getCurrentActivity();
    if (activity != null) {
      View decorView = activity.getWindow().getDecorView();
      // React methods run off the main thread, so the flag change is posted to the UI thread,
      // where views may be touched.
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          int uiOptions =  View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                  | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Hide navigation bar
                  | View.SYSTEM_UI_FLAG_FULLSCREEN // Hide status bar
                  | View.SYSTEM_UI_FLAG_IMMERSIVE;
          decorView.setSystemUiVisibility(uiOptions);
        }

      });
    }
  }

  @ReactMethod
  public void showSystemUI() {
    Activity activity = getCurrentActivity();
    if (activity != null) {
      View decorView = activity.getWindow().getDecorView();
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Setting only SYSTEM_UI_FLAG_VISIBLE replaces every flag that hideSystemUI set,
          // bringing both bars back.
          int uiOptions =  View.SYSTEM_UI_FLAG_VISIBLE;
          decorView.setSystemUiVisibility(uiOptions);
        }

      });
    }
  }

}
