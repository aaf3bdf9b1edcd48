package com.briridor.virtuososdk.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;

import androidx.work.WorkInfo;

import com.briridor.virtuososdk.database.impl.provider.WorkManagerUris;
import com.briridor.virtuososdk.internal.impl.binding.ServiceBinder;
import com.briridor.virtuososdk.internal.impl.workmanager.WorkScheduler;
import com.solvarex.AppStart;
import com.solvarex.MainActivity;
import com.solvarex.downloads.Download2GoService;

import host.react.JsCalls;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The download service and the SDK's workers, as the app runs them: the service started from the app's starter
 * receiver in the foreground with its notification, and started again after the system restarted it and after
 * a reboot; the expiry worker, the permission reset and the background download worker on assets the app adds.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceWorkersTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private JsCalls js;

  private void waitFor(BooleanSupplier condition) {
    AppStart.waitFor(js, condition);
  }

  @Test
  public void serviceRunsInTheForegroundAndItsWorkersExpireResetAndDownload() throws Exception {
    String url = AppStart.serveDash();
    String images = "{\"brandImageUrl\":\"" + url + "b.png\",\"episodeImageUrl\":\"" + url + "e.png\"}";

    js = AppStart.launch(MainActivity.class);
    js.call("Download2Go.identify device-1 profile-1");
    waitFor(() -> !starts().isEmpty());
    VirtuosoService service = (VirtuosoService) AppStart.service(app, starts().get(0)).get();
    // In the foreground with the notification the starter built (it leaves the foreground while the licence
    // keeps downloads off).
    waitFor(() -> shadowOf(service).getLastForegroundNotificationId() == 101);
    assertEquals("DOWNLOAD_2GO_NOTIFICATION_CHANNEL",
        ForegroundNotificationReceiver.getForegroundNotification(starts().get(0)).getChannelId());

    js.call("Download2Go.addAssetToQueue asset-1 " + url + "a/manifest.mpd " + images + " 1");
    js.call("Download2Go.addAssetToQueue asset-2 " + url + "a/manifest.mpd " + images + " 1");
    waitFor(() -> AppStart.status("asset-1") == 1 && AppStart.status("asset-2") == 1);
    AppStart.finishParsing();

    // Expiry: a paused asset whose window has closed expires when the expiry worker runs (asked for through
    // the SDK's work request provider).
    js.call("Download2Go.pause asset-1");
    waitFor(() -> AppStart.status("asset-1") == 9);
    AppStart.update("asset-1", "endWindow", System.currentTimeMillis() / 1000 - 60);
    ContentValues now = new ContentValues();
    now.put("run_now", true);
    app.getContentResolver().update(WorkManagerUris.expiryUri(app), now, null, null);
    waitFor(() -> AppStart.status("asset-1") == 11);
    // The integrity scan that the expiry asks for hands the asset to the asset delete worker, which tells the
    // app it has expired.
    waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
        .anyMatch(intent -> (app.getPackageName() + ".virtuoso.intent.action.ASSET_EXPIRED").equals(intent.getAction())));

    // The app leaves the screen. A permission reset makes an asset denied by the account's limit pending again,
    // and hands the queue to the background download worker, which binds the service: the service answers at
    // once when it can take the download into the foreground, else the worker runs on with the download.
    js.call("host.destroy");
    AppStart.update("asset-2", "errorType", 13);
    new WorkScheduler().schedulePermissionReset();
    waitFor(() -> AppStart.status("asset-2") == 1);
    waitFor(() -> AppStart.work("download").stream()
        .anyMatch(work -> work.getState() == WorkInfo.State.RUNNING || work.getState() == WorkInfo.State.SUCCEEDED));
    // Once the service has answered, the worker's connection to it is released.
    waitFor(() -> shadowOf(app).getUnboundServiceConnections().stream()
        .anyMatch(connection -> connection instanceof ServiceBinder.DownloaderServiceConnection));

    // The system restarts the service (a sticky restart, with no intent): it asks the starter to start it again.
    int starts = starts().size();
    service.onStartCommand(null, 0, 2);
    waitFor(() -> starts().stream().skip(starts).anyMatch(start -> start.hasExtra("virtuoso.intent.extra.AUTHORITY")));
    // After a reboot the starter starts it again.
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, Download2GoService.class));
    waitFor(() -> starts().size() > starts + 1);
    assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
  }

  /** The starts of the download service, in order. */
  private List<Intent> starts() {
    return AppStart.started.stream()
        .filter(intent -> VirtuosoService.class.getName().equals(intent.getComponent().getClassName())).toList();
  }

}
