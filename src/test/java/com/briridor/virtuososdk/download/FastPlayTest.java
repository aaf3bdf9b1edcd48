package com.briridor.virtuososdk.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import app.clock.NetworkConfig;

import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;
import com.briridor.virtuososdk.database.impl.provider.AssetContract;
import com.briridor.virtuososdk.database.impl.provider.FragmentContract;
import com.solvarex.AppStart;
import com.solvarex.MainActivity;

import host.media.MediaServer;
import host.react.JsCalls;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * FastPlay: an asset that asks for it has its first segments fetched ahead by the engine's secondary download, from
 * behind the licence check (see {@link BehindTheLicenceCheck}), and is then ready to play: through the local proxy,
 * which serves what was fetched ahead and passes the rest through from the asset's origin.
 */
@RunWith(RobolectricTestRunner.class)
public class FastPlayTest {

  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void assetAskingForFastPlayGetsItsFirstSegmentsAheadAndPlays() throws Exception {
    // FastPlay keeps a video and an audio track, of six segments each.
    Path media = Files.createTempDirectory("media");
    Files.writeString(media.resolve("manifest.mpd"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT24S\" minBufferTime=\"PT2S\">"
        + "<Period id=\"0\" start=\"PT0S\"><AdaptationSet id=\"0\" contentType=\"video\" mimeType=\"video/mp4\">"
        + "<Representation id=\"v1\" bandwidth=\"500000\" width=\"640\" height=\"360\" codecs=\"avc1.42c01e\">"
        + "<SegmentTemplate timescale=\"1000\" duration=\"4000\" startNumber=\"1\" initialization=\"v1/init.mp4\" media=\"v1/seg-$Number$.m4s\"/>"
        + "</Representation></AdaptationSet><AdaptationSet id=\"1\" contentType=\"audio\" mimeType=\"audio/mp4\" lang=\"en\">"
        + "<Representation id=\"a1\" bandwidth=\"64000\" codecs=\"mp4a.40.2\">"
        + "<SegmentTemplate timescale=\"1000\" duration=\"4000\" startNumber=\"1\" initialization=\"a1/init.mp4\" media=\"a1/seg-$Number$.m4s\"/>"
        + "</Representation></AdaptationSet></Period></MPD>\n");
    for (String track : new String[]{"v1", "a1"}) {
      Files.createDirectories(media.resolve(track));
      for (String name : new String[]{"init.mp4", "seg-1.m4s", "seg-2.m4s", "seg-3.m4s", "seg-4.m4s", "seg-5.m4s", "seg-6.m4s"}) {
        Files.write(media.resolve(track + "/" + name), (track + name + " ".repeat(100)).substring(0, 100).getBytes());
      }
    }
    MediaServer origin = new MediaServer(media).start();
    String url = origin.url();

    JsCalls js = AppStart.launch(MainActivity.class);
    js.call("Download2Go.identify device-1 profile-1");
    AppStart.assets().createMpdAsset(new MPDAssetBuilder().setAssetId("fp-1")
        .setUrl(new URL(url + "manifest.mpd")).setAutoDownload(true).setForceRefresh(true).build());
    // Waiting for FastPlay, and the engine's own secondary download of it stops at the licence check.
    AppStart.waitFor(js, () -> fastPlay("fp-1").equals("1 0"));
    AppStart.finishParsing();
    js.call("host.wait 1000");
    assertEquals("1 0", fastPlay("fp-1"));

    assertEquals("fp-1", new BehindTheLicenceCheck(js).downloadFastPlay());
    AppStart.waitFor(js, () -> fastPlay("fp-1").equals("1 1"));
    // The segments fetched ahead are stored whole; the asset's FastPlay was reported.
    List<String> stored = storedAhead(AppStart.asset("fp-1").getKey());
    assertTrue(stored.toString(), !stored.isEmpty() && stored.stream().allMatch(segment -> segment.endsWith(" 100")));
    AppStart.waitFor(js, () -> {
      String events = AppStart.storedEvents().toString();
      return events.contains("fastplay_triggered") && events.contains("fastplay_enabled");
    });

    // Played through the local proxy: the player gets the origin's bytes of every segment, those fetched ahead from
    // storage, the rest passed through from the origin; the play goes to the FastPlay report.
    AppStart.waitFor(js, () -> NetworkConfig.fetchHostName() != null);
    String manifest = PlaybackProxyTest.play(js, "fp-1").getURL().toString();
    String base = manifest.substring(0, manifest.length() - "playlist.mpd".length()) + "0/";
    int asked = origin.requests().size();
    for (String track : new String[]{"v1", "audio-en/a1"}) {
      for (String name : new String[]{"init.mp4", "seg-1.m4s", "seg-2.m4s", "seg-3.m4s", "seg-4.m4s", "seg-5.m4s", "seg-6.m4s"}) {
        String path = track.replace("audio-en/", "") + "/" + name;
        assertArrayEquals(path, Files.readAllBytes(media.resolve(path)), PlaybackProxyTest.open(base + track + "/" + name, null)
            .getInputStream().readAllBytes());
      }
    }
    // FastPlay fetched the first five segments of each track: only the sixth reached the origin, and a range of it
    // is passed through as the origin answers it.
    assertEquals(List.of("/v1/seg-6.m4s", "/a1/seg-6.m4s"), origin.requests().subList(asked, origin.requests().size()));
    HttpURLConnection range = PlaybackProxyTest.open(base + "v1/seg-6.m4s", "bytes=10-19");
    assertEquals(206, range.getResponseCode());
    assertEquals("bytes 10-19/100", range.getHeaderField("Content-Range"));
    assertArrayEquals(Arrays.copyOfRange(Files.readAllBytes(media.resolve("v1/seg-6.m4s")), 10, 20), range.getInputStream().readAllBytes());
    AppStart.waitFor(js, () -> AppStart.storedEvents().toString().contains("fastplay_initiated"));
  }

  /** The asset's FastPlay flags: whether it asks for FastPlay, and whether that is ready. */
  private String fastPlay(String assetId) {
    try (Cursor cursor = context.getContentResolver().query(AssetContract.AssetContentContract.contentUri(context.getPackageName()),
        null, "assetId=?", new String[]{assetId}, null)) {
      return !cursor.moveToFirst() ? "" : cursor.getInt(cursor.getColumnIndex("fastplay")) + " "
          + cursor.getInt(cursor.getColumnIndex("fastPlayReady"));
    }
  }

  /** The asset's segments fetched ahead for FastPlay, as their URL and the size of their file. */
  private List<String> storedAhead(String uuid) {
    List<String> rows = new ArrayList<>();
    try (Cursor cursor = context.getContentResolver().query(FragmentContract.fragmentUri(context.getPackageName()),
        null, "parentUuid=? AND isRaw=0 AND fastplay>0", new String[]{uuid}, "_id")) {
      while (cursor.moveToNext()) {
        rows.add(cursor.getString(cursor.getColumnIndex("assetUrl")) + " "
            + new File(cursor.getString(cursor.getColumnIndex("filePath"))).length());
      }
    }
    return rows;
  }
}
