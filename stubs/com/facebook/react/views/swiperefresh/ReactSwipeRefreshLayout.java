// Stand-in for React Native's com.facebook.react.views.swiperefresh.ReactSwipeRefreshLayout: a
// SwipeRefreshLayout (androidx, served) around a scroll view.
package com.facebook.react.views.swiperefresh;

import android.content.Context;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class ReactSwipeRefreshLayout extends SwipeRefreshLayout {
  public ReactSwipeRefreshLayout(Context context) {
    super(context);
  }
}
