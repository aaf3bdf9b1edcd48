package com.briridor.virtuososdk.backplane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.briridor.virtuososdk.database.impl.provider.AssetViewedContract;
import com.briridor.virtuososdk.database.impl.provider.DendColumns;
import com.briridor.virtuososdk.database.impl.provider.DremovedColumns;
import com.briridor.virtuososdk.internal.impl.workmanager.LicenseVerificationWorker;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.solvarex.AppStart;
import com.solvarex.MainActivity;

import app.clock.NetworkConfig;
import app.storage.EventStore;
import backplane.standin.BackplaneStandIn;
import host.react.JsCalls;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the SDK reports to the backplane after registering: the deferred reports (download end, removal, view)
 * that its workers send once the network allows, the external id and the logged events that the sync carries (a
 * download the unlicensed engine blocked among them), and the licence verification worker, which finds no licence.
 */
@RunWith(RobolectricTestRunner.class)
public class BackplaneReportsTest {

  private static final String DEVICE = "5c1d2e3f4a5b6c7d";

  private JsCalls js;
  private BackplaneStandIn backplane;
  private final Context context = RuntimeEnvironment.getApplication();

  private void waitFor(BooleanSupplier condition) {
    AppStart.waitFor(js, condition);
  }

  @Test
  public void reportsAreSentAndDroppedAndTheSyncWaitsBehindTheLicenceCheck() throws Exception {
    js = AppStart.launch(MainActivity.class);
    backplane = AppStart.backplane;
    js.call("Download2Go.identify device-1 profile-1");
    waitFor(() -> backplane.device(DEVICE) != null && backplane.device(DEVICE).lastSyncDate() > 0);

    // Deferred reports, as the provider keeps them until the backplane has taken them.
    String authority = NetworkConfig.Companion.getClientPackage(context);
    Uri ends = DendColumns.buildDendUri(authority);
    Uri removals = DremovedColumns.buildRemovedUri(authority);
    Uri views = AssetViewedContract.assetViewedUri(authority);
    insert(ends, "asset-end", "uuid-end", "reason", "DOWNLOAD COMPLETE");
    insert(removals, "asset-removed", "uuid-removed", null, null);
    insert(views, "asset-viewed", "uuid-viewed", "timestamp", 1234L);
    ScheduledRequestWorker.scheduleDownloadEndPermission(context);
    ScheduledRequestWorker.scheduleDownloadRemoved(context);
    ScheduledRequestWorker.scheduleAssetViewed(context);
    waitFor(() -> backplane.completions().size() == 1 && backplane.removals().size() == 1 && backplane.views().size() == 1);
    assertEquals("asset-end uuid-end DOWNLOAD COMPLETE", report(backplane.completions().get(0)) + " " + backplane.completions().get(0).reason());
    assertEquals("asset-removed uuid-removed", report(backplane.removals().get(0)));
    assertEquals("asset-viewed uuid-viewed", report(backplane.views().get(0)));
    assertEquals(1234L, backplane.views().get(0).timestamp());
    waitFor(() -> count(ends) + count(removals) + count(views) == 0);

    // A new external id reaches the backplane with the sync that the change forces.
    Bundle external = new Bundle();
    external.putString("external_device_id", "device-2");
    NetworkConfig.BroadcastSender.sendBroadcast(context.getPackageName() + ".virtuoso.intent.action.EXTERNAL_ID_CHANGE_REQUEST",
        external, VirtuosoService.ServiceMessageReceiver.class);
    waitFor(() -> "device-2".equals(backplane.device(DEVICE).externalDeviceId()));

    // The sync worker (RUN_SYNC) syncs and then uploads the events logged since, the app launch among them.
    waitFor(() -> offMain(() -> EventStore.create(context).queryRange(100, -1)).stream()
        .anyMatch(event -> event.getJsonData().contains("app_launch")));
    long synced = backplane.device(DEVICE).lastSyncDate();
    ScheduledRequestWorker.requestSyncNow(context, true, 0);
    waitFor(() -> backplane.device(DEVICE).lastSyncDate() > synced
        && backplane.events().stream().anyMatch(event -> "app_launch".equals(event.name())));
    waitFor(() -> AppStart.work("RUN_SYNC").stream().anyMatch(sync -> sync.getState() == WorkInfo.State.SUCCEEDED));

    // The licence verification worker, run as WorkManager runs it once its delay is over: still no licence
    // (code 4), so it fails and asks for a sync in two minutes.
    ListenableWorker.Result result = offMain(() -> TestListenableWorkerBuilder.from(context, LicenseVerificationWorker.class)
        .setInputData(new Data.Builder().putInt("error", 4).build()).build().doWork());
    assertEquals(ListenableWorker.Result.failure(), result);
    waitFor(() -> AppStart.work("RUN_SYNC").stream().anyMatch(sync -> sync.getState() == WorkInfo.State.ENQUEUED
        && sync.getInitialDelayMillis() == 120_000));

    // A download the unlicensed engine blocks: once the network comes back (a Wi-Fi connection) the engine tells the
    // app of its licence failure and the blocked download is logged; while that event is stored, the next time
    // passes without either.
    String media = AppStart.serveDash();
    js.call("Download2Go.addAssetToQueue dash-1 " + media + "a/manifest.mpd "
        + "{\"brandImageUrl\":\"" + media + "b.png\",\"episodeImageUrl\":\"" + media + "e.png\"} 1");
    waitFor(() -> AppStart.status("dash-1") == 1);
    AppStart.finishParsing();
    waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(intent ->
        intent.getAction().endsWith(".ENGINE_STATUS_UPDATE") && intent.getIntExtra("engineStatus", -1) == 6));
    String uuid = AppStart.asset("dash-1").getKey();
    for (int connection = 0; connection < 2; connection++) {
      context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
          context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo()));
      waitFor(() -> licenceFailures() == 1 && offMain(() -> EventStore.create(context).getEvents(199)).size() == 1);
      js.call("host.wait 1000");
    }
    assertEquals(1, licenceFailures());
    assertEquals(uuid, offMain(() -> EventStore.create(context).getEvents(199)).get(0).getAssetUuid());
    // The sync takes the event to the backplane.
    ScheduledRequestWorker.requestSyncNow(context, true, 0);
    waitFor(() -> backplane.events().stream().anyMatch(event -> "download_blocked".equals(event.name())));
    assertEquals(List.of(uuid), backplane.events().stream().filter(event -> "download_blocked".equals(event.name()))
        .map(event -> event.event().get("asset_uuid")).toList());
  }

  private void insert(Uri uri, String assetId, String uuid, String key, Object value) {
    ContentValues values = new ContentValues();
    values.put("assetId", assetId);
    values.put("uuid", uuid);
    if (value instanceof Long) {
      values.put(key, (Long) value);
    } else if (value != null) {
      values.put(key, (String) value);
    }
    context.getContentResolver().insert(uri, values);
  }

  private static String report(BackplaneStandIn.AssetReport report) {
    return report.asset() + " " + report.uuid();
  }

  /** The licence failures the engine told the app of: download stops for reason 18. */
  private long licenceFailures() {
    return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().filter(intent ->
        intent.getAction().endsWith(".NOTIFICATION_DOWNLOAD_STOPPED") && intent.getIntExtra("notification_download_stop_reason", -1) == 18).count();
  }

  private int count(Uri uri) {
    try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
      return cursor.getCount();
    }
  }

  /** Runs the call on a worker thread, as the SDK runs its database and network calls, while the app's time passes. */
  private <T> T offMain(java.util.concurrent.Callable<T> call) {
    CompletableFuture<T> result = CompletableFuture.supplyAsync(() -> {
      try {
        return call.call();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    waitFor(result::isDone);
    return result.join();
  }
}
