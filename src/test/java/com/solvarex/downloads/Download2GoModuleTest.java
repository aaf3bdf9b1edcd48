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

/**
 * The Download2Go module's own jobs from the JavaScript side: identify pushes the asset list and the settings,
 * the Wi-Fi-only setting is stored and reported, the module follows the host's lifecycle once identified, reset
 * makes the next identify register anew, and addAssetToQueue refuses an empty id and metadata that is not a JSON
 * object of image URLs.
 */
@RunWith(RobolectricTestRunner.class)
public class Download2GoModuleTest {

  private static final String DEVICE = "5c1d2e3f4a5b6c7d";

  @Test
  public void identifyReportsSettingsWifiOnlyIsStoredAndTheModuleFollowsTheHost() {
    JsCalls js = AppStart.launch(MainActivity.class);
    js.call("host.pause");
    js.call("host.resume");
    assertEquals("host onHostResume (0 listeners)", last(js, "host"));

    js.call("Download2Go.identify device-1 profile-1");
    List<JsSide.Message> events = js.js().messages("event");
    assertEquals("DOWNLOAD_2_GO_ALL_DOWNLOADS_AVAILABLE", events.get(0).name);
    assertEquals("[]", events.get(0).value);
    assertEquals("DOWNLOAD_2_GO_SETTINGS", events.get(1).name);
    assertTrue(String.valueOf(events.get(1).value).contains("\"wifiOnly\":false"));

    js.call("Download2Go.setWifiOnly true");
    js.call("Download2Go.getSettings");
    assertTrue(last(js, "event").contains("\"wifiOnly\":true"));
    js.call("Download2Go.setWifiOnly false");
    js.call("Download2Go.getSettings");
    assertTrue(last(js, "event").contains("\"wifiOnly\":false"));

    // Identified, the module listens to the host's lifecycle.
    js.call("host.pause");
    assertEquals("host onHostPause (1 listeners)", last(js, "host"));
    js.call("host.resume");
    assertEquals("host onHostResume (1 listeners)", last(js, "host"));

    // Reset stops the downloads; the next identify drops the stored credentials and registers anew.
    AppStart.waitFor(js, () -> registrations() == 1);
    js.call("Download2Go.reset");
    js.call("host.wait 1000");
    js.call("Download2Go.identify device-1 profile-1");
    AppStart.waitFor(js, () -> registrations() == 2);
    assertTrue(AppStart.backplane.device(DEVICE).registered());

    // An asset needs an id: the SDK creates none, and the list stays empty.
    js.call("Download2Go.addAssetToQueue \"\" http://127.0.0.1:9/a.mpd {\"brandImageUrl\":\"b\",\"episodeImageUrl\":\"e\"} 1");
    js.call("host.wait 1000");
    js.call("Download2Go.getAll");
    assertEquals("event DOWNLOAD_2_GO_ALL_DOWNLOADS_AVAILABLE []", last(js, "event"));
    js.call("Download2Go.addAssetToQueue a1 http://127.0.0.1:9/a.mpd notjson 1");
    assertTrue(last(js, "throw").contains("JsonSyntaxException"));
    js.call("Download2Go.addAssetToQueue a1 http://127.0.0.1:9/a.mpd {\"brandImageUrl\":1} 1");
    assertTrue(last(js, "throw").contains("ClassCastException"));
  }

  private static long registrations() {
    return AppStart.backplane.calls().stream().filter(call -> call.path().equals("/Analytics/client/register")).count();
  }

  private static String last(JsCalls js, String kind) {
    List<JsSide.Message> messages = js.js().messages(kind);
    return messages.get(messages.size() - 1).toString();
  }
}
