package com.solvarex.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.database.impl.provider.DremovedColumns;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.solvarex.AppStart;
import com.solvarex.MainActivity;

import host.react.JsCalls;
import host.react.JsSide;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's download jobs on assets it adds through the SDK's create path (Download2Go.addAssetToQueue, parsed
 * by the service): the asset list, pause and resume, delete one (by the asset delete worker) and delete all.
 */
@RunWith(RobolectricTestRunner.class)
public class Download2GoAssetsTest {

  private JsCalls js;
  private IAssetManager assets;

  /** The SDK keeps process-wide state, so the jobs run in one test, one process, as the app runs them. */
  @Test
  public void listsPausesResumesAndDeletesAssetsAddedThroughTheApp() throws Exception {
    String url = AppStart.serveDash();
    String images = "{\"brandImageUrl\":\"" + url + "b.png\",\"episodeImageUrl\":\"" + url + "e.png\"}";

    js = AppStart.launch(MainActivity.class);
    // The backplane is out of reach: these jobs run on the device alone.
    AppStart.backplane.stop();
    js.call("Download2Go.identify device-1 profile-1");
    js.call("Download2Go.addAssetToQueue asset-1 " + url + "a/manifest.mpd " + images + " 1");
    js.call("Download2Go.addAssetToQueue asset-2 " + url + "a/manifest.mpd " + images + " 0");
    js.call("Download2Go.addAssetToQueue asset-3 " + url + "missing.mpd " + images + " 0");
    assets = AppStart.assets();
    waitFor(() -> queued().size() == 2 && AppStart.status("asset-3") > 10);
    AppStart.finishParsing();

    pauseAndResume();
    deleteOneThenAll();
  }

  /** What getAll lists of the queue: its assets, each looked up by its uuid (in the order they were parsed). */
  private Set<String> queued() {
    Set<String> ids = new HashSet<>();
    try (Cursor queue = assets.getQueue().queryAll()) {
      while (queue.moveToNext()) {
        ids.add(((IAsset) assets.findAssetById(queue.getString(queue.getColumnIndex("uuid")))).getAssetId());
      }
    }
    return ids;
  }



  private void waitFor(BooleanSupplier condition) {
    AppStart.waitFor(js, condition);
  }

  private void pauseAndResume() {
    assertEquals(Set.of("asset-1", "asset-2"), queued());
    assertEquals(1, AppStart.status("asset-1"));

    js.call("Download2Go.pause asset-1");
    waitFor(() -> AppStart.status("asset-1") == 9);
    assertEquals(1, AppStart.status("asset-2"));

    // An asset whose manifest could not be fetched can't be paused: it stays as it was.
    int failed = AppStart.status("asset-3");
    js.call("Download2Go.pause asset-3");
    js.call("host.wait 300");
    assertEquals(failed, AppStart.status("asset-3"));

    // Resumed, the asset is pending again (1), or waits for its download permission (15) while the backplane has
    // not granted one yet.
    js.call("Download2Go.resume asset-1");
    waitFor(() -> AppStart.status("asset-1") != 9);
    assertTrue(Set.of(1, 15).contains(AppStart.status("asset-1")));
    assertEquals(Set.of("asset-1", "asset-2"), queued());
  }

  private void deleteOneThenAll() {
    IAsset second = AppStart.asset("asset-2");
    File folder = new File(((IEngVSegmentedFile) second).getLocalBaseDir());
    assertTrue(folder.isDirectory());

    js.call("Download2Go.remove asset-2");
    waitFor(() -> AppStart.asset("asset-2") == null);
    // The asset delete worker removed its files and told the app, and the removal waits to be reported.
    assertFalse(folder.exists());
    waitFor(() -> !js.js().messages("event").isEmpty() && lastEvent().contains("DELETE_IN_PROCESS"));
    assertEquals("{\"assetId\":\"asset-2\",\"status\":\"DELETE_IN_PROCESS\",\"jsonDataString\":\"\"}", lastEvent());
    Context context = RuntimeEnvironment.getApplication();
    try (Cursor removed = context.getContentResolver().query(DremovedColumns.buildRemovedUri(context.getPackageName()), null, null, null, null)) {
      assertTrue(removed.moveToFirst());
      assertEquals("asset-2", removed.getString(removed.getColumnIndex("assetId")));
      assertEquals(second.getKey(), removed.getString(removed.getColumnIndex("uuid")));
    }
    assertEquals(Set.of("asset-1"), queued());

    js.call("Download2Go.removeAll");
    waitFor(() -> AppStart.asset("asset-1") == null && AppStart.asset("asset-3") == null);
    js.call("host.wait 600");
    assertEquals("[]", lastEvent());
  }

  private String lastEvent() {
    List<JsSide.Message> events = js.js().messages("event");
    return JsSide.text(events.get(events.size() - 1).value);
  }
}
