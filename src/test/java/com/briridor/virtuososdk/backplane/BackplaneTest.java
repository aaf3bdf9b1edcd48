package com.briridor.virtuososdk.backplane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import androidx.work.WorkInfo;

import com.briridor.common.comms.data.DownloadDevice;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.internal.impl.workmanager.LicenseVerificationWorker;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.solvarex.AppStart;
import com.solvarex.MainActivity;

import app.clock.LicenseValidator;
import app.clock.NetworkConfig;
import backplane.standin.BackplaneStandIn;
import host.react.JsCalls;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's backplane client against the stand-in backplane, from the app's identify on: the trusted clock,
 * registration and sync, the licence the backplane never grants, the event log, the service's broadcast API for
 * this device and another of the account, and the backplane's refusals (-3 for a wrong signature, -5 for a
 * device that is not registered, which then registers again).
 */
@RunWith(RobolectricTestRunner.class)
public class BackplaneTest {

  private static final String DEVICE = "5c1d2e3f4a5b6c7d";

  private JsCalls js;
  private BackplaneStandIn backplane;

  private void waitFor(BooleanSupplier condition) {
    AppStart.waitFor(js, condition);
  }

  private void sendToService(String action, Bundle extras) {
    Context context = RuntimeEnvironment.getApplication();
    NetworkConfig.BroadcastSender.sendBroadcast(context.getPackageName() + ".virtuoso.intent.action." + action,
        extras, VirtuosoService.ServiceMessageReceiver.class);
  }

  @Test
  public void identifyRegistersAndSyncsIsRefusedALicenceAndTheServiceUpdatesTheDevice() throws Exception {
    // The SDK keeps process-wide state, so the jobs run in one test, one process, as the app runs them.
    js = AppStart.launch(MainActivity.class);
    backplane = AppStart.backplane;
    js.call("Download2Go.identify device-1 profile-1");
    waitFor(() -> backplane.device(DEVICE) != null && backplane.device(DEVICE).lastSyncDate() > 0);
    // The trusted clock took its time from the SNTP stand-in before the first request.
    assertTrue(AppStart.sntp.answered() > 0);
    BackplaneStandIn.Device device = backplane.device(DEVICE);
    assertTrue(device.registered());
    assertEquals("profile-1", device.account());
    assertEquals("device-1", device.externalDeviceId());
    // The install is logged after the first sync.
    waitFor(() -> backplane.events().stream().anyMatch(e -> "reset".equals(e.name())));

    // The backplane hands out no licence: the SDK holds itself unregistered (licence code 4) and schedules the
    // licence verification.
    assertFalse(CommonUtil.getSdkConfig().getServerInfo().isRegistered());
    assertEquals(4, new LicenseValidator().load().validate().getCode());
    waitFor(() -> AppStart.work(LicenseVerificationWorker.class.getName()).stream()
        .anyMatch(work -> work.getState() == WorkInfo.State.ENQUEUED));

    // The service's broadcast API: nick name, download setting, deregistration.
    Bundle name = new Bundle();
    name.putString("nickname", "kitchen");
    sendToService("NAME_CHANGE_REQUEST", name);
    waitFor(() -> "kitchen".equals(backplane.device(DEVICE).nickName()));
    sendToService("DISABLE_DOWNLOAD_REQUEST", new Bundle());
    waitFor(() -> !backplane.device(DEVICE).downloadEnabled());
    sendToService("ENABLE_DOWNLOAD_REQUEST", new Bundle());
    waitFor(() -> backplane.device(DEVICE).downloadEnabled());
    assertEquals(3, calls(0).stream().filter("/Analytics/client/device 0"::equals).count());

    // A second device of the account: this one switches its downloads off, then deregisters it.
    backplane.registerDevice("tablet-2", "profile-1", "tablet");
    Bundle tablet = new Bundle();
    tablet.putParcelable("backplane_device", new DownloadDevice("tablet-2", null, null, null, null, null, null, true, false, 0, 0));
    sendToService("DISABLE_DOWNLOAD_REQUEST", tablet);
    waitFor(() -> !backplane.device("tablet-2").downloadEnabled());
    assertTrue(backplane.device(DEVICE).downloadEnabled());
    sendToService("ACTION_DEREGISTER_DEVICE_REQUEST", tablet);
    waitFor(() -> !backplane.device("tablet-2").registered());
    assertTrue(backplane.device(DEVICE).registered());

    // Registering again with a wrong private key: the backplane refuses the signature (-3); the right key
    // registers again.
    URL url = new URL(backplane.url());
    int wrong = backplane.calls().size();
    new Virtuoso(RuntimeEnvironment.getApplication()).registerPush(url, "profile-1", "device-1", "app-public-key", "wrong-key", null);
    waitFor(() -> calls(wrong).contains("/Analytics/client/register -3"));
    int right = backplane.calls().size();
    new Virtuoso(RuntimeEnvironment.getApplication()).registerPush(url, "profile-1", "device-1", "app-public-key", "app-private-key", null);
    waitFor(() -> calls(right).contains("/Analytics/client/register 0"));

    // This device deregisters itself, named as the device list gives it. Its next request is refused as not
    // registered (-5), and the device registers again.
    int before = backplane.calls().size();
    Bundle deregister = new Bundle();
    deregister.putParcelable("backplane_device", new DownloadDevice(DEVICE, null, null, null, null, null, null, true, false, 0, 0));
    sendToService("ACTION_DEREGISTER_DEVICE_REQUEST", deregister);
    waitFor(() -> !backplane.device(DEVICE).registered());
    sendToService("NAME_CHANGE_REQUEST", name);
    waitFor(() -> backplane.device(DEVICE).registered());
    List<String> after = calls(before);
    int refused = after.indexOf("/Analytics/client/device -5");
    assertTrue(after.toString(), after.indexOf("/Analytics/client/deregisterDevice 0") < refused
        && after.lastIndexOf("/Analytics/client/register 0") > refused);
  }


  /** The requests the backplane answered from the given one on, each as its path and response code. */
  private List<String> calls(int from) {
    List<String> calls = new ArrayList<>();
    for (BackplaneStandIn.Call call : backplane.calls().subList(from, backplane.calls().size())) {
      calls.add(call.path() + " " + call.responseCode());
    }
    return calls;
  }
}
