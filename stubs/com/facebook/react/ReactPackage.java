// Stand-in for React Native's com.facebook.react.ReactPackage: the name library packages (the
// AsyncStorage one) use for the package interface that the app's build calls e.d.m.s.
package com.facebook.react;

public interface ReactPackage extends e.d.m.s {
}
