package com.swmansion.reanimated;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.facebook.react.views.scroll.ReactHorizontalScrollView;
import com.facebook.react.views.scroll.ReactScrollView;
import com.facebook.react.views.swiperefresh.ReactSwipeRefreshLayout;
import com.solvarex.AppStart;
import com.solvarex.MainActivity;
import com.solvarex.MainApplication;

import com.facebook.react.ReactRootView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** What the animation library asks of native views, in the app's React root view (xhdpi: 2 px a dp). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class NativeMethodsHelperTest {

  @Test
  public void measuresInTheRootAndScrollsReactScrollViews() {
    AppStart.launch(MainActivity.class);
    Activity activity = ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager()
        .getCurrentReactContext().getCurrentActivity();
    ReactRootView root = (ReactRootView) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);

    // measure: a 200x120 px view at (60, 100) px in a box at (20, 40) px in the root
    FrameLayout box = new FrameLayout(activity);
    View view = new View(activity);
    box.addView(view, margins(200, 120, 60, 100));
    root.addView(box, margins(400, 400, 20, 40));
    // scroll views, each with content larger than itself
    ReactScrollView vertical = scrollView(activity, root, new ReactScrollView(activity), 100, 1000);
    ReactHorizontalScrollView horizontal = scrollView(activity, root, new ReactHorizontalScrollView(activity), 1000, 100);
    ReactSwipeRefreshLayout refresh = new ReactSwipeRefreshLayout(activity);
    ReactScrollView inner = scrollView(activity, refresh, new ReactScrollView(activity), 100, 1000);
    root.addView(refresh, new LayoutParams(100, 100));
    FrameLayout other = scrollView(activity, root, new FrameLayout(activity), 100, 1000);
    shadowOf(Looper.getMainLooper()).idle();

    assertArrayEquals(new float[]{0, 0, 40, 70, 100, 60}, NativeMethodsHelper.d(view), 0f);
    assertEquals(-1234567, NativeMethodsHelper.d(new View(activity))[0], 0f);

    // scrollTo: offsets in dp, at once or animated
    NativeMethodsHelper.e(vertical, 0, 150, false);
    NativeMethodsHelper.e(refresh, 0, 25, false);
    NativeMethodsHelper.e(other, 0, 25, false);
    assertEquals(300, vertical.getScrollY());
    assertEquals(50, inner.getScrollY());
    // any other view is logged and left as it is
    assertEquals(0, other.getScrollY());
    assertEquals(1, ShadowLog.getLogsForTag("REANIMATED").size());
    // animated (a second on: a scroll view jumps within 250 ms of its last smooth scroll), over the frames drawn next
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    NativeMethodsHelper.e(vertical, 0, 50, true);
    NativeMethodsHelper.e(horizontal, 40, 0, true);
    assertEquals(300, vertical.getScrollY());
    assertEquals(0, horizontal.getScrollX());
    Canvas frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
    for (int i = 0; i < 30; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
      root.draw(frame);
    }
    assertEquals(100, vertical.getScrollY());
    assertEquals(80, horizontal.getScrollX());
  }

  private static FrameLayout.LayoutParams margins(int width, int height, int left, int top) {
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
    params.leftMargin = left;
    params.topMargin = top;
    return params;
  }

  /** Adds the view, 200x200 px, to the parent, with one child of the size given. */
  private static <T extends FrameLayout> T scrollView(Activity activity, android.view.ViewGroup parent, T scroll,
      int contentWidth, int contentHeight) {
    View content = new View(activity);
    // a scroll view measures its content unbounded: a plain view then takes its minimum size
    content.setMinimumWidth(contentWidth);
    content.setMinimumHeight(contentHeight);
    scroll.addView(content, new FrameLayout.LayoutParams(contentWidth, contentHeight));
    parent.addView(scroll, new LayoutParams(200, 200));
    return scroll;
  }
}
