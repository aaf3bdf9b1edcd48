package com.google.android.gms.cast.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import c.o.m.t;
import c.o.m.u;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.j_2;
import com.google.android.gms.cast.k;
import com.google.android.gms.cast.framework.media.h_2;
import com.google.android.gms.common.images.WebImage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Cast framework / MediaRouter stand-in in stubs/: routes, session, device state and what it reports. */
@RunWith(RobolectricTestRunner.class)
public class CastStandInTest {
  private static final String NAMESPACE = "urn:x-cast:custom:channel";

  /** An OptionsProvider of the test's own, named in the meta-data instead of the app's. */
  public static class TestOptionsProvider implements f_2 {
    @Override
    public c_2 getCastOptions(Context context) {
      c_2.a builder = new c_2.a();
      builder.b("TESTAPP1");
      return builder.a();
    }

    @Override
    public List<r> getAdditionalSessionProviders(Context context) {
      return null;
    }
  }

  private final Context context = RuntimeEnvironment.getApplication();
  private final List<String> events = new ArrayList<>();

  @Before
  public void setUp() {
    b_2.reset();
  }

  /** The CastContext, built with the test's OptionsProvider. */
  private b_2 castContext() {
    Bundle metaData = shadowOf(context.getPackageManager())
            .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData;
    metaData.putString(b_2.OPTIONS_PROVIDER_CLASS_NAME_KEY, TestOptionsProvider.class.getName());
    return b_2.e(context);
  }

  @Test
  public void theManifestNamesTheReceiverAppAndTheOptionsProvider() throws Exception {
    Bundle metaData = context.getPackageManager()
            .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
    assertEquals("A1B2C3D4", metaData.getString("RECEIVER_APP_ID"));
    assertEquals("com.solvarex.cast.CastOptionsProvider", metaData.getString(b_2.OPTIONS_PROVIDER_CLASS_NAME_KEY));
  }

  @Test
  public void theRouterListsTheDefaultRouteAndTheAddedDevices() {
    u.addDevice("tv-1", "Living Room TV");
    u.addDevice("speaker-1", "Kitchen", u.i_2.DEVICE_TYPE_SPEAKER);
    List<u.i_2> routes = u.i(context).l();
    assertEquals(3, routes.size());
    assertFalse(routes.get(0).J(u.CATEGORY_REMOTE_PLAYBACK));
    u.i_2 tv = routes.get(1);
    assertEquals("tv-1", tv.k());
    assertEquals("Living Room TV", tv.m());
    assertTrue(tv.J(u.CATEGORY_REMOTE_PLAYBACK));
    assertEquals(u.i_2.DEVICE_TYPE_TV, tv.f());
    assertEquals(u.i_2.CONNECTION_STATE_DISCONNECTED, tv.c());
    assertEquals(u.i_2.DEVICE_TYPE_SPEAKER, routes.get(2).f());
  }

  @Test
  public void callbacksHearOfRoutesThatMatchTheirSelector() {
    u router = u.i(context);
    t.a selector = new t.a();
    selector.b(u.CATEGORY_REMOTE_PLAYBACK);
    router.b(selector.d(), new u.b_2() {
      @Override public void d(u r, u.i_2 route) { events.add("added " + route.k()); }
      @Override public void e(u r, u.i_2 route) { events.add("changed " + route.k() + " " + route.c()); }
      @Override public void g(u r, u.i_2 route) { events.add("removed " + route.k()); }
    }, 4);
    u.addDevice("tv-1", "TV");
    router.s(router.l().get(1));
    u.removeDevice("tv-1");
    assertEquals(List.of("added tv-1", "changed tv-1 2", "changed tv-1 0", "removed tv-1"), events);
  }

