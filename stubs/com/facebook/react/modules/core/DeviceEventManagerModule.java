// Stand-in for React Native's com.facebook.react.modules.core.DeviceEventManagerModule: only its
// JavaScript-module interface RCTDeviceEventEmitter, through which modules send events to JavaScript
// (ReactApplicationContext.getJSModule hands out the host's implementation).
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {
  private DeviceEventManagerModule() {
  }

  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
