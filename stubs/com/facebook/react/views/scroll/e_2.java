// Stand-in for React Native's ReactScrollView (com.facebook.react.views.scroll.e_2 in the app's
// build): a vertical ScrollView.
package com.facebook.react.views.scroll;

import android.content.Context;
import android.widget.ScrollView;

public class e_2 extends ScrollView {
  public e_2(Context context) {
    super(context);
  }
}
