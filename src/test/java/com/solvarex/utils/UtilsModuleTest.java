package com.solvarex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaDrm;
import android.provider.Settings;

import com.solvarex.AppStart;
import com.solvarex.MainActivity;
import com.solvarex.MainApplication;

import host.react.JsCalls;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** UtilsModule from the JavaScript side: the DRM security level that MediaDrm reports, and the device settings. */
@RunWith(RobolectricTestRunner.class)
public class UtilsModuleTest {

  @Test
  public void reportsTheDrmLevelOnceAndOpensTheSettings() throws Exception {
    JsCalls js = AppStart.launch(MainActivity.class);

    js.call("UtilsModule.getDRMLevel");
    // Settled once, with the level this device's Widevine MediaDrm reports.
    String level = new MediaDrm(new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL)).getPropertyString("securityLevel");
    assertEquals(1, js.js().messages("resolve").size());
    assertEquals(String.valueOf(level), String.valueOf(js.js().messages("resolve").get(0).value));
    assertTrue(js.js().messages("ignored").isEmpty());

    js.call("UtilsModule.openSettings");
    Activity activity = ((MainApplication) RuntimeEnvironment.getApplication()).a().h().getCurrentReactContext().getCurrentActivity();
    assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
  }
}
