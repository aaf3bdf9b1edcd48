package com.briridor.virtuososdk.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.briridor.virtuososdk.autodownload.PlaylistAutoDownloadTest;
import com.solvarex.AppStart;
import com.solvarex.MainActivity;

import host.react.JsCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's asset manager from its client API (Virtuoso.getAssetManager()), on an asset the app added. */
@RunWith(RobolectricTestRunner.class)
public class AssetManagerTest {

  @Test
  public void anAddedAssetIsFoundAndThePlaylistManagerClearsPlaylists() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    String url = AppStart.serveDash();
    JsCalls js = AppStart.launch(MainActivity.class);
    js.call("Download2Go.identify device-1 profile-1");
    js.call("Download2Go.addAssetToQueue a1 " + url + "a/manifest.mpd {\"brandImageUrl\":\"" + url
        + "b.png\",\"episodeImageUrl\":\"" + url + "e.png\"} 1");
    AppStart.waitFor(js, () -> AppStart.status("a1") == 1);
    AppStart.finishParsing();
    IAssetManager assets = AppStart.assets();

    // Found while it is stored; not once the app has deleted it.
    IAsset asset = AppStart.asset("a1");
    assertTrue(assets.containsAsset(asset));
    js.call("Download2Go.remove a1");
    AppStart.waitFor(js, () -> AppStart.asset("a1") == null);
    assertFalse(assets.containsAsset(asset));

    PlaylistAutoDownloadTest.playlist("show-1", 0, "ep-1", "ep-2");
    assertTrue(assets.getPlaylistManager().clearAllPlaylists());
    assertEquals(0, PlaylistAutoDownloadTest.items(app).size());
  }
}
