package com.briridor.virtuososdk.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.clock.NetworkConfig;

import com.google.gson.Gson;
import com.solvarex.AppStart;
import com.solvarex.MainActivity;

import host.react.JsCalls;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Offline playback: the app's getPlayback hands the player a URI on the local proxy, which serves the downloaded
 * asset's manifest, pointed at itself, and its stored segments.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackProxyTest {

  @Test
  public void downloadedAssetPlaysThroughTheLocalProxyUntilItExpires() throws Exception {
    String dash = AppStart.serveDash();
    JsCalls js = AppStart.launch(MainActivity.class);
    js.call("Download2Go.identify device-1 profile-1");
    js.call("Download2Go.addAssetToQueue dash-1 " + dash + "a/manifest.mpd "
        + "{\"brandImageUrl\":\"" + dash + "b.png\",\"episodeImageUrl\":\"" + dash + "e.png\"} 1");
    AppStart.waitFor(js, () -> AppStart.status("dash-1") == 1);
    AppStart.finishParsing();
    new BehindTheLicenceCheck(js).downloadNext(Integer.MAX_VALUE);
    AppStart.waitFor(js, () -> AppStart.status("dash-1") == 10);

    // The local proxy has started and published its address.
    AppStart.waitFor(js, () -> NetworkConfig.fetchHostName() != null);
    js.call("Download2Go.getPlayback dash-1 0");
    Map<?, ?> playback = new Gson().fromJson((String) js.js().messages("event").stream()
        .filter(event -> event.name.equals("DOWNLOAD_2_GO_PLAYBACK")).findFirst().get().value, Map.class);
    assertEquals("dash-1", playback.get("assetId"));
    String uri = (String) playback.get("streamUri");
    assertTrue(uri, uri.matches("http://127\\.0\\.0\\.1:[0-9]+/.*/playlist\\.mpd"));

    // The manifest as downloaded, its base URL on the proxy: the player fetches the segments from there.
    String base = uri.substring(0, uri.length() - "playlist.mpd".length());
    HttpURLConnection manifest = open(uri, null);
    assertEquals(200, manifest.getResponseCode());
    assertEquals("application/dash+xml", manifest.getContentType());
    String mpd = new String(manifest.getInputStream().readAllBytes());
    assertTrue(mpd, mpd.contains("<BaseURL>" + base + "</BaseURL>") && mpd.contains("media=\"v1/seg-$Number$.m4s\""));

    // A segment (stored under its position and name): the stored bytes, whole or a range of them; a path that isn't
    // there: 404.
    byte[] stored = Files.readAllBytes(new File(new URL(base + "0/v1/10-seg-2.m4s").getPath()).toPath());
    HttpURLConnection segment = open(base + "0/v1/seg-2.m4s", null);
    assertEquals(200, segment.getResponseCode());
    assertArrayEquals(stored, segment.getInputStream().readAllBytes());
    HttpURLConnection range = open(base + "0/v1/seg-2.m4s", "bytes=10-19");
    assertEquals(206, range.getResponseCode());
    assertEquals("bytes 10-19/" + stored.length, range.getHeaderField("Content-Range"));
    assertEquals(10, range.getInputStream().readAllBytes().length);
    assertEquals(404, open(base + "0/v1/seg-9.m4s", null).getResponseCode());

    // Expired, it no longer plays: getPlayback sends nothing.
    AppStart.assets().expire(AppStart.asset("dash-1").getId());
    AppStart.waitFor(js, () -> AppStart.status("dash-1") == 11);
    int events = js.js().messages("event").size();
    js.call("Download2Go.getPlayback dash-1 0");
    js.call("host.wait 500");
    assertTrue(js.js().messages("event").stream().skip(events).noneMatch(event -> event.name.equals("DOWNLOAD_2_GO_PLAYBACK")));
  }

  private static HttpURLConnection open(String url, String range) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    if (range != null) {
      connection.setRequestProperty("Range", range);
    }
    return connection;
  }
}
