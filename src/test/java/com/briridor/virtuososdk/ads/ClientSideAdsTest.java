package com.briridor.virtuososdk.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import app.download.model.DownloadableAsset;

import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.client.IBackgroundProcessingManager;
import com.briridor.virtuososdk.client.IDASHManifestRenditionSelector;
import com.briridor.virtuososdk.client.IHLSManifestRenditionSelector;
import com.briridor.virtuososdk.client.IManifestParserObserver;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.ads.IClientSideAdsParserProvider;
import com.briridor.virtuososdk.client.ads.IVirtuosoAdParserObserver;
import com.briridor.virtuososdk.client.ads.IVirtuosoAdUrlResolver;
import com.briridor.virtuososdk.client.autodownload.IPlaylistAssetProvider;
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
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Client-side (VAST/VMAP) ads of assets the app adds, with the app's ad hooks handed in through the background
 * processing manager that its manifest names.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientSideAdsTest {

  /** The app's hooks: every asset it adds has client-side ads, at the document named by the asset's id. */
  public static class App implements IBackgroundProcessingManager, IClientSideAdsParserProvider, IVirtuosoAdUrlResolver,
      IManifestParserObserver {
    public static String ads;
    /** What the SDK told the app's ad observers: the asset's id, the error's type and message. */
    public static final List<String> errors = new ArrayList<>();

    @Override public IManifestParserObserver getManifestParserObserver() { return this; }
    @Override public IHLSManifestRenditionSelector getHlsRenditionSelector() { return null; }
    @Override public IDASHManifestRenditionSelector getDashRenditionSelector() { return null; }
    @Override public IPlaylistAssetProvider getPlaylistAssetProvider() { return null; }
    @Override public IClientSideAdsParserProvider getClientSideAdsParserProvider() { return this; }
    @Override public List<IVirtuosoAdUrlResolver> getAdUrlResolvers() { return List.of(this); }
    @Override public List<IVirtuosoAdParserObserver> getAdParserObservers() {
      return List.of((asset, type, message) -> errors.add(asset.getAssetId() + " " + type + " " + message));
    }
    @Override public URL getAdUrl(IAsset asset) throws java.net.MalformedURLException { return new URL(ads + asset.getAssetId() + ".xml"); }
    @Override public String getName() { return "test-ads"; }
    @Override public String onSegmentParsed(ISegmentedAsset asset, ISegment segment) { return null; }
    /** The asset has client-side (VAST) ads. */
    @Override public void willAddToQueue(ISegmentedAsset asset, IAssetManager assetManager, Context context) {
      ((DownloadableAsset) asset).setErrorCode(2);
    }
  }

  /** A VAST document of one ad, whose media comes in two sizes, at the server base. */
  public static String vast(String id, String base) {
    return "<VAST version=\"3.0\"><Ad id=\"" + id + "\" sequence=\"1\"><InLine><AdSystem>test</AdSystem><AdTitle>" + id
        + "</AdTitle><Impression id=\"i\">" + base + "imp/" + id + "</Impression><Creatives><Creative id=\"c-" + id
        + "\" sequence=\"1\"><Linear><Duration>00:00:10</Duration><MediaFiles>"
        + "<MediaFile id=\"s\" delivery=\"progressive\" type=\"video/mp4\" width=\"320\" height=\"180\">" + base + id + "-s.mp4</MediaFile>"
        + "<MediaFile id=\"l\" delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">" + base + id + ".mp4</MediaFile>"
        + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
  }

  /**
   * A VAST and a VMAP document are loaded into the ad tables for the assets they belong to, the ads' media is
   * fetched, a played ad's impression reaches its tracking URL, and the ads of a removed asset are cleaned up.
   */
  @Test
  public void vastAndVmapAdsAreStoredFetchedReportedAndCleanedUp() throws Exception {
    String dash = AppStart.serveDash();
    Path dir = Files.createTempDirectory("ads");
    MediaServer server = new MediaServer(dir).start();
    String ads = App.ads = server.url();
    Files.writeString(dir.resolve("vast-1.xml"), "<?xml version=\"1.0\"?>" + vast("ad-1", ads));
    Files.writeString(dir.resolve("vmap-1.xml"), "<?xml version=\"1.0\"?><vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">"
        + "<vmap:AdBreak timeOffset=\"start\" breakType=\"linear\" breakId=\"pre\"><vmap:AdSource id=\"pre\" allowMultipleAds=\"false\">"
        + "<vmap:VASTAdData>" + vast("ad-2", ads) + "</vmap:VASTAdData></vmap:AdSource></vmap:AdBreak>"
        + "<vmap:AdBreak timeOffset=\"00:00:04.000\" breakType=\"linear\" breakId=\"mid\"><vmap:AdSource id=\"mid\" allowMultipleAds=\"false\">"
        + "<vmap:AdTagURI templateType=\"vast3\">" + ads + "vast-1.xml</vmap:AdTagURI></vmap:AdSource></vmap:AdBreak></vmap:VMAP>");
    for (String name : new String[]{"ad-1.mp4", "ad-2.mp4", "imp/ad-2"}) {
      Files.createDirectories(dir.resolve(name).getParent());
      Files.write(dir.resolve(name), new byte[300]);
    }
    JsCalls js = launch();
    String images = " {\"brandImageUrl\":\"" + dash + "b.png\",\"episodeImageUrl\":\"" + dash + "e.png\"} 1";
    js.call("Download2Go.addAssetToQueue vast-1 " + dash + "a/manifest.mpd" + images);
    js.call("Download2Go.addAssetToQueue vmap-1 " + dash + "a/manifest.mpd" + images);
    // Queued pending; the ads are loaded from the URLs the app's resolver gives.
    AppStart.waitFor(js, () -> AppStart.status("vast-1") == 1 && AppStart.status("vmap-1") == 1 && rows("vastad", "adid").size() == 3);
    AppStart.finishParsing();
    int vastAsset = AppStart.asset("vast-1").getId();
    int vmapAsset = AppStart.asset("vmap-1").getId();
    // The VAST's ad, and one for each break of the VMAP (the second fetched from its ad tag), each with its creative
    // (the larger media file), its media file and its impression's tracking URL.
    assertEquals(List.of("ad-1 " + vastAsset + " null", "ad-1mid " + vmapAsset + " mid", "ad-2pre " + vmapAsset + " pre"),
        rows("vastad", "adid", "assetid", "breakId"));
    assertEquals(List.of("ad-1 c-ad-1 10", "ad-1mid c-ad-1 10", "ad-2pre c-ad-2 10"), rows("creative", "adid", "creativeid", "duration_sec"));
    assertEquals(List.of(ads + "ad-1.mp4 1", ads + "ad-2.mp4 1"), rows("advideo", "assetUrl", "pending"));
    assertEquals(List.of("1 " + ads + "imp/ad-1", "1 " + ads + "imp/ad-1", "1 " + ads + "imp/ad-2"), rows("adtracking", "type", "url"));
    assertEquals(List.of(), App.errors);

    // The app removes one asset; the ad media is fetched (from behind the licence check), after which the fetcher
    // cleans up the ads whose asset is gone.
    js.call("Download2Go.remove vast-1");
    AppStart.waitFor(js, () -> AppStart.asset("vast-1") == null);
    // The SDK's own fetcher keeps trying the same files and stops at the check; a pass of it that overlaps a download
    // writes the file back as pending, and then the file is fetched again.
    BehindTheLicenceCheck engine = new BehindTheLicenceCheck(js);
    Set<String> fetched = new TreeSet<>();
    AppStart.waitFor(js, () -> {
      if (rows("advideo", "pending").contains("1")) {
        try {
          fetched.add(engine.downloadAdMedia());
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      }
      return !rows("advideo", "pending").contains("1") && rows("vastad", "adid").size() == 2;
    });
    assertEquals(Set.of(ads + "ad-1.mp4", ads + "ad-2.mp4"), fetched);
    for (String path : rows("advideo", "filePath")) {
      assertEquals(300, new File(path).length());
    }
    assertEquals(List.of("ad-1mid", "ad-2pre"), rows("vastad", "adid"));
    // The removed ad's creative and tracking URL went with it; the video it shares with the mid-roll stays.
    assertEquals(List.of("ad-1mid", "ad-2pre"), rows("creative", "adid"));
    assertEquals(List.of("ad-1mid", "ad-2pre"), rows("adtracking", "adid"));
    assertEquals(2, rows("advideo", "_id").size());

    // The player reports the pre-roll played: its impression reaches its tracking URL, and is no longer kept.
    int preRoll = Integer.parseInt(rows("vastad", "adid", "_id").get(1).split(" ")[1]);
    CommonUtil.getSdkConfig().getObserver().addAdRequest(vmapAsset, preRoll);
    AppStart.waitFor(js, () -> server.requests().contains("/imp/ad-2") && rows("adimpression", "url").isEmpty());
  }

  /** Launches the app with ads on and its ad hooks ({@link App}) named in its manifest meta-data, and identifies it. */
  public static JsCalls launch() {
    Context context = RuntimeEnvironment.getApplication();
    Bundle meta = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData;
    meta.putBoolean("com.briridor.virtuososdk.adsupport.enabled", true);
    meta.putString("com.briridor.virtuososdk.background.manager.impl", App.class.getName());
    JsCalls js = AppStart.launch(MainActivity.class);
    js.call("Download2Go.identify device-1 profile-1");
    return js;
  }

  /** The table's rows as their columns' values, sorted. */
  public static List<String> rows(String table, String... columns) {
    Context context = RuntimeEnvironment.getApplication();
    List<String> rows = new ArrayList<>();
    try (Cursor c = context.getContentResolver().query(Uri.parse("content://" + context.getPackageName() + "/" + table), columns,
        null, null, null)) {
      while (c.moveToNext()) {
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
          row.append(i == 0 ? "" : " ").append(c.getString(i));
        }
        rows.add(row.toString());
      }
    }
    return rows.stream().sorted().toList();
  }
}
