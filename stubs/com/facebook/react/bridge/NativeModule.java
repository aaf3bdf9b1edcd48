// Stand-in for React Native's com.facebook.react.bridge.NativeModule (React Native is not served):
// a module the JavaScript side reaches under getName().
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  /** Called when the host tears the module down. */
  default void invalidate() {
  }
}
