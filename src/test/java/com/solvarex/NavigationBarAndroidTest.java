/*
 * Launches the app's main activity, then drives the NavigationBarAndroid module from the
 * JavaScript side and checks the system UI visibility flags on the current activity's decor view
 * after each call.
 */
package com.solvarex;

import static org.junit.Assert.assertEquals;

import android.view.View;

import host.react.JsCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigationBarAndroidTest {

  @Test
  public void hideAndShowSystemUiSetAndClearTheDecorViewFlags() {
    JsCalls js = AppStart.launch(MainActivity.class);
    // The view is taken once, so each later assertion reads the flags the module left on this same
    // window.
    View decorView = ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager()
        .getCurrentReactContext().getCurrentActivity().getWindow().getDecorView();

    js.call("NavigationBarAndroid.hideSystemUI");
    // hideSystemUI must set exactly these six flags: any extra or missing flag fails the equality
    // check.
    int hidden = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
    assertEquals(hidden, decorView.getSystemUiVisibility());

    js.call("NavigationBarAndroid.showSystemUI");
    // showSystemUI must clear every flag, leaving SYSTEM_UI_FLAG_VISIBLE, which is 0.
    assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decorView.getSystemUiVisibility());
  }
}
