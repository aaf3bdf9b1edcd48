package com.briridor.virtuososdk.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import app.download.model.DownloadableAsset;

import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.database.impl.provider.FragmentContract;
import com.solvarex.AppStart;
import com.solvarex.MainActivity;

import host.media.MediaServer;
import host.react.JsCalls;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Downloading, from behind the licence check (see {@link BehindTheLicenceCheck}).
 */
@RunWith(RobolectricTestRunner.class)
public class SegmentDownloadTest {

  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * A DASH asset from the app and an HLS asset from the client API are downloaded whole and complete; an incomplete
   * download is not.
   */
  @Test
  public void queuedDashAndHlsAssetsDownloadEverySegmentAndComplete() throws Exception {
    String dash = AppStart.serveDash();
    Path media = Files.createTempDirectory("hls");
    Files.writeString(media.resolve("master.m3u8"), "#EXTM3U\n"
        + "#EXT-X-STREAM-INF:BANDWIDTH=1000000,RESOLUTION=1280x720\nhigh/index.m3u8\n"
        + "#EXT-X-STREAM-INF:BANDWIDTH=500000,RESOLUTION=640x360\nlow/index.m3u8\n");
    for (String variant : new String[]{"low", "high"}) {
      Files.createDirectories(media.resolve(variant));
      Files.writeString(media.resolve(variant + "/index.m3u8"), "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n"
          + "#EXTINF:4.0,\nseg-0.ts\n#EXTINF:4.0,\nseg-1.ts\n#EXTINF:4.0,\nseg-2.ts\n#EXT-X-ENDLIST\n");
      for (int i = 0; i < 3; i++) {
        Files.write(media.resolve(variant + "/seg-" + i + ".ts"), new byte[variant.equals("low") ? 188 : 376]);
      }
    }
    String hls = new MediaServer(media).start().url();

    JsCalls js = AppStart.launch(MainActivity.class);
    js.call("Download2Go.identify device-1 profile-1");
    js.call("Download2Go.addAssetToQueue dash-1 " + dash + "a/manifest.mpd "
        + "{\"brandImageUrl\":\"" + dash + "b.png\",\"episodeImageUrl\":\"" + dash + "e.png\"} 1");
    AppStart.waitFor(js, () -> AppStart.status("dash-1") == 1);
    AppStart.assets().createHlsAsset(new HLSAssetBuilder().setAssetId("hls-1")
        .setUrl(new URL(hls + "master.m3u8")).setAutoDownload(true).build());
    AppStart.waitFor(js, () -> AppStart.status("hls-1") == 1);
    AppStart.finishParsing();
    // The HLS master's lower variant was chosen: its three segments.
    assertEquals(List.of(hls + "low/seg-0.ts", hls + "low/seg-1.ts", hls + "low/seg-2.ts"),
        fragments(AppStart.asset("hls-1").getKey(), false));

    BehindTheLicenceCheck engine = new BehindTheLicenceCheck(js);
    assertEquals("no licence: the engine's own downloads are blocked", 6, engine.engine.getStatus().getState());

    // The queue's order (the order they were queued in); each asset completes (10) and leaves the queue.
    assertEquals("dash-1", engine.downloadNext(Integer.MAX_VALUE));
    AppStart.waitFor(js, () -> AppStart.status("dash-1") == 10);
    // A download that ends a segment short fails the sanity check: one attempt counted, the asset pending again.
    assertEquals("hls-1", engine.downloadNext(2));
    AppStart.waitFor(js, () -> ((DownloadableAsset) AppStart.asset("hls-1")).getProgressPercent() == 1);
    assertEquals(1, AppStart.status("hls-1"));
    assertEquals("hls-1", engine.downloadNext(Integer.MAX_VALUE));
    AppStart.waitFor(js, () -> AppStart.status("hls-1") == 10);

    // Every segment and image is on storage, as big as the server sent it, and the asset's sizes add up.
    assertEquals(List.of(dash + "b.png 100", dash + "e.png 100", dash + "a/v1/init.mp4 100", dash + "a/v1/seg-1.m4s 100",
        dash + "a/v1/seg-2.m4s 100"), fragments(AppStart.asset("dash-1").getKey(), true));
    assertEquals(List.of(hls + "low/seg-0.ts 188", hls + "low/seg-1.ts 188", hls + "low/seg-2.ts 188"),
        fragments(AppStart.asset("hls-1").getKey(), true));
    assertEquals(564, AppStart.asset("hls-1").getQuality(), 0);

    // The app told its JavaScript: progress during the download (sizes against the bitrate estimate), then complete,
    // with the fields it sends.
    AppStart.waitFor(js, () -> js.js().messages("event").stream().anyMatch(event -> String.valueOf(event.value)
        .matches("\\{.*\"expectedSize\":500\\.0.*\"currentSize\":500\\.0.*\"assetId\":\"dash-1\",\"progress\":1\\.0.*"
            + "\"assetUrl\":\"" + dash + "a/manifest.mpd\",\"status\":\"DOWNLOAD_COMPLETE\"\\}")));
    assertTrue(js.js().messages("event").stream().anyMatch(event -> String.valueOf(event.value).matches(
        ".*\"expectedSize\":500000\\.0,.*\"currentSize\":300\\.0,.*\"assetId\":\"dash-1\",\"progress\":0\\.001,.*")));
  }

  /** The asset's segment and image rows in order, as their URL; when stored, with the size of their file. */
  private List<String> fragments(String uuid, boolean stored) {
    List<String> rows = new ArrayList<>();
    try (Cursor cursor = context.getContentResolver().query(FragmentContract.fragmentUri(context.getPackageName()),
        null, "parentUuid=? AND isRaw=0", new String[]{uuid}, "_id")) {
      while (cursor.moveToNext()) {
        String url = cursor.getString(cursor.getColumnIndex("assetUrl"));
        if (stored) {
          long size = new File(cursor.getString(cursor.getColumnIndex("filePath"))).length();
          assertEquals(size, cursor.getLong(cursor.getColumnIndex("currentSize")));
          url += " " + size;
        }
        rows.add(url);
      }
    }
    return rows;
  }
}
