// Stand-in for React Native's com.facebook.react.bridge.Promise: the JavaScript promise a
// @ReactMethod settles; the host's implementation prints how it was settled.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);

  void reject(String code, Throwable throwable);
}
