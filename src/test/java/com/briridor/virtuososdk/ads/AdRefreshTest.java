package com.briridor.virtuososdk.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.ContentValues;

import androidx.work.WorkInfo;

import com.briridor.virtuososdk.database.impl.provider.VastAdColumns;
import com.solvarex.AppStart;

import host.media.MediaServer;
import host.react.JsCalls;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The refresh of an asset's client-side ads after one of them plays, and the clean-up of old inactive ads, for an
 * asset the app adds with the ad hooks of {@link ClientSideAdsTest.App}.
 */
@RunWith(RobolectricTestRunner.class)
public class AdRefreshTest {

  /** A VAST document of the ads, each as {@link ClientSideAdsTest#vast} writes it. */
  private static String vast(String base, String... ids) {
    StringBuilder ads = new StringBuilder();
    for (String id : ids) {
      ads.append(ClientSideAdsTest.vast(id, base).replaceAll("^<VAST[^>]*>|</VAST>$", ""));
    }
    return "<?xml version=\"1.0\"?><VAST version=\"3.0\">" + ads + "</VAST>";
  }

  /**
   * A played ad marks its asset's ads due; the refresh loads them again from the ad URL, and the ad tables then hold
   * what the changed document says: the ads it still has are active (with its new impression URL) and not due
   * again, the one it dropped is inactive. The clean task removes inactive ads older than 12 hours, not active ones.
   */
  @Test
  public void aPlayedAdReloadsItsAssetsAdsAndOldInactiveAdsAreCleanedUp() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    String dash = AppStart.serveDash();
    Path dir = Files.createTempDirectory("ads");
    MediaServer server = new MediaServer(dir).start();
    String ads = ClientSideAdsTest.App.ads = server.url();
    // ad-1's creative reports its start at first; the changed document below has no such event.
    Files.writeString(dir.resolve("ref-1.xml"), vast(ads, "ad-1", "ad-2").replaceFirst("</Duration>",
        "</Duration><TrackingEvents><Tracking event=\"start\">" + ads + "start/ad-1</Tracking></TrackingEvents>"));
    Files.writeString(dir.resolve("ref-2.xml"), vast(ads, "ad-9"));
    JsCalls js = ClientSideAdsTest.launch();
    for (String id : new String[]{"ref-1", "ref-2"}) {
      js.call("Download2Go.addAssetToQueue " + id + " " + dash + "a/manifest.mpd {\"brandImageUrl\":\"" + dash
          + "b.png\",\"episodeImageUrl\":\"" + dash + "e.png\"} 1");
    }
    AppStart.waitFor(js, () -> AppStart.status("ref-2") == 1 && ClientSideAdsTest.rows("vastad", "adid").size() == 3);
    AppStart.finishParsing();
    int asset = AppStart.asset("ref-1").getId();
    int other = AppStart.asset("ref-2").getId();

    // The ad server changes the asset's ads: ad-1 gets another impression URL, ad-2 goes, ad-3 comes.
    Files.writeString(dir.resolve("ref-1.xml"), vast(ads, "ad-1", "ad-3").replace("imp/ad-1", "imp/ad-1b"));
    // The player reports ad-1 played (as a player calls it): the asset's active ads are due (the other asset's, never
    // played, are not: refresh time 0), /ad_resched schedules the refresh, which loads them again.
    AdPlayRefreshWorker.scheduleRefresh(Integer.parseInt(ClientSideAdsTest.rows("vastad", "adid", "_id").get(0).split(" ")[1]), asset, 0);
    AppStart.waitFor(js, () -> AppStart.work("adrefresh").stream().anyMatch(w -> w.getState() == WorkInfo.State.SUCCEEDED));
    assertEquals(2, server.requests().stream().filter("/ref-1.xml"::equals).count());
    assertEquals(List.of("ad-1 " + asset + " 0", "ad-2 " + asset + " 1", "ad-3 " + asset + " 0", "ad-9 " + other + " 0"),
        ClientSideAdsTest.rows("vastad", "adid", "assetid", "inactive"));
    // The reload stamps ad-1, first stored with no modify time (0), with the time it was reloaded.
    assertNotEquals("ad-1 0", ClientSideAdsTest.rows("vastad", "adid", "modifyTime").get(0));
    // The active ads are not due again.
    assertEquals(List.of("0 0", "0 0", "0 0"), ClientSideAdsTest.rows("vastad", "inactive", "refreshTime").subList(0, 3));
    assertEquals(List.of("ad-1 " + ads + "imp/ad-1b", "ad-2 " + ads + "imp/ad-2", "ad-3 " + ads + "imp/ad-3", "ad-9 " + ads + "imp/ad-9"),
        ClientSideAdsTest.rows("adtracking", "adid", "url"));

    // Half a day later ad-2 (inactive) and ad-1 (active) are past the clean-up's 12 hours; the clean task, which the
    // SDK schedules when it starts, removes ad-2 with its creative and impression.
    ContentValues old = new ContentValues();
    old.put("modifyTime", System.currentTimeMillis() - 13 * 3600 * 1000L);
    app.getContentResolver().update(VastAdColumns.VastAdUris.getContentUri(app.getPackageName()), old, "adid IN (?, ?)",
        new String[]{"ad-1", "ad-2"});
    AdRefreshWorker.scheduleCleanup(app);
    AppStart.waitFor(js, () -> AppStart.work("adclean").stream().anyMatch(w -> w.getState() == WorkInfo.State.SUCCEEDED));
    assertEquals(List.of("ad-1 0", "ad-3 0", "ad-9 0"), ClientSideAdsTest.rows("vastad", "adid", "inactive"));
    assertEquals(List.of("ad-1", "ad-3", "ad-9"), ClientSideAdsTest.rows("creative", "adid"));
    assertEquals(List.of("ad-1", "ad-3", "ad-9"), ClientSideAdsTest.rows("adtracking", "adid"));
  }
}
