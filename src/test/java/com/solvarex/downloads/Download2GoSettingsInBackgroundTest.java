/*
 * Launches the app, identifies the Download2Go module and destroys the host. It then asks for the
 * settings, checking that no exception reaches JavaScript and that the newest event still carries
 * the settings with a free-disk-space field.
 */
package com.solvarex.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvarex.AppStart;
import com.solvarex.MainActivity;

import host.react.JsCalls;
import host.react.JsSide;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Download2Go module sends its settings when the app runs in the background, with no current activity. */
@RunWith(RobolectricTestRunner.class)
public class Download2GoSettingsInBackgroundTest {

  @Test
  public void getSettingsAfterTheActivityIsDestroyedSendsTheSettings() {
    JsCalls js = AppStart.launch(MainActivity.class);
    js.call("Download2Go.identify device-1 profile-1");
    // After host.destroy, getSettings must work without an activity. Any exception would be
    // recorded as a throw message.
    js.call("host.destroy");

    js.call("Download2Go.getSettings");
    assertTrue(js.js().messages("throw").isEmpty());
    List<JsSide.Message> events = js.js().messages("event");
    JsSide.Message last = events.get(events.size() - 1);
    assertEquals("DOWNLOAD_2_GO_SETTINGS", last.name);
    assertTrue(String.valueOf(last.value).contains("\"freeDiskspace\":"));
  }
}
