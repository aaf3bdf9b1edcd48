// Stand-in for React Native's ReactSwipeRefreshLayout (com.facebook.react.views.swiperefresh.a in
// the app's build): a SwipeRefreshLayout (androidx, served) around a scroll view.
package com.facebook.react.views.swiperefresh;

import android.content.Context;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class a extends SwipeRefreshLayout {
  public a(Context context) {
    super(context);
  }
}
