package com.briridor.virtuososdk.ads.dai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.work.WorkInfo;

import com.briridor.virtuososdk.ads.AdRefreshWorker;
import com.briridor.virtuososdk.ads.refresh.AdRefreshRecord;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.ads.IServerDAICuePoint;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.database.impl.provider.FragmentContract;
import com.briridor.virtuososdk.download.BehindTheLicenceCheck;
import com.briridor.virtuososdk.utility.CommonUtil;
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
 * Server-side (DAI) ads of an HLS asset created through the client API, whose URL is a DAI ad endpoint that the media
 * server stand-in plays (a GET is refused with 405, the POST answers the JSON ad definition).
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSideAdsTest {

  private final Context context = RuntimeEnvironment.getApplication();
  private final Uri ads = Uri.parse("content://" + context.getPackageName() + "/vastad");

  /**
   * The endpoint's definition leads to its master manifest, and its break marks the ad segment (job 3); the ad
   * refresh reads the definition again, saves its pending ads and queues the asset again, and an unreachable
   * definition pushes the next refresh out (job 4); the post-download processing skips an asset not downloaded yet
   * and swaps the new ad into a downloaded one (job 5).
   */
  @Test
  public void daiAdsAreMarkedRefreshedAndSwappedInAfterTheDownload() throws Exception {
    Path media = Files.createTempDirectory("dai");
    MediaServer server = new MediaServer(media).start();
    String url = server.url();
    // Two masters of one variant of four 4 s segments; the second's ad break (4-8 s) has a new ad.
    Files.createDirectories(media.resolve("v"));
    Files.createDirectories(media.resolve("v2"));
    Files.createDirectories(media.resolve("dai"));
    for (String name : new String[]{"master.m3u8", "master-2.m3u8"}) {
      Files.writeString(media.resolve(name), "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=500000,RESOLUTION=640x360\n"
          + (name.equals("master.m3u8") ? "v" : "v2") + "/index.m3u8\n");
    }
    StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n");
    for (int i = 0; i < 4; i++) {
      Files.write(media.resolve("v/seg-" + i + ".ts"), new byte[188]);
      playlist.append("#EXTINF:4.0,\n").append(url).append("v/seg-").append(i).append(".ts\n");
    }
    Files.writeString(media.resolve("v/index.m3u8"), playlist + "#EXT-X-ENDLIST\n");
    Files.writeString(media.resolve("v2/index.m3u8"), playlist.toString().replace(url + "v/seg-1.ts", "ad-2.ts") + "#EXT-X-ENDLIST\n");
    Files.write(media.resolve("v2/ad-2.ts"), new byte[376]);
    Path definition = media.resolve("dai/stream.dai.json");
    Files.writeString(definition, "{\"masterUrl\":\"" + url + "master.m3u8\",\"cuePoints\":[{\"start\":4000,\"duration\":4000}]}");

    shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData
        .putBoolean("com.briridor.virtuososdk.adsupport.enabled", true);
    JsCalls js = AppStart.launch(MainActivity.class);
    js.call("Download2Go.identify device-1 profile-1");
    AppStart.assets().createHlsAsset(new HLSAssetBuilder().setAssetId("dai-1").setUrl(new URL(url + "dai/stream"))
        .setAutoDownload(true).build());
    AppStart.waitFor(js, () -> AppStart.status("dai-1") == 1);
    AppStart.finishParsing();
    IAsset asset = AppStart.asset("dai-1");
    // Job 3: the GET refused, the POST's definition, then its master; the asset has server-side ads (1), the segment
    // in its break (4-8 s) is an ad segment, and the definition is kept with the asset.
    assertEquals(List.of("/dai/stream", "/dai/stream", "/master.m3u8"), server.requests().subList(0, 3));
    assertTrue(server.requests().contains("/v/index.m3u8"));
    assertEquals(1, asset.getErrorCode());
    assertEquals(List.of("v/seg-0.ts 0", "v/seg-1.ts 1", "v/seg-2.ts 0", "v/seg-3.ts 0"), segments(asset, url, false));
    AdRefreshRecord record = record(asset);
    assertEquals(url + "dai/stream", record.getUrl());
    assertEquals(List.of("4000+4000"), spans(record.getCuePoints()));
    assertEquals(List.of(), spans(record.getPendingAds()));
    BehindTheLicenceCheck engine = new BehindTheLicenceCheck(js);
    assertEquals("dai-1", engine.downloadNext(Integer.MAX_VALUE));
    AppStart.waitFor(js, () -> AppStart.status("dai-1") == 10);

    // Job 4: the definition now has a new ad in the break, pending; the asset's ad is due, and the refresh worker
    // runs as the SDK schedules it.
    Files.writeString(definition, "{\"masterUrl\":\"" + url + "master-2.m3u8\",\"cuePoints\":[{\"start\":4000,\"duration\":4000}],"
        + "\"pendingAds\":[{\"start\":4000,\"duration\":4000}]}");
    ContentValues ad = new ContentValues();
    ad.put("adid", "break-1");
    ad.put("assetid", asset.getId());
    ad.put("refreshTime", 1L);
    context.getContentResolver().insert(ads, ad);
    server.requests().clear();
    AdRefreshWorker.rescheduleAdRefresh(context);
    AppStart.waitFor(js, () -> record(asset).isUpdated());
    // Nothing in the SDK moves a server-side ad's own refresh time (the refresh runs again a second later while it is
    // due), so the ad is set out for the rest of the test.
    due(false);
    AppStart.waitFor(js, () -> AppStart.status("dai-1") == 1);
    assertEquals(List.of("/dai/stream", "/dai/stream", "/master-2.m3u8"), server.requests().subList(0, 3));
    assertTrue(server.requests().contains("/v2/index.m3u8"));
    assertEquals(List.of("4000+4000"), spans(record(asset).getPendingAds()));
    // The new ad's segment is added (2: to replace the ad segment once downloaded).
    assertEquals(List.of("v/seg-0.ts 0 10", "v/seg-1.ts 1 10", "v/seg-2.ts 0 10", "v/seg-3.ts 0 10", "v2/ad-2.ts 2 1"),
        segments(asset, url, true));

    // Job 5: processing the asset before it is downloaded again is skipped; once downloaded, the new ad takes the old
    // one's place and the pending ads are done.
    process(js, asset);
    assertEquals(List.of("4000+4000"), spans(record(asset).getPendingAds()));
    assertEquals(5, segments(asset, url, false).size());
    assertEquals("dai-1", engine.downloadNext(Integer.MAX_VALUE));
    AppStart.waitFor(js, () -> AppStart.status("dai-1") == 10);
    process(js, asset);
    assertEquals(List.of(), spans(record(asset).getPendingAds()));
    assertEquals(List.of("v/seg-0.ts 0 10", "v2/ad-2.ts 1 10", "v/seg-2.ts 0 10", "v/seg-3.ts 0 10"), segments(asset, url, true));

    // Job 4: an unreachable definition puts the next refresh of the asset's ads 6 hours later.
    Files.delete(definition);
    long refreshTime = record(asset).getRefreshTime();
    due(true);
    AdRefreshWorker.rescheduleAdRefresh(context);
    AppStart.waitFor(js, () -> record(asset).getRefreshTime() != refreshTime);
    assertEquals(refreshTime + 6 * 3600 * 1000, record(asset).getRefreshTime());
  }

  /** Sets the asset's ad due for refresh now, or a day later. */
  private void due(boolean now) {
    ContentValues values = new ContentValues();
    values.put("refreshTime", now ? 1L : System.currentTimeMillis() + 24 * 3600 * 1000);
    context.getContentResolver().update(ads, values, "adid=?", new String[]{"break-1"});
  }

  /** Asks for the post-download processing of the asset's server-side ads and waits for it to finish. */
  private void process(JsCalls js, IAsset asset) {
    long done = AppStart.work("adupdate").stream().filter(work -> work.getState() == WorkInfo.State.SUCCEEDED).count();
    AdRefreshWorker.notifyAssetUpdated(context, asset.getId());
    AppStart.waitFor(js, () -> AppStart.work("adupdate").stream().filter(work -> work.getState() == WorkInfo.State.SUCCEEDED).count() > done);
  }

  /** The ad definition the SDK keeps with the asset. */
  private static AdRefreshRecord record(IAsset asset) {
    return (AdRefreshRecord) CommonUtil.getSdkConfig().getAdFileManager().getAdRecord(asset);
  }

  private static List<String> spans(List<? extends IServerDAICuePoint> cuePoints) {
    return cuePoints.stream().map(cue -> cue.getStart() + "+" + cue.getDuration()).toList();
  }

  /**
   * The asset's segments in order, as their path on the server and whether they hold an ad (containsAd); with their
   * status, and a stored one's file as big as the server sent it (a segment's path is handed on only under a licence,
   * so a swapped-in ad has none here).
   */
  private List<String> segments(IAsset asset, String url, boolean status) {
    List<String> rows = new ArrayList<>();
    try (Cursor cursor = context.getContentResolver().query(FragmentContract.fragmentUri(context.getPackageName()),
        new String[]{"assetUrl", "containsAd", "errorType", "filePath"}, "parentUuid=? AND isRaw=0", new String[]{asset.getKey()}, "_id")) {
      while (cursor.moveToNext()) {
        String path = cursor.getString(0).substring(url.length());
        if (cursor.getInt(2) == 10 && cursor.getString(3) != null) {
          assertEquals(path.startsWith("v2") ? 376 : 188, new File(cursor.getString(3)).length());
        }
        rows.add(path + " " + cursor.getInt(1) + (status ? " " + cursor.getInt(2) : ""));
      }
    }
    return rows;
  }
}
