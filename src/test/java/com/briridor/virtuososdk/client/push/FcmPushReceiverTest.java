package com.briridor.virtuososdk.client.push;

import static org.junit.Assert.assertEquals;


import com.briridor.virtuososdk.internal.impl.workmanager.PermissionResetWorker;
import com.google.firebase.messaging.RemoteMessage;
import com.solvarex.AppStart;
import com.solvarex.MainActivity;

import backplane.standin.BackplaneStandIn;
import host.react.JsCalls;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Push through FCM: a new token reaches the backplane; a message asking for a sync syncs, one announcing downloads
 * resets the download permissions, and any other key changes nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class FcmPushReceiverTest {

  private static final String DEVICE = "5c1d2e3f4a5b6c7d";

  @Test
  public void tokenReachesTheBackplaneAndMessagesSyncOrResetPermissions() throws Exception {
    JsCalls js = AppStart.launch(MainActivity.class);
    BackplaneStandIn backplane = AppStart.backplane;
    js.call("Download2Go.identify device-1 profile-1");
    AppStart.waitFor(js, () -> backplane.device(DEVICE) != null && backplane.device(DEVICE).lastSyncDate() > 0);
    js.call("host.wait 2000");
    FcmPushReceiver receiver = Robolectric.buildService(FcmPushReceiver.class).create().get();

    fromFcm(() -> receiver.onNewToken("fcm-token-1"));
    AppStart.waitFor(js, () -> "fcm-token-1".equals(backplane.device(DEVICE).pushToken()));
    assertEquals("gcm", backplane.device(DEVICE).pushService());

    long synced = backplane.device(DEVICE).lastSyncDate();
    int resets = AppStart.work(PermissionResetWorker.class.getName()).size();
    fromFcm(() -> receiver.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("other", "1").build()));
    js.call("host.wait 2000");
    assertEquals(synced, backplane.device(DEVICE).lastSyncDate());
    assertEquals(resets, AppStart.work(PermissionResetWorker.class.getName()).size());

    fromFcm(() -> receiver.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("analytics_sync", "1").build()));
    AppStart.waitFor(js, () -> backplane.device(DEVICE).lastSyncDate() > synced);
    fromFcm(() -> receiver.onMessageReceived(new RemoteMessage.Builder("app@fcm").addData("download_available", "1").build()));
    AppStart.waitFor(js, () -> AppStart.work(PermissionResetWorker.class.getName()).size() > resets);
  }

  /** FCM calls its service on a worker thread of its own. */
  private static void fromFcm(Runnable call) throws InterruptedException {
    Thread thread = new Thread(call);
    thread.start();
    thread.join();
  }

}
