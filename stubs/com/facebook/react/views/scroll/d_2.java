// Stand-in for React Native's ReactHorizontalScrollView (com.facebook.react.views.scroll.d_2 in
// the app's build): a HorizontalScrollView.
package com.facebook.react.views.scroll;

import android.content.Context;
import android.widget.HorizontalScrollView;

public class d_2 extends HorizontalScrollView {
  public d_2(Context context) {
    super(context);
  }
}
