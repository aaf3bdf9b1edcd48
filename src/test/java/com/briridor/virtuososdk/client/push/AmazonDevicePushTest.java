package com.briridor.virtuososdk.client.push;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.amazon.device.messaging.ADM;
import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.solvarex.AppStart;
import com.solvarex.MainActivity;

import backplane.standin.BackplaneStandIn;
import host.react.JsCalls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push on an Amazon device (ADM on the class path): registering the device starts ADM registration, ADM hands the id
 * to the app's handler service, which sends it to the backplane; an ADM message asking for a sync syncs.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonDevicePushTest {

  private static final String DEVICE = "5c1d2e3f4a5b6c7d";

  @Test
  public void admRegistrationReachesTheBackplaneAndItsMessagesSync() {
    JsCalls js = AppStart.launch(MainActivity.class);
    Application app = RuntimeEnvironment.getApplication();
    BackplaneStandIn backplane = AppStart.backplane;
    js.call("Download2Go.identify device-1 profile-1");
    // The handler sends the id at once, which may be before the device's registration has been answered; then the
    // next sync carries it.
    AppStart.waitFor(js, () -> backplane.calls().stream().anyMatch(call -> call.path().equals("/Subscriptions/client/registerPush")));
    AppStart.waitFor(js, () -> backplane.device(DEVICE) != null
        && new ADM(app).getRegistrationId().equals(backplane.device(DEVICE).pushToken()));
    assertEquals("adm", backplane.device(DEVICE).pushService());

    js.call("host.wait 2000");
    long synced = backplane.device(DEVICE).lastSyncDate();
    app.startService(new Intent(ADMMessageHandlerBase.ACTION_RECEIVE).setPackage(app.getPackageName())
        .putExtra("analytics_sync", "1"));
    AppStart.waitFor(js, () -> backplane.device(DEVICE).lastSyncDate() > synced);
  }
}