  @Test
  public void aSelectedRouteStartsASessionThatKeepsWhatItIsSent() throws Exception {
    CastDevice device = u.addDevice("tv-1", "Living Room TV");
    u.addDevice("tv-2", "Bedroom TV");
    p sessionManager = castContext().c();
    q<o> listener = new Recorder();
    sessionManager.a(listener);
    assertNull(sessionManager.d());

    u router = u.i(context);
    router.s(router.l().get(1));
    e_2 session = sessionManager.d();
    assertNotNull(session);
    assertEquals(List.of("starting", "started " + session.getSessionId()), events);
    assertEquals("TESTAPP1", device.getApplicationId());
    assertEquals(u.i_2.CONNECTION_STATE_CONNECTED, router.l().get(1).c());

    // Media: loaded with its metadata and customData; status changes come back through the callback.
    h_2 client = session.q();
    client.B(new h_2.a() {
      @Override public void g() { events.add("status " + client.j().T1() + " at " + client.f()); }
    });
    List<Long> ticks = new ArrayList<>();
    client.c((progress, duration) -> ticks.add(progress), 10000);
    k metadata = new k(k.MEDIA_TYPE_MOVIE);
    metadata.O1(k.KEY_TITLE, "Title");
    metadata.a(new WebImage(Uri.parse("http://127.0.0.1/cover.jpg")));
    MediaInfo.a media = new MediaInfo.a("http://127.0.0.1/video.m3u8");
    media.e(MediaInfo.STREAM_TYPE_BUFFERED);
    media.d(metadata);
    media.c(new JSONObject("{\"assetId\":\"a1\"}"));
    j_2.a request = new j_2.a();
    request.e(true);
    request.j(media.a());
    events.clear();
    client.u(request.a());
    assertEquals(List.of("status 2 at 0"), events);
    assertEquals("Title", device.getMediaInfo().getMetadata().getString(k.KEY_TITLE));
    assertEquals("a1", client.j().R1().N1().getString("assetId"));

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25000));
    assertEquals(List.of(10000L, 20000L), ticks);
    client.v();
    com.google.android.gms.cast.o.a seek = new com.google.android.gms.cast.o.a();
    seek.c(1500);
    client.H(seek.a());
    client.x();
    client.I();
    assertEquals(List.of("status 2 at 0", "status 3 at 25000", "status 3 at 1500", "status 2 at 1500",
            "status 1 at 1500"), events);

    // Volume: the device keeps it and tells the Cast listener.
    events.clear();
    session.o(new com.google.android.gms.cast.e_2.c_2() {
      @Override public void f() { events.add("volume " + session.r()); }
    });
    session.w(0.25);
    assertEquals(0.25, device.getVolume(), 0);
    assertEquals("volume 0.25", events.get(0));

    // Custom channel: the device keeps the message and its reply comes back.
    events.clear();
    session.v(NAMESPACE, (castDevice, namespace, message) -> events.add(castDevice.getDeviceId() + " " + message));
    session.u(NAMESPACE, "{\"pin\":\"expired\"}");
    assertEquals(NAMESPACE, device.getMessages().get(0).getKey());
    assertEquals("{\"pin\":\"expired\"}", device.getMessages().get(0).getValue());
    assertEquals(new JSONObject().put("type", "RECEIVED").put("message", "{\"pin\":\"expired\"}").toString(),
            events.get(0).substring("tv-1 ".length()));

    // Ending: listeners hear ending/ended, the route is disconnected and the receiver app stops.
    events.clear();
    sessionManager.c(true);
    assertNull(sessionManager.d());
    assertNull(session.q());
    assertEquals(List.of("ending", "ended 0"), events);
    assertEquals(u.i_2.CONNECTION_STATE_DISCONNECTED, router.l().get(1).c());
    assertSame(router.getDefaultRoute(), router.getSelectedRoute());
    assertNull(device.getApplicationId());
    assertNull(device.getMediaInfo());
  }

  @Test
  public void selectingAnotherDeviceEndsTheSessionAndStartsANewOne() {
    CastDevice first = u.addDevice("tv-1", "TV 1");
    CastDevice second = u.addDevice("tv-2", "TV 2");
    p sessionManager = castContext().c();
    u router = u.i(context);
    router.s(router.l().get(1));
    q<o> listener = new Recorder();
    sessionManager.a(listener);
    router.s(router.l().get(2));
    assertSame(second, sessionManager.d().getCastDevice());
    assertEquals(List.of("ending", "ended 0", "starting", "started " + sessionManager.d().getSessionId()), events);
    assertFalse(first.isConnected());
    assertTrue(second.isConnected());

    events.clear();
    sessionManager.f(listener, e_2.class);
    sessionManager.c(false);
    assertEquals(Collections.emptyList(), events);
    assertEquals("TESTAPP1", second.getApplicationId());
  }

  private class Recorder implements q<o> {
    @Override public void a(o session, int reason) { events.add("suspended " + reason); }
    @Override public void b(o session, String id) { events.add("resuming"); }
    @Override public void c(o session, int error) { events.add("ended " + error); }
    @Override public void d(o session, String id) { events.add("started " + id); }
    @Override public void e(o session, int error) { events.add("start failed " + error); }
    @Override public void f(o session, boolean wasSuspended) { events.add("resumed"); }
    @Override public void g(o session, int error) { events.add("resume failed " + error); }
    @Override public void h(o session) { events.add("starting"); }
    @Override public void i(o session) { events.add("ending"); }
  }
}
