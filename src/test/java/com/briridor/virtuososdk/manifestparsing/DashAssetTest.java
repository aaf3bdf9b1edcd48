package com.briridor.virtuososdk.manifestparsing;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.database.impl.provider.FragmentContract;
import com.solvarex.AppStart;
import com.solvarex.MainActivity;

import host.media.MediaServer;
import host.react.JsCalls;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A DASH asset (an MPD with two representations) added by the app, up to the licence check: creation, parsing,
 * segments, queueing and the download permission the backplane grants.
 */
@RunWith(RobolectricTestRunner.class)
public class DashAssetTest {

  private static final String MPD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT12S\" minBufferTime=\"PT2S\""
      + " profiles=\"urn:mpeg:dash:profile:isoff-live:2011\"><Period id=\"0\" start=\"PT0S\">"
      + "<AdaptationSet id=\"0\" contentType=\"video\" mimeType=\"video/mp4\">"
      + "<Representation id=\"v1\" bandwidth=\"500000\" width=\"640\" height=\"360\" codecs=\"avc1.42c01e\">"
      + "<SegmentTemplate timescale=\"1000\" duration=\"4000\" startNumber=\"1\" initialization=\"v1/init.mp4\" media=\"v1/seg-$Number$.m4s\"/>"
      + "</Representation>"
      + "<Representation id=\"v2\" bandwidth=\"1000000\" width=\"1280\" height=\"720\" codecs=\"avc1.42c01f\">"
      + "<SegmentTemplate timescale=\"1000\" duration=\"4000\" startNumber=\"1\" initialization=\"v2/init.mp4\" media=\"v2/seg-$Number$.m4s\"/>"
      + "</Representation></AdaptationSet></Period></MPD>\n";

  private JsCalls js;

  private void waitFor(BooleanSupplier condition) {
    AppStart.waitFor(js, condition);
  }

  /**
   * From the app's addAssetToQueue: the asset is created, its manifest parsed into the segments of the rendition
   * chosen and its two images, queued pending, the app told, the download permitted; a manifest that isn't there
   * fails its parse.
   */
  @Test
  public void addedAssetIsParsedIntoTheChosenRenditionsSegmentsAndQueued() throws Exception {
    Path media = Files.createTempDirectory("media");
    for (String rendition : new String[]{"v1", "v2"}) {
      Files.createDirectories(media.resolve("a/" + rendition));
      for (String name : new String[]{"init.mp4", "seg-1.m4s", "seg-2.m4s", "seg-3.m4s"}) {
        Files.write(media.resolve("a/" + rendition + "/" + name), new byte[rendition.equals("v1") ? 100 : 200]);
      }
    }
    Files.writeString(media.resolve("a/manifest.mpd"), MPD);
    Files.write(media.resolve("b.png"), new byte[50]);
    Files.write(media.resolve("e.png"), new byte[60]);
    String url = new MediaServer(media).start().url();
    String images = "{\"brandImageUrl\":\"" + url + "b.png\",\"episodeImageUrl\":\"" + url + "e.png\"}";

    AppStart.limits.requestPermissionOnQueue(true);
    js = AppStart.launch(MainActivity.class);
    js.call("Download2Go.identify device-1 profile-1");
    js.call("Download2Go.addAssetToQueue dash-1 " + url + "a/manifest.mpd " + images + " 1");
    js.call("Download2Go.addAssetToQueue missing " + url + "nothing.mpd " + images + " 1");
    // Parsed and queued pending (1); the manifest that 404s ends its parse failed (20).
    waitFor(() -> AppStart.status("dash-1") == 1 && AppStart.status("missing") == 20);

    // The lowest rendition (no bitrate asked for): its initialisation and three media segments, then the two
    // images; the manifest's structure is kept with the chosen representation only.
    IAsset asset = AppStart.asset("dash-1");
    waitFor(() -> fragments(asset.getKey()).size() == 11);
    assertEquals(List.of("b.png", "e.png", "MPD", "Period", "AdaptationSet", "Representation id=\"v1\"", "SegmentTemplate",
        "a/v1/init.mp4", "a/v1/seg-1.m4s", "a/v1/seg-2.m4s", "a/v1/seg-3.m4s"),
        fragments(asset.getKey()).stream().map(f -> f.replace(url, "")).toList());
    assertEquals(6, ((ISegmentedAsset) asset).getSegmentCount());
    // The account asks for permission when an asset is queued: the backplane granted this one, and counts it in
    // progress.
    waitFor(() -> AppStart.backplane.permissionChecks().stream()
        .anyMatch(check -> check.asset().equals("dash-1") && check.responseCode() == 0));
    assertEquals(1, AppStart.backplane.assetCounts("profile-1", "dash-1").pending());
    waitFor(() -> js.js().messages("event").stream().anyMatch(event -> String.valueOf(event.value).contains("\"assetId\":\"dash-1\"")
        && String.valueOf(event.value).contains("\"status\":\"DOWNLOAD_PENDING\"")));
  }

  /**
   * The asset's fragment rows in order: a segment or image as its URL, a row of the manifest's structure as its
   * element (a representation with its id).
   */
  private List<String> fragments(String uuid) {
    Context context = RuntimeEnvironment.getApplication();
    List<String> rows = new ArrayList<>();
    try (Cursor cursor = context.getContentResolver().query(FragmentContract.fragmentUri(context.getPackageName()),
        null, "parentUuid=?", new String[]{uuid}, "_id")) {
      while (cursor.moveToNext()) {
        String element = cursor.getString(cursor.getColumnIndex("rawTag"));
        String attributes = String.valueOf(cursor.getString(cursor.getColumnIndex("rawAttribs"))).trim() + " ";
        rows.add(cursor.getInt(cursor.getColumnIndex("isRaw")) == 0 ? cursor.getString(cursor.getColumnIndex("assetUrl"))
            : element.equals("Representation") ? element + " " + attributes.substring(0, attributes.indexOf(' ')) : element);
      }
    }
    return rows;
  }


}
