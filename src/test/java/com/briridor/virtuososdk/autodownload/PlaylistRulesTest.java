package com.briridor.virtuososdk.autodownload;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;

import com.briridor.virtuososdk.client.autodownload.VirtuosoPlaylistAssetItem;
import com.briridor.virtuososdk.client.autodownload.VirtuosoPlaylistAssetItem.PlaylistAssetAction;
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;
import com.briridor.virtuososdk.database.impl.provider.PlaylistColumns;
import com.briridor.virtuososdk.internal.interfaces.playlist.PlaylistController;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.solvarex.AppStart;

import host.react.JsCalls;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the next episode of a deleted one is chosen by: whether the deleted one had to be watched, and what the
 * app's provider answers for the next one (not found, cancel, an asset that can't be made).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

  /** The app's provider: "-gone" is not found, "-stop" cancels, "-bad" names a manifest that isn't there. */
  public static class Answers extends PlaylistAutoDownloadTest.Manager {
    @Override
    public VirtuosoPlaylistAssetItem getPlaylistAssetItem(String assetId) {
      try {
        if (assetId.endsWith("-bad")) {
          return new VirtuosoPlaylistAssetItem(PlaylistAssetAction.DOWNLOAD, new MPDAssetBuilder().setAssetId(assetId)
              .setUrl(new URL(PlaylistAutoDownloadTest.media + "missing.mpd")).setAutoDownload(true).build());
        }
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
      return assetId.endsWith("-gone") ? new VirtuosoPlaylistAssetItem(PlaylistAssetAction.NOT_FOUND, null)
          : assetId.endsWith("-stop") ? new VirtuosoPlaylistAssetItem(PlaylistAssetAction.CANCEL_DOWNLOADING, null)
          : super.getPlaylistAssetItem(assetId);
    }
  }

  @Test
  public void nextEpisodesFollowWatchingAndTheProvidersAnswers() throws Exception {
    JsCalls js = PlaylistAutoDownloadTest.launch(Answers.class);
    Application app = RuntimeEnvironment.getApplication();
    PlaylistAutoDownloadTest.playlist("unwatched", 1, "u1", "u2");
    PlaylistAutoDownloadTest.playlist("watched", 1, "w1", "w2");
    PlaylistAutoDownloadTest.playlist("skips", 0, "s1", "s2-gone", "s3");
    PlaylistAutoDownloadTest.playlist("cancel", 0, "c1", "c2-stop", "c3");
    PlaylistAutoDownloadTest.playlist("failed", 0, "f1", "f2-bad", "f3");
    // Each first episode downloaded and deleted, as the engine and the asset manager tell the playlists; only w1 was
    // watched (for 60 s).
    PlaylistController playlists = CommonUtil.getSdkConfig().getScheduler();
    for (String id : List.of("u1", "w1", "s1", "c1", "f1")) {
      playlists.updateProgress(id, 1000);
      playlists.updateItem(id, true, id.equals("w1") ? 60 : 0, false);
    }
    PlaylistAutoDownloadTest.process();
    // The last: the failed playlist is active again once the episode after the failed one is made.
    AppStart.waitFor(js, () -> PlaylistAutoDownloadTest.processed.size() == 3 && statuses(app).get(4).equals("failed 0"));

    // A playlist that asks for watching goes on after a watched episode only; one the provider can't find is
    // skipped, as is one whose asset can't be made (its playlist goes on); a cancel stops the playlist.
    assertEquals(List.of("w2 watched", "s3 skips", "f3 failed"), PlaylistAutoDownloadTest.processed);
    assertEquals(List.of("u1 2 0 1", "u2 0 0 0", "w1 2 0 1", "w2 2 0 0", "s1 2 0 1", "s2-gone 5 0 0", "s3 2 0 0",
        "c1 2 0 1", "c2-stop 7 0 0", "c3 0 0 0", "f1 2 0 1", "f2-bad 4 0 0", "f3 2 0 0"), PlaylistAutoDownloadTest.items(app));
    assertEquals(List.of("unwatched 0", "watched 0", "skips 0", "cancel 1", "failed 0"), statuses(app));
  }

  /** The playlists in order: name, status (0 active, 1 cancelled, 2 an asset failed). */
  private static List<String> statuses(Application app) {
    List<String> rows = new ArrayList<>();
    try (Cursor cursor = app.getContentResolver().query(PlaylistColumns.PlaylistUris.buildPlaylistUri(app.getPackageName()),
        null, null, null, "_id")) {
      while (cursor.moveToNext()) {
        rows.add(cursor.getString(cursor.getColumnIndex("name")) + " " + cursor.getInt(cursor.getColumnIndex("status")));
      }
    }
    return rows;
  }
}
