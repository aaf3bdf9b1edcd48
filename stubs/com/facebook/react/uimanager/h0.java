// Stand-in for React Native's RootViewUtil (com.facebook.react.uimanager.h0 in the app's build):
// a(view) is getRootView, the nearest ReactRootView among the view and its ancestors.
package com.facebook.react.uimanager;

import android.view.View;
import android.view.ViewParent;

import com.facebook.react.ReactRootView;

public class h0 {
  public static ReactRootView a(View reactView) {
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
