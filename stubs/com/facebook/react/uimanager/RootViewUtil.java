// Stand-in for React Native's com.facebook.react.uimanager.RootViewUtil: getRootView(view) is the
// nearest ReactRootView among the view and its ancestors.
package com.facebook.react.uimanager;

import android.view.View;
import android.view.ViewParent;

import com.facebook.react.ReactRootView;

public class RootViewUtil {
  public static ReactRootView getRootView(View reactView) {
    View current = reactView;
    while (current != null) {
      if (current instanceof ReactRootView) {
        return (ReactRootView) current;
      }
      ViewParent next = current.getParent();
      current = next instanceof View ? (View) next : null;
    }
    return null;
  }
}
