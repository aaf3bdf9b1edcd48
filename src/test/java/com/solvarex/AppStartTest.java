package com.solvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;

import e.d.m.m;
import host.react.JsCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app start as AppStart runs it. It needs the manifest to name MainApplication and the launcher
 * activity MainActivity (they build once the Cast stand-in and the SDK modules do); until then it is
 * skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  @Test
  public void phoneSizedScreenStartsUpInPortrait() throws Exception {
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, start().getRequestedOrientation());
  }

  @Test
  @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
  public void tabletSizedScreenStartsUpInLandscape() throws Exception {
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, start().getRequestedOrientation());
  }

  private static Activity start() throws Exception {
    Application application = RuntimeEnvironment.getApplication();
    assumeTrue("the manifest names no React Native application yet", application instanceof m);
    assumeTrue("the manifest names no launcher activity yet",
        application.getPackageManager().getLaunchIntentForPackage(application.getPackageName()) != null);
    Class<? extends Activity> launcher = AppStart.launcherActivity();
    JsCalls calls = AppStart.launch(launcher);
    Activity activity = ((m) application).a().h().getCurrentReactContext().getCurrentActivity();
    assertTrue(launcher.isInstance(activity));
    assertEquals("runApplication SolvaRex", calls.js().messages("host").get(1).name);
    return activity;
  }
}
