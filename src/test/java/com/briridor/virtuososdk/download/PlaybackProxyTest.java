package com.briridor.virtuososdk.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import app.clock.NetworkConfig;

import backplane.standin.BackplaneStandIn;

import com.briridor.virtuososdk.backplane.ScheduledRequestWorker;
import com.briridor.virtuososdk.client.IAsset;
import com.google.gson.Gson;
import com.solvarex.AppStart;
import com.solvarex.MainActivity;

import host.react.JsCalls;
import host.react.JsSide;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Offline playback: the app's getPlayback hands the player a URI on the local proxy, which serves the downloaded
 * asset's manifest, pointed at itself, and its stored segments, found through the asset's segment lookup. A play is
 * recorded: the first play time (and the viewed report it makes), the play's event. The app's list of downloads gives
 * a path to play only within the asset's playback window.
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
    HttpURLConnection manifest = play(js, "dash-1");
    String uri = manifest.getURL().toString();
    assertTrue(uri, uri.matches("http://127\\.0\\.0\\.1:[0-9]+/.*/playlist\\.mpd"));

    // The manifest as downloaded, its base URL on the proxy: the player fetches the segments from there.
    String base = uri.substring(0, uri.length() - "playlist.mpd".length());
    assertEquals(200, manifest.getResponseCode());
    assertEquals("application/dash+xml", manifest.getContentType());
    String mpd = new String(manifest.getInputStream().readAllBytes());
    assertTrue(mpd, mpd.contains("<BaseURL>" + base + "</BaseURL>") && mpd.contains("media=\"v1/seg-$Number$.m4s\""));

    // The first play is stored, once (a second play keeps it), and its viewed report reaches the backplane.
    IAsset asset = AppStart.asset("dash-1");
    long played = asset.getWatchedTime();
    assertTrue(played > 0);
    AppStart.waitFor(js, () -> AppStart.backplane.views().size() == 1);
    BackplaneStandIn.AssetReport viewed = AppStart.backplane.views().get(0);
    assertEquals("dash-1 " + asset.getKey() + " " + played, viewed.asset() + " " + viewed.uuid() + " " + viewed.timestamp());

    // A segment (found through the asset's segment lookup, stored under its id and name): the stored bytes, whole or
    // a range of them; a path that names no segment: 404.
    byte[] stored = Files.readAllBytes(new File(new URL(base + "0/v1/10-seg-2.m4s").getPath()).toPath());
    HttpURLConnection segment = open(base + "0/v1/seg-2.m4s", null);
    assertEquals(200, segment.getResponseCode());
    assertArrayEquals(stored, segment.getInputStream().readAllBytes());
    HttpURLConnection range = open(base + "0/v1/seg-2.m4s", "bytes=10-19");
    assertEquals(206, range.getResponseCode());
    assertEquals("bytes 10-19/" + stored.length, range.getHeaderField("Content-Range"));
    assertEquals(10, range.getInputStream().readAllBytes().length);
    assertEquals(404, open(base + "0/v1/seg-9.m4s", null).getResponseCode());

    // A second play keeps the first play time; each play is logged and reaches the backplane with the sync.
    assertEquals(200, play(js, "dash-1").getResponseCode());
    assertEquals(played, AppStart.asset("dash-1").getWatchedTime());
    ScheduledRequestWorker.requestSyncNow(RuntimeEnvironment.getApplication(), true, 0);
    AppStart.waitFor(js, () -> AppStart.backplane.events().stream().filter(event -> "playback_initiated".equals(event.name())
        && "dash-1".equals(event.event().get("asset_id"))).count() == 2);
    assertEquals(1, AppStart.backplane.views().size());

    // The app's list of downloads (the cursor getAll reads): the playlist it plays from; once its playback window
    // opens only tomorrow, it is still listed (getAll sends it) but gives no path to play.
    try (Cursor downloads = AppStart.assets().getAssetRepository().queryAll()) {
      assertTrue(downloads.moveToFirst());
      assertEquals(new URL(uri).getPath(), downloads.getString(downloads.getColumnIndex("playlist")));
    }
    asset.setPlaybackPosition(System.currentTimeMillis() / 1000 + 24 * 3600);
    AppStart.assets().containsAsset(asset);
    try (Cursor downloads = AppStart.assets().getAssetRepository().queryAll()) {
      assertTrue(downloads.moveToFirst());
      assertEquals(asset.getKey(), downloads.getString(downloads.getColumnIndex("uuid")));
      assertNull(downloads.getString(downloads.getColumnIndex("playlist")));
      assertNull(downloads.getString(downloads.getColumnIndex("filePath")));
    }
    int listed = js.js().messages("event").size();
    js.call("Download2Go.getAll");
    assertTrue(js.js().messages("event").stream().skip(listed).anyMatch(event -> event.name.equals("DOWNLOAD_2_GO_ALL_DOWNLOADS_AVAILABLE")
        && String.valueOf(event.value).contains("\"assetId\":\"dash-1\"")));

    // Expired, it no longer plays: getPlayback sends nothing.
    AppStart.assets().expire(AppStart.asset("dash-1").getId());
    AppStart.waitFor(js, () -> AppStart.status("dash-1") == 11);
    int events = js.js().messages("event").size();
    js.call("Download2Go.getPlayback dash-1 0");
    js.call("host.wait 500");
    assertTrue(js.js().messages("event").stream().skip(events).noneMatch(event -> event.name.equals("DOWNLOAD_2_GO_PLAYBACK")));
  }

  /** Asks the app for the asset's playback and plays it as the player starts: the request of the manifest it was sent. */
  public static HttpURLConnection play(JsCalls js, String assetId) throws Exception {
    js.call("Download2Go.getPlayback " + assetId + " 0");
    List<JsSide.Message> events = js.js().messages("event");
    Map<?, ?> playback = new Gson().fromJson((String) events.stream().filter(event -> event.name.equals("DOWNLOAD_2_GO_PLAYBACK"))
        .reduce((first, last) -> last).get().value, Map.class);
    assertEquals(assetId, playback.get("assetId"));
    HttpURLConnection manifest = open((String) playback.get("streamUri"), null);
    manifest.getResponseCode();
    return manifest;
  }

  static HttpURLConnection open(String url, String range) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    if (range != null) {
      connection.setRequestProperty("Range", range);
    }
    return connection;
  }
}
