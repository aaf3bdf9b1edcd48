// Stand-in for @react-native-async-storage's AsyncStorageModule, the module that the project's
// AsyncStoragePackage registers (the library is not served). Only its
// JavaScript name: the storage calls come from the library's JavaScript, which is not here.
package com.reactnativecommunity.asyncstorage;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public final class AsyncStorageModule extends ReactContextBaseJavaModule {
  public AsyncStorageModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "RNCAsyncStorage";
  }
}
