// Stand-in for React Native's com.facebook.react.bridge.ReadableMap: a map that crosses the bridge.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
  HashMap<String, Object> toHashMap();
}
