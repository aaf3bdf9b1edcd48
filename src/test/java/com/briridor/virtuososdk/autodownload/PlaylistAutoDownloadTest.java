package com.briridor.virtuososdk.autodownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import app.clock.NetworkConfig;

import com.briridor.virtuososdk.client.IBackgroundProcessingManager;
import com.briridor.virtuososdk.client.IDASHManifestRenditionSelector;
import com.briridor.virtuososdk.client.IHLSManifestRenditionSelector;
import com.briridor.virtuososdk.client.IManifestParserObserver;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.ads.IClientSideAdsParserProvider;
import com.briridor.virtuososdk.client.autodownload.IPlaylistAssetProvider;
import com.briridor.virtuososdk.client.autodownload.VirtuosoPlaylistAssetItem;
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;
import com.briridor.virtuososdk.database.impl.provider.PlaylistColumns;
import com.briridor.virtuososdk.database.impl.provider.PlaylistItemColumns;
import com.briridor.virtuososdk.database.impl.provider.WorkManagerUris;
import com.briridor.virtuososdk.download.BehindTheLicenceCheck;
import com.briridor.virtuososdk.download.PlaybackProxyTest;
import com.solvarex.AppStart;
import com.solvarex.MainActivity;

import host.react.JsCalls;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Playlists that download themselves (manifest meta-data {@code com.briridor.virtuososdk.autodownload.enabled}).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAutoDownloadTest {

  static String media;
  static final List<String> processed = new CopyOnWriteArrayList<>();

  /** The hooks an app that uses playlists hands in (manifest meta-data): its playlists' assets are its DASH media. */
  public static class Manager implements IBackgroundProcessingManager, IPlaylistAssetProvider {
    @Override public IManifestParserObserver getManifestParserObserver() { return null; }
    @Override public IHLSManifestRenditionSelector getHlsRenditionSelector() { return null; }
    @Override public IDASHManifestRenditionSelector getDashRenditionSelector() { return null; }
    @Override public IClientSideAdsParserProvider getClientSideAdsParserProvider() { return null; }
    @Override public IPlaylistAssetProvider getPlaylistAssetProvider() { return this; }

    @Override
    public VirtuosoPlaylistAssetItem getPlaylistAssetItem(String assetId) {
      try {
        return new VirtuosoPlaylistAssetItem(VirtuosoPlaylistAssetItem.PlaylistAssetAction.DOWNLOAD, new MPDAssetBuilder()
            .setAssetId(assetId).setUrl(new URL(media + "a/manifest.mpd")).setAutoDownload(true).build());
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public void didProcessAssetForPlaylist(ISegmentedAsset asset, String playlistId) {
      processed.add(asset.getAssetId() + " " + playlistId);
    }
  }

  /**
   * A playlist of three episodes that asks for each to be played: the one after a downloaded episode that is played
   * and deleted is downloaded, and only it.
   */
  @Test
  public void deletingAPlayedEpisodeDownloadsTheNext() throws Exception {
    JsCalls js = launch(Manager.class);
    Application app = RuntimeEnvironment.getApplication();
    playlist("show-1", 1, "ep-1", "ep-2", "ep-3");

    // The app downloads the first episode.
    js.call("Download2Go.addAssetToQueue ep-1 " + media + "a/manifest.mpd "
        + "{\"brandImageUrl\":\"" + media + "b.png\",\"episodeImageUrl\":\"" + media + "e.png\"} 1");
    AppStart.waitFor(js, () -> AppStart.status("ep-1") == 1);
    AppStart.finishParsing();
    BehindTheLicenceCheck engine = new BehindTheLicenceCheck(js);
    engine.downloadNext(Integer.MAX_VALUE);
    AppStart.waitFor(js, () -> AppStart.status("ep-1") == 10);

    // Played through the local proxy: its playlist item learns when.
    AppStart.waitFor(js, () -> NetworkConfig.fetchHostName() != null);
    assertEquals(200, PlaybackProxyTest.play(js, "ep-1").getResponseCode());
    try (Cursor item = app.getContentResolver().query(PlaylistItemColumns.PlaylistItemUris.buildPlaylistItemUri(app.getPackageName()),
        null, "assetId=?", new String[]{"ep-1"}, null)) {
      assertTrue(item.moveToFirst());
      assertEquals(AppStart.asset("ep-1").getWatchedTime() * 1000, item.getLong(item.getColumnIndex("playbackDate")));
    }

    // Deleted; the playlists are processed.
    js.call("Download2Go.remove ep-1");
    process();
    // The app's provider hears of the asset made for the playlist once it is queued.
    AppStart.waitFor(js, () -> !processed.isEmpty());
    assertEquals(1, AppStart.status("ep-2"));
    assertEquals(List.of("ep-2 show-1"), processed);
    assertNull(AppStart.asset("ep-3"));
    // Item states (2 created, 0 not yet), pending, deleted.
    assertEquals(List.of("ep-1 2 0 1", "ep-2 2 0 0", "ep-3 0 0 0"), items(app));
    AppStart.finishParsing();
    assertEquals("ep-2", engine.downloadNext(Integer.MAX_VALUE));
    AppStart.waitFor(js, () -> AppStart.status("ep-2") == 10);
  }

  /** Launches the app with playlists on and the app's hooks (that class) named in its manifest meta-data. */
  static JsCalls launch(Class<? extends Manager> hooks) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    meta.putBoolean("com.briridor.virtuososdk.autodownload.enabled", true);
    meta.putString("com.briridor.virtuososdk.background.manager.impl", hooks.getName());
    media = AppStart.serveDash();
    JsCalls js = AppStart.launch(MainActivity.class);
    js.call("Download2Go.identify device-1 profile-1");
    return js;
  }

  /** Stores a playlist of these assets, in order, as the playlist manager reads it. */
  public static void playlist(String name, int playbackRequired, String... assetIds) {
    Application app = RuntimeEnvironment.getApplication();
    ContentValues playlist = new ContentValues();
    playlist.put("name", name);
    playlist.put("playbackRequired", playbackRequired);
    app.getContentResolver().insert(PlaylistColumns.PlaylistUris.buildPlaylistUri(app.getPackageName()), playlist);
    for (int i = 0; i < assetIds.length; i++) {
      ContentValues item = new ContentValues();
      item.put("queueName", name);
      item.put("assetId", assetIds[i]);
      item.put("assetIndex", i);
      app.getContentResolver().insert(PlaylistItemColumns.PlaylistItemUris.buildPlaylistItemUri(app.getPackageName()), item);
    }
  }

  /** Asks for the playlists to be processed, through the SDK's provider (as on the app's launch or a Wi-Fi connection). */
  static void process() {
    Application app = RuntimeEnvironment.getApplication();
    ContentValues process = new ContentValues();
    process.put("startup", false);
    app.getContentResolver().update(WorkManagerUris.playlistProcessUri(app), process, null, null);
  }

  /** The playlist items in order: asset id, state, pending, deleted. */
  public static List<String> items(Application app) {
    List<String> rows = new ArrayList<>();
    try (Cursor cursor = app.getContentResolver().query(PlaylistItemColumns.PlaylistItemUris.buildPlaylistItemUri(app.getPackageName()),
        null, null, null, "_id")) {
      while (cursor.moveToNext()) {
        rows.add(cursor.getString(cursor.getColumnIndex("assetId")) + " " + cursor.getInt(cursor.getColumnIndex("itemState"))
            + " " + cursor.getInt(cursor.getColumnIndex("pending")) + " " + cursor.getInt(cursor.getColumnIndex("deleted")));
      }
    }
    return rows;
  }
}
