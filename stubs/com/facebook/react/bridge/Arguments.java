// Stand-in for React Native's com.facebook.react.bridge.Arguments: makes the maps that cross the
// bridge (createMap for modules, makeNativeMap for the host turning a JavaScript object into one).
package com.facebook.react.bridge;

import java.util.Map;

public class Arguments {
  public static WritableMap createMap() {
    return new WritableNativeMap();
  }

  @SuppressWarnings("unchecked")
  public static WritableNativeMap makeNativeMap(Map<String, Object> objects) {
    WritableNativeMap nativeMap = new WritableNativeMap();
    for (Map.Entry<String, Object> entry : objects.entrySet()) {
      Object value = entry.getValue();
      nativeMap.put(entry.getKey(), value instanceof Map ? makeNativeMap((Map<String, Object>) value) : value);
    }
    return nativeMap;
  }
}
