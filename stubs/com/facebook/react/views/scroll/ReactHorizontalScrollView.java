// Stand-in for React Native's com.facebook.react.views.scroll.ReactHorizontalScrollView: a
// HorizontalScrollView.
package com.facebook.react.views.scroll;

import android.content.Context;
import android.widget.HorizontalScrollView;

public class ReactHorizontalScrollView extends HorizontalScrollView {
  public ReactHorizontalScrollView(Context context) {
    super(context);
  }
}
