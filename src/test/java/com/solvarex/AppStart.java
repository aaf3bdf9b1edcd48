package com.solvarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.events.Event;
import app.storage.EventStore;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.database.impl.provider.DownloadContentContract;

import backplane.standin.BackplaneStandIn;
import backplane.standin.Limits;
import backplane.standin.SntpStandIn;
import com.facebook.react.ReactApplication;
import host.media.MediaServer;
import host.react.JsCalls;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The start (not a test: surefire's default includes don't match it). Run it with
 * {@code mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dcalls=path/to/calls.txt}.
 * Robolectric creates the Application the manifest names (MainApplication); this launches the
 * manifest's launcher activity (MainActivity) through create, start, resume and visible, and hands
 * over to the React Native host stand-in: JsCalls calls the modules that the host made from the
 * packages of the application's ReactNativeHost, one line of the calls file at a time, and prints
 * what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  @Test
  public void start() throws Exception {
    String calls = System.getProperty("calls");
    assertNotNull("name the calls file: -Dcalls=path/to/calls.txt", calls);
    Path file = Paths.get(calls);
    String media = System.getProperty("media");
    if (media != null) {
      // The media server stand-in serves that directory; ${media} in the calls stands for its URL.
      String url = new MediaServer(Paths.get(media)).start().url();
      // The device's DRM module sends key requests to its licence server (-Ddrm.license.url= leaves none).
      if (System.getProperty("drm.license.url") == null) {
        System.setProperty("drm.license.url", url + "license");
      }
      file = Files.createTempFile("calls", ".txt");
      Files.writeString(file, Files.readString(Paths.get(calls)).replace("${media}", url));
    }
    // -Dcast.devices=tv-1=Living room,tv-2=Bedroom: stand-in Cast devices on the network, as id=name.
    for (String device : System.getProperty("cast.devices", "").split(",")) {
      if (!device.isBlank()) {
        String[] idAndName = device.split("=", 2);
        androidx.mediarouter.media.MediaRouter.addDevice(idAndName[0].trim(),
            idAndName.length > 1 ? idAndName[1].trim() : idAndName[0].trim());
      }
    }
    launch(launcherActivity()).run(file);
  }

  static Class<? extends Activity> launcherActivity() throws ClassNotFoundException {
    Application application = RuntimeEnvironment.getApplication();
    Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
    assertNotNull("the manifest names no launcher activity", launch);
    return Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
  }

  /** The backplane stand-in the app talks to, started with the app's keys (manifest meta-data). */
  public static BackplaneStandIn backplane;

  /** The account limits the backplane stand-in answers with: none on downloads, 30 days offline; a test may change them. */
  public static final Limits limits = new Limits().maxOfflineTime(30 * 24 * 3600);

  /** The SNTP time server stand-in the app's trusted clock samples. */
  public static SntpStandIn sntp;

  /** The intents the app started services with, in order. */
  public static final List<Intent> started = new java.util.concurrent.CopyOnWriteArrayList<>();

  /** Services the app started, running as the system runs them. */
  static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

  /**
   * What the device and the system give the app before it starts: the device id, the stand-ins of its servers
   * (their addresses in the settings the code reads them from), and the manifest's content providers.
   */
  static void bootDevice(Application application) throws Exception {
    Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "5c1d2e3f4a5b6c7d");
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // A battery at 80 %, on its charger.
    application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
        .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
        .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
    // A Wi-Fi network with validated internet access, as the device's default network.
    ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    // The installed package's meta-data, which the app reads through the package manager.
    Bundle meta = shadowOf(application.getPackageManager())
        .getInternalMutablePackageInfo(application.getPackageName()).applicationInfo.metaData;
    backplane = new BackplaneStandIn(meta.getString("BRIRIDOR_PUBLIC_KEY"), meta.getString("BRIRIDOR_PRIVATE_KEY"), limits).start();
    meta.putString("BRIRIDOR_BACKPLANE_URL", backplane.url());
    sntp = new SntpStandIn().start();
    System.setProperty("briridor.ntp.host", sntp.address());
    System.setProperty("briridor.time.url", backplane.url());
    for (ProviderInfo provider : application.getPackageManager()
        .getPackageInfo(application.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
      application.getContentResolver().acquireContentProviderClient(provider.authority).close();
    }
  }

  /**
   * Starts the app's service as the system does: the call returns at once; the service is created if needed and
   * started on the main thread, next, before broadcasts still waiting there (the system sends a process the next
   * broadcast only when its receiver is done, and the receiver's start comes first).
   */
  static ComponentName start(Intent intent) {
    Application application = RuntimeEnvironment.getApplication();
    if (!resolve(application, intent)) {
      return null;
    }
    started.add(intent);
    new Handler(Looper.getMainLooper()).postAtFrontOfQueue(() -> {
      ServiceController<? extends Service> service = service(application, intent);
      if (service != null) {
        service.withIntent(intent).startCommand(0, 1);
      }
    });
    return intent.getComponent();
  }

  /** Names the intent's service, as the system finds it, when the intent doesn't; false when there is none. */
  private static boolean resolve(Application application, Intent intent) {
    if (intent.getComponent() == null) {
      ResolveInfo resolved = application.getPackageManager().resolveService(intent, 0);
      if (resolved == null) {
        return false;
      }
      intent.setClassName(resolved.serviceInfo.packageName, resolved.serviceInfo.name);
    }
    return true;
  }

  /**
   * Serves a DASH asset's media on 127.0.0.1 and returns the base URL: {@code a/manifest.mpd}, one representation
   * (v1: an initialisation and two media segments), and the images {@code b.png} and {@code e.png}.
   */
  public static String serveDash() throws IOException {
    Path media = Files.createTempDirectory("media");
    Files.createDirectories(media.resolve("a/v1"));
    Files.writeString(media.resolve("a/manifest.mpd"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT8S\" minBufferTime=\"PT2S\""
        + " profiles=\"urn:mpeg:dash:profile:isoff-live:2011\"><Period id=\"0\" start=\"PT0S\">"
        + "<AdaptationSet id=\"0\" contentType=\"video\" mimeType=\"video/mp4\">"
        + "<Representation id=\"v1\" bandwidth=\"500000\" width=\"640\" height=\"360\" codecs=\"avc1.42c01e\">"
        + "<SegmentTemplate timescale=\"1000\" duration=\"4000\" startNumber=\"1\" initialization=\"v1/init.mp4\" media=\"v1/seg-$Number$.m4s\"/>"
        + "</Representation></AdaptationSet></Period></MPD>\n");
    for (String name : new String[]{"a/v1/init.mp4", "a/v1/seg-1.m4s", "a/v1/seg-2.m4s", "b.png", "e.png"}) {
      Files.write(media.resolve(name), new byte[100]);
    }
    return new MediaServer(media).start().url();
  }

  private static Virtuoso client;

  /** The SDK's asset manager, through one client of the SDK's own (made once: a client starts the SDK's service). */
  public static IAssetManager assets() {
    if (client == null) {
      client = new Virtuoso(RuntimeEnvironment.getApplication());
    }
    return client.getAssetManager();
  }

  /** The asset the app added under that id, as the SDK's asset manager finds it; null while there is none. */
  public static IAsset asset(String assetId) {
    List<IIdentifier> found = assets().getAssetsForId(assetId);
    return found == null || found.isEmpty() ? null : (IAsset) found.get(0);
  }

  /** The asset's download status (1 pending, 9 paused, 11 expired, ...); Integer.MIN_VALUE while there is none. */
  public static int status(String assetId) {
    IAsset asset = asset(assetId);
    return asset == null ? Integer.MIN_VALUE : asset.getDownloadAttempts();
  }

  /** Sets a column of the asset's row through the SDK's provider, as the SDK's own writes would leave it. */
  public static void update(String assetId, String column, long value) {
    Application app = RuntimeEnvironment.getApplication();
    ContentValues values = new ContentValues();
    values.put(column, value);
    Uri asset = ContentUris.withAppendedId(DownloadContentContract.Contract.contentUri(app.getPackageName()), asset(assetId).getId());
    assertEquals(1, app.getContentResolver().update(asset, values, null, null));
  }

  /** The events the SDK stored and has not uploaded yet, as their JSON, read off the main thread as the SDK reads them. */
  public static List<String> storedEvents() {
    try {
      return CompletableFuture.supplyAsync(() -> EventStore.create(RuntimeEnvironment.getApplication()).queryRange(100, -1))
          .get().stream().map(Event::getJsonData).toList();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** The app's work of that tag (a worker class name or a tag it is given), as WorkManager keeps it. */
  public static List<WorkInfo> work(String tag) {
    try {
      return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag(tag).get();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** The parser's last writes follow the queueing of what it parsed: its thread finishes what it was given. */
  public static void finishParsing() {
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread instanceof HandlerThread && thread.getName().equals("ParseThread")) {
        shadowOf(((HandlerThread) thread).getLooper()).idle();
      }
    }
  }

  /** Lets the app's time pass, up to 30 s, until the condition holds. */
  public static void waitFor(JsCalls js, BooleanSupplier condition) {
    for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
      js.call("host.wait 100");
    }
    assertTrue(condition.getAsBoolean());
  }

  /** The service of the intent, created as the system creates it when it isn't running yet. */
  public static ServiceController<? extends Service> service(Application application, Intent intent) {
    if (!resolve(application, intent)) {
      return null;
    }
    ServiceController<? extends Service> service = services.get(intent.getComponent().getClassName());
    if (service == null) {
      try {
        service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
            .asSubclass(Service.class), intent);
      } catch (ClassNotFoundException e) {
        return null;
      }
      // Kept before it is created: creating it runs the main thread's waiting starts and binds, which reach this
      // one instance, as the system keeps one.
      services.put(intent.getComponent().getClassName(), service);
      service.create();
    }
    return service;
  }

  /**
   * Binds a connection to the app's service. As the system does, it returns at once; the service is created if
   * needed and bound on the main thread, and the binder its onBind returns reaches the connection there.
   */
  static boolean bind(Intent intent, ServiceConnection connection) {
    Application application = RuntimeEnvironment.getApplication();
    if (!resolve(application, intent)) {
      return false;
    }
    new Handler(Looper.getMainLooper()).post(() -> {
      ServiceController<? extends Service> service = service(application, intent);
      if (service != null) {
        connection.onServiceConnected(intent.getComponent(), service.get().onBind(intent));
      }
    });
    return true;
  }

  /** Launches the activity as the system does and gives the JavaScript side's calls to the host it started. */
  public static JsCalls launch(Class<? extends Activity> activityClass) {
    Application application = RuntimeEnvironment.getApplication();
    assertTrue("not a React Native application: " + application.getClass().getName(),
        application instanceof ReactApplication);
    if (Boolean.getBoolean("calls.log")) {
      org.robolectric.shadows.ShadowLog.stream = System.out;
      org.robolectric.shadows.ShadowLog.setLoggable("Virtuoso", 3);
    }
    try {
      bootDevice(application);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    ActivityController<? extends Activity> activity = Robolectric.buildActivity(activityClass).setup();
    JsCalls calls = new JsCalls(((ReactApplication) application).getReactNativeHost().getReactInstanceManager(), new JsCalls.Host() {
      @Override
      public void idle(long millis) {
        // Time passes in steps of at most 100 ms, so what other threads post runs within a step.
        long left = millis;
        do {
          long step = Math.min(left, 100);
          if (step > 0) {
            try {
              Thread.sleep(step);
            } catch (InterruptedException e) {
              Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
          }
          shadowOf(Looper.getMainLooper()).idle();
          left -= step;
        } while (left > 0);
      }

      @Override
      public void lifecycle(String step) {
        switch (step) {
          case "pause":
            activity.pause();
            break;
          case "resume":
            activity.resume();
            break;
          case "destroy":
            activity.pause().stop().destroy();
            // No activity of the app is shown: its process runs on for its service, in the background.
            RunningAppProcessInfo process = new RunningAppProcessInfo(application.getPackageName(), Process.myPid(),
                new String[]{application.getPackageName()});
            process.importance = RunningAppProcessInfo.IMPORTANCE_SERVICE;
            shadowOf(application.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
            break;
          default:
            throw new IllegalArgumentException("no host step " + step + " (wait, pause, resume, destroy)");
        }
      }
    });
    int orientation = activity.get().getRequestedOrientation();
    calls.js().log("host", activityClass.getName() + " up, requested orientation "
        + (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? "portrait"
        : orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "landscape" : String.valueOf(orientation)));
    return calls;
  }
}
