package com.briridor.virtuososdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.briridor.virtuososdk.download.DownloadEngine;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.solvarex.AppStart;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The download engine as the service builds it when the SDK starts the service: its message handling, driven
 * through the engine's own calls, and the state it reports.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {

  static DownloadEngine startEngine() throws InterruptedException {
    Application app = RuntimeEnvironment.getApplication();
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
    // Android creates the manifest's providers when the process starts; Robolectric on first use.
    app.getContentResolver().acquireContentProviderClient("nz.co.skygo.VirtuosoWorkManager").close();
    VirtuosoServiceStarter.startService(app);
    ShadowLooper.idleMainLooper();
    // The service the starter started: one instance for starts and binds, as the system keeps it.
    VirtuosoService service = (VirtuosoService) AppStart.service(app, new Intent(app, VirtuosoService.class)).get();
    // The service hands the engine its last saved state once the registry has loaded; the engine is driven after.
    CountDownLatch loaded = new CountDownLatch(1);
    CommonUtil.getSdkConfig().getManager().addRegistryListener(loaded::countDown);
    assertTrue(loaded.await(10, TimeUnit.SECONDS));
    return (DownloadEngine) service.getDownloadController();
  }

  static void awaitState(DownloadEngine engine, int state) throws InterruptedException {
    for (int i = 0; i < 100 && engine.getStatus().getState() != state; i++) {
      Thread.sleep(50);
    }
    assertEquals(state, engine.getStatus().getState());
  }

  @Test
  public void pauseGoesThroughTheMessageQueueAndResumeWaitsForTheLicence() throws Exception {
    DownloadEngine engine = startEngine();
    assertEquals("idle with an empty queue", 1, engine.getStatus().getState());
    // The service's start resumes the engine from a thread of its own once the registry is loaded: let it run.
    Thread.sleep(1000);

    engine.prepare();
    awaitState(engine, 2);
    assertTrue(engine.isSecondaryRunning());

    // Asking for the queue's next item while paused leaves the engine paused.
    engine.checkQueue();
    Thread.sleep(500);
    assertEquals(2, engine.getStatus().getState());

    // Resuming asks the permission checks first: this device is not registered and holds no licence, so the
    // engine stays paused.
    engine.clear();
    Thread.sleep(500);
    assertEquals(2, engine.getStatus().getState());
  }
}
