package com.solvarex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import e.d.m.m;
import host.react.JsCalls;

import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
    launch(launcherActivity()).run(Paths.get(calls));
  }

  static Class<? extends Activity> launcherActivity() throws ClassNotFoundException {
    Application application = RuntimeEnvironment.getApplication();
    Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
    assertNotNull("the manifest names no launcher activity", launch);
    return Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
  }

  /** Launches the activity as the system does and gives the JavaScript side's calls to the host it started. */
  public static JsCalls launch(Class<? extends Activity> activityClass) {
    Application application = RuntimeEnvironment.getApplication();
    assertTrue("not a React Native application: " + application.getClass().getName(), application instanceof m);
    ActivityController<? extends Activity> activity = Robolectric.buildActivity(activityClass).setup();
    JsCalls calls = new JsCalls(((m) application).a().h(), new JsCalls.Host() {
      @Override
      public void idle(long millis) {
        if (millis > 0) {
          try {
            Thread.sleep(millis);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
          }
          shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        }
        shadowOf(Looper.getMainLooper()).idle();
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
