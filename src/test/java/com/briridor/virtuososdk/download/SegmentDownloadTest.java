package com.briridor.virtuososdk.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import app.download.model.DownloadableAsset;
import app.download.model.SegmentRecord;

import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.database.impl.provider.FragmentContract;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.SegmentCursor;
import com.briridor.virtuososdk.internal.interfaces.download.DownloadSettings;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.solvarex.AppStart;
import com.solvarex.MainActivity;

import host.media.MediaServer;
import host.react.JsCalls;

import java.io.File;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Downloading, from behind the licence check: the stand-in backplane never licenses this device, so the engine's own
 * threads stop at the check. The test takes the engine's next queued asset as the engine does and runs, on a download
 * thread of the engine's, the steps that follow the check, through the engine's own methods: segment sizes, each
 * fragment, its completion message, and the asset's completion.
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
    new Virtuoso(context).getAssetManager().createHlsAsset(new HLSAssetBuilder().setAssetId("hls-1")
        .setUrl(new URL(hls + "master.m3u8")).setAutoDownload(true).build());
    AppStart.waitFor(js, () -> AppStart.status("dash-1") == 1 && AppStart.status("hls-1") == 1);
    AppStart.finishParsing();
    // The HLS master's lower variant was chosen: its three segments.
    assertEquals(List.of(hls + "low/seg-0.ts", hls + "low/seg-1.ts", hls + "low/seg-2.ts"),
        fragments(AppStart.asset("hls-1").getKey(), false));

    VirtuosoService service = (VirtuosoService) AppStart.service((android.app.Application) context,
        new Intent(context, VirtuosoService.class)).get();
    DownloadEngine engine = (DownloadEngine) call(service, "getDownloadController");
    assertEquals("no licence: the engine's own downloads are blocked", 6, engine.getStatus().getState());

    // The queue's order (the app's priority 1 first); each asset completes (10) and leaves the queue.
    assertEquals("dash-1", downloadNextBehindTheLicenceCheck(engine, js, Integer.MAX_VALUE));
    AppStart.waitFor(js, () -> AppStart.status("dash-1") == 10);
    // A download that ends a segment short fails the sanity check: one attempt counted, the asset pending again.
    assertEquals("hls-1", downloadNextBehindTheLicenceCheck(engine, js, 2));
    AppStart.waitFor(js, () -> ((DownloadableAsset) AppStart.asset("hls-1")).getProgressPercent() == 1);
    assertEquals(1, AppStart.status("hls-1"));
    assertEquals("hls-1", downloadNextBehindTheLicenceCheck(engine, js, Integer.MAX_VALUE));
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

  /**
   * Takes the engine's next queued asset as the engine's requestDownload does, and runs the work that follows the
   * licence check on a download thread of the engine's: for an asset of few segments, its segment sizes, then each
   * segment in turn (at most the number given), then the asset's completion. Returns the asset's id.
   */
  private String downloadNextBehindTheLicenceCheck(DownloadEngine engine, JsCalls js, int segments) throws Exception {
    Bundle item = ((DownloadSettings) field(engine, "networkListener")).getItemBundle();
    DownloadableAsset asset = item.getParcelable("download_file_data");
    DownloadEngine.DownloadState state = (DownloadEngine.DownloadState) field(engine, "config");
    state.allowedStorage = item.getDouble("max_download_size");
    state.allowedCell = item.getDouble("max_download_size_cellular");
    Constructor<?> session = Class.forName(DownloadEngine.class.getName() + "$DownloadSession").getDeclaredConstructor(int.class);
    accessible(DownloadEngine.DownloadState.class.getDeclaredField("config")).set(state, accessible(session).newInstance(engine.getConcurrency(state.context, state.tag)));
    DownloadEngine.DownloadThread thread = new DownloadEngine.DownloadThread(asset, engine, state);

    // As the thread's run does before it downloads: the asset goes out as update 1.
    call(thread, "sendUpdate", 1, asset);
    IEngVSegmentedFile file = (IEngVSegmentedFile) asset;
    SegmentCursor cursor = file.getSegmentCursor(context);
    for (Object segment; cursor.hasNext() && (segment = cursor.next()) != null; ) {
      ((SegmentRecord) segment).setIndex(2);
      call(thread, "prefetchSize", segment);
    }
    cursor.close();
    file.finishSegments();
    for (SegmentRecord segment; segments-- > 0 && (segment = file.getSegmentStatus(context)) != null; ) {
      if (TextUtils.isEmpty(segment.getChecksum())) {
        segment.markPending();
      }
      segment.setIndex(2);
      assertEquals(0, call(thread, "downloadFragment3", segment, file, 1, new AtomicBoolean()));
      segment.reset();
      call(engine, "addFileMessage", file, segment, thread);
      file.markSegmentDone(segment.getIndex());
      // The app's main thread is free while the engine's threads download.
      js.call("host.wait 100");
    }
    call(engine, "queueAddAsset", asset, 0, thread);
    return asset.getAssetId();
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

  private static <T extends AccessibleObject> T accessible(T member) {
    member.setAccessible(true);
    return member;
  }

  private static Object call(Object owner, String name, Object... args) throws Exception {
    for (Method method : owner.getClass().getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == args.length) {
        return accessible(method).invoke(owner, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  private static Object field(Object owner, String name) throws Exception {
    return accessible(owner.getClass().getDeclaredField(name)).get(owner);
  }
}
