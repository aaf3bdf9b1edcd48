/*
 * Gives JavaScript two device helpers: getDRMLevel reports the "securityLevel" property of a
 * MediaDrm opened with the stored scheme UUID, and openSettings launches the system settings
 * screen from the current activity. getDRMLevel resolves and never rejects: it returns the
 * property string on success, and an empty string below API 18 or when any step throws.
 */
package com.solvarex.utils;

import android.content.Intent;
import android.media.MediaDrm;
import android.os.Build;
import android.provider.Settings;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.UUID;

public class UtilsModule extends ReactContextBaseJavaModule {

  /**
   * The scheme UUID handed to the MediaDrm constructor in getDRMLevel.
   */
  private UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

  public UtilsModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "UtilsModule";
  }

  private void sendEvent(String eventName,
    Object params) {
    getReactApplicationContext()
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(eventName, params);
  }

  @ReactMethod
  public void getDRMLevel(Promise promise) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      try {
        MediaDrm mediaDrm = new MediaDrm(WIDEVINE_UUID);
        String result;
        // The finally block releases the MediaDrm even when the property read throws; that
        // exception then reaches the outer catch and ends in the empty-string result.
        try {
          result = mediaDrm.getPropertyString("securityLevel");
        } finally {
          mediaDrm.release();
        }
        promise.resolve(result);
        return;
      } catch (Exception e) {
      }
    }
    promise.resolve("");
  }

  @ReactMethod
  public void openSettings() {
    Intent intent = new Intent(Settings.ACTION_SETTINGS);
    // The intent carries no extras or flags and is started from the current activity.
    getReactApplicationContext().getCurrentActivity().startActivity(intent);
  }
}
