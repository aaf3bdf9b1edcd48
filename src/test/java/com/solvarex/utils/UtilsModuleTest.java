package com.solvarex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;

import com.solvarex.AppStart;
import com.solvarex.MainActivity;
import com.solvarex.MainApplication;

import host.react.JsCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** UtilsModule from the JavaScript side: the device's DRM security level, and the device settings. */
@RunWith(RobolectricTestRunner.class)
public class UtilsModuleTest {

  @Test
  public void reportsTheDrmLevelOnceAndOpensTheSettings() throws Exception {
    JsCalls js = AppStart.launch(MainActivity.class);

    js.call("UtilsModule.getDRMLevel");
    // Settled once, with the level of this device's Widevine DRM module (host.drm.MediaDrmStandIn: L3).
    assertEquals(1, js.js().messages("resolve").size());
    assertEquals("L3", js.js().messages("resolve").get(0).value);
    assertTrue(js.js().messages("ignored").isEmpty());

    js.call("UtilsModule.openSettings");
    Activity activity = ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager().getCurrentReactContext().getCurrentActivity();
    assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
  }
}
