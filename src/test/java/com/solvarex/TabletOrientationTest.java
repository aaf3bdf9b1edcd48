package com.solvarex;

import static org.junit.Assert.assertEquals;

import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app locks its orientation by the screen: landscape on a tablet (on a phone it is portrait, as the start shows). */
@RunWith(RobolectricTestRunner.class)
public class TabletOrientationTest {

  @Test
  @Config(qualifiers = "sw720dp-w1280dp-h800dp")
  public void aTabletRunsTheAppInLandscape() {
    AppStart.launch(MainActivity.class);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ((MainApplication) RuntimeEnvironment.getApplication())
        .getReactNativeHost().getReactInstanceManager()
        .getCurrentReactContext().getCurrentActivity().getRequestedOrientation());
  }
}
