// Stand-in for React Native's com.facebook.react.bridge.WritableNativeMap: the map behind
// Arguments.createMap(), here an insertion-ordered LinkedHashMap instead of a native (C++) map.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {
  private final Map<String, Object> map = new LinkedHashMap<>();

  @Override
  public void putString(String key, String value) {
    map.put(key, value);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    map.put(key, value);
  }

  void put(String key, Object value) {
    map.put(key, value);
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    // Copies keep insertion order here; React Native's toHashMap returns a plain HashMap with no
    // set order.
    HashMap<String, Object> copy = new LinkedHashMap<>();
    for (Map.Entry<String, Object> entry : map.entrySet()) {
      Object value = entry.getValue();
      copy.put(entry.getKey(), value instanceof ReadableMap ? ((ReadableMap) value).toHashMap() : value);
    }
    return copy;
  }

  @Override
  public String toString() {
    return toHashMap().toString();
  }
}
