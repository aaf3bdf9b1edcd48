package com.briridor.virtuososdk.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import androidx.work.WorkInfo;

import com.briridor.virtuososdk.database.impl.provider.FragmentContract;
import com.briridor.virtuososdk.database.impl.provider.WorkManagerUris;
import com.solvarex.AppStart;
import com.solvarex.MainActivity;

import host.media.MediaServer;
import host.react.JsCalls;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A Widevine-protected DASH asset's licence, on the device's DRM module (host.drm.MediaDrmStandIn) and a licence
 * server that refuses every key request (the media server stand-in's POST).
 */
@RunWith(RobolectricTestRunner.class)
public class DrmLicenceTest {

  private final Application app = RuntimeEnvironment.getApplication();

  /** The PSSH box of the asset, in the MPD's Widevine ContentProtection and, unless left out, in its init segment. */
  static final String PSSH;

  static {
    byte[] data = "\u0012\u0010key-id-for-ep-01\"\u0006show-1".getBytes(StandardCharsets.ISO_8859_1);
    PSSH = Base64.getEncoder().encodeToString(ByteBuffer.allocate(32 + data.length).putInt(32 + data.length)
        .put("pssh".getBytes()).putInt(0).putLong(0xEDEF8BA979D64ACEL).putLong(0xA3C827DCD51D21EDL).putInt(data.length)
        .put(data).array());
  }

  @Test
  public void keyRequestsFromThePsshAreRefusedRecordedAndAskedAgainByTheRefreshWorker() throws Exception {
    MediaServer server = serve(Base64.getDecoder().decode(PSSH));
    JsCalls js = queue(server.url());

    // Queueing fetches the licences: one key request for the init segment's PSSH and one for the MPD's, each made
    // by the device from that PSSH, posted to the licence server and refused. Each licence entry keeps the error
    // (3: the request failed), the app is told, and the refresh is scheduled again.
    AppStart.waitFor(js, () -> manualRefreshes() == 1);
    assertEquals(2, server.licenceRequests().size());
    for (String body : server.licenceRequests()) {
      JSONObject request = new JSONObject(body);
      assertEquals(PSSH, request.getString("initData"));
      assertEquals("offline", request.getString("keyType"));
    }
    assertEquals(List.of(3, 3), licenceErrors());
    assertEquals(1, licenceUpdates());
    assertTrue(AppStart.work("drmrefresh").stream().anyMatch(work -> work.getState() == WorkInfo.State.ENQUEUED));

    // The refresh worker, asked for this asset (the /drm work request), asks again and is refused again.
    String uuid = AppStart.asset("drm-1").getKey();
    refresh(uuid);
    AppStart.waitFor(js, () -> manualRefreshes() == 2);
    assertEquals(4, server.licenceRequests().size());
    assertEquals(List.of(3, 3), licenceErrors());
    assertEquals(2, licenceUpdates());

    // No licence server URL from the device and no licence manager named by the app: the default licence
    // manager has no URL of its own, so nothing is posted and the asset is not licensed.
    System.setProperty("drm.license.url", "");
    refresh(uuid);
    AppStart.waitFor(js, () -> manualRefreshes() == 3);
    assertEquals(4, server.licenceRequests().size());
    assertEquals(List.of(1, 1), licenceErrors());
  }

  /** Serves the asset (an init segment whose moov holds initBox) and points the device's licence URL at it. */
  static MediaServer serve(byte[] initBox) throws Exception {
    Path media = Files.createTempDirectory("drm");
    Files.createDirectories(media.resolve("a/v1"));
    Files.write(media.resolve("a/v1/init.mp4"), ByteBuffer.allocate(8 + initBox.length).putInt(8 + initBox.length)
        .put("moov".getBytes()).put(initBox).array());
    Files.writeString(media.resolve("a/manifest.mpd"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" xmlns:cenc=\"urn:mpeg:cenc:2013\" type=\"static\""
        + " mediaPresentationDuration=\"PT8S\" minBufferTime=\"PT2S\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\">"
        + "<Period id=\"0\" start=\"PT0S\"><AdaptationSet id=\"0\" contentType=\"video\" mimeType=\"video/mp4\">"
        + "<ContentProtection schemeIdUri=\"urn:mpeg:dash:mp4protection:2011\" value=\"cenc\"/>"
        + "<ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\"><cenc:pssh>" + PSSH
        + "</cenc:pssh></ContentProtection>"
        + "<Representation id=\"v1\" bandwidth=\"500000\" width=\"640\" height=\"360\" codecs=\"avc1.42c01e\">"
        + "<SegmentTemplate timescale=\"1000\" duration=\"4000\" startNumber=\"1\" initialization=\"v1/init.mp4\""
        + " media=\"v1/seg-$Number$.m4s\"/></Representation></AdaptationSet></Period></MPD>\n");
    for (String name : new String[]{"a/v1/seg-1.m4s", "a/v1/seg-2.m4s", "b.png", "e.png"}) {
      Files.write(media.resolve(name), new byte[100]);
    }
    MediaServer server = new MediaServer(media).start();
    System.setProperty("drm.license.url", server.url() + "license");
    return server;
  }

  static JsCalls queue(String url) throws Exception {
    JsCalls js = AppStart.launch(MainActivity.class);
    js.call("Download2Go.identify device-1 profile-1");
    js.call("Download2Go.addAssetToQueue drm-1 " + url + "a/manifest.mpd {\"brandImageUrl\":\"" + url
        + "b.png\",\"episodeImageUrl\":\"" + url + "e.png\"} 1");
    return js;
  }

  private void refresh(String uuid) {
    ContentValues values = new ContentValues();
    values.put("uuid", uuid);
    app.getContentResolver().update(WorkManagerUris.drmUri(app), values, null, null);
  }

  static long manualRefreshes() {
    return AppStart.work("manual refresh asset").stream().filter(work -> work.getState() == WorkInfo.State.SUCCEEDED).count();
  }

  /** The errors that the asset's licence entries keep (10: licensed). */
  static List<Integer> licenceErrors() {
    List<Integer> errors = new ArrayList<>();
    Application app = RuntimeEnvironment.getApplication();
    try (Cursor rows = app.getContentResolver().query(FragmentContract.fragmentUri(app.getPackageName()),
        new String[]{"errorType"}, "fileType=?", new String[]{"7"}, null)) {
      while (rows.moveToNext()) {
        errors.add(rows.getInt(0));
      }
    }
    return errors;
  }

  private long licenceUpdates() {
    String action = app.getPackageName() + ".virtuoso.intent.action.ASSET_LICENSE_UPDATE";
    return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).filter(action::equals).count();
  }
}
