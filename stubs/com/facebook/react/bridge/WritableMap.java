// Stand-in for React Native's com.facebook.react.bridge.WritableMap: a map a module fills for the
// JavaScript side.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
  void putString(String key, String value);

  void putBoolean(String key, boolean value);
}
