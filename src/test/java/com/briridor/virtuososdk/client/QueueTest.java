package com.briridor.virtuososdk.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import app.download.model.DownloadableAsset;

import com.briridor.virtuososdk.interfaces.toolkit.ContentAssetManager;
import com.solvarex.AppStart;
import com.solvarex.MainActivity;

import host.react.JsCalls;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The download queue from the SDK's client API (Virtuoso.getAssetManager().getQueue()), on assets the app added. */
@RunWith(RobolectricTestRunner.class)
public class QueueTest {

  @Test
  public void assetsLeaveAndRejoinTheQueueInOrderAndMaxErrorsAreReset() throws Exception {
    String url = AppStart.serveDash();
    JsCalls js = AppStart.launch(MainActivity.class);
    js.call("Download2Go.identify device-1 profile-1");
    for (String id : new String[]{"a1", "a2", "a3"}) {
      js.call("Download2Go.addAssetToQueue " + id + " " + url + "a/manifest.mpd {\"brandImageUrl\":\"" + url
          + "b.png\",\"episodeImageUrl\":\"" + url + "e.png\"} 1");
      AppStart.waitFor(js, () -> AppStart.status(id) == 1);
    }
    AppStart.finishParsing();
    IQueue queue = AppStart.assets().getQueue();

    // Out of the queue (the asset stays, deferred), back at its end, and one at the front.
    queue.remove(AppStart.asset("a1").getId());
    assertEquals(List.of("a2", "a3"), order(queue));
    try (Cursor deferred = AppStart.assets().getAssetProvider().queryAll()) {
      assertEquals(1, deferred.getCount());
    }
    queue.enqueueAtEnd(AppStart.asset("a1"));
    assertEquals(List.of("a2", "a3", "a1"), order(queue));
    queue.remove(AppStart.asset("a3").getId());
    ((ContentAssetManager.ContentQueue) queue).enqueueAtPosition(AppStart.asset("a3"), 0, null);
    assertEquals(List.of("a3", "a2", "a1"), order(queue));
    try (Cursor filtered = queue.queryFiltered(new String[]{"assetId"}, "assetId=?", new String[]{"a2"})) {
      assertEquals(1, filtered.getCount());
    }

    // An asset that reached 3 errors is reset and the reset logged; one with fewer is reset without it.
    AppStart.update("a2", "errorCount", 3);
    AppStart.update("a1", "errorCount", 1);
    assertTrue(queue.resetMaxErrors(AppStart.asset("a2").getId()));
    assertTrue(queue.resetMaxErrors(AppStart.asset("a1").getId()));
    assertEquals(0, ((DownloadableAsset) AppStart.asset("a2")).getMaxSize());
    assertEquals(0, ((DownloadableAsset) AppStart.asset("a1")).getMaxSize());
    AppStart.waitFor(js, () -> resets().size() == 1);
    js.call("host.wait 500");
    assertEquals(1, resets().size());
    assertTrue(resets().get(0).contains("\"a2\""));
  }

  private List<String> order(IQueue queue) {
    List<String> ids = new ArrayList<>();
    try (Cursor cursor = queue.queryAssets(new String[]{"assetId"}, null, null, "queuePosition ASC")) {
      while (cursor.moveToNext()) {
        ids.add(cursor.getString(0));
      }
    }
    return ids;
  }

  /** The stored max error reset events, as JSON. */
  private List<String> resets() {
    return AppStart.storedEvents().stream().filter(json -> json.contains("max_error_reset")).toList();
  }
}
