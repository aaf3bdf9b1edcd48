// Stand-in for React Native's com.facebook.react.uimanager.ViewManager: the native view types a
// ReactPackage registers. No package of this app registers any, so it has no members here.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
