/*
 * Covers three utility behaviours against Robolectric's shadowed system services. The first test
 * swaps the active network between Wi-Fi and mobile and checks the cell quota in the SDK's
 * settings against both download checks. The second checks the table that maps backplane result
 * ordinals to failure reasons. The third checks that the cookie store's preferences file follows a
 * cookie replaced by a session cookie.
 */
package com.briridor.virtuososdk.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.briridor.virtuososdk.internal.interfaces.EngServerSettings;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;

import java.net.HttpCookie;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {

  /**
   * Replaces the active network with a connected one of the given type; the download checks are
   * then run against that type.
   */
  static void network(Application app, int type) {
    ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
        true, NetworkInfo.State.CONNECTED));
  }

  @Test
  public void cellularDownloadsFollowTheCellQuotaAndWifiAlwaysMay() {
    Application app = RuntimeEnvironment.getApplication();
    // The SDK is initialized before its config is read for the settings and server info that every
    // check below uses.
    CommonUtil.initializeSdk(app);
    EngSettings settings = CommonUtil.getSdkConfig().getSettings();
    EngServerSettings server = CommonUtil.getSdkConfig().getServerInfo();

    // Wi-Fi only, as Download2Go.setWifiOnly(true) stores it: a cell quota of 0.
    settings.withLimit(0L);
    // Only this zero quota is saved; the later quotas are set on the same settings object without
    // saving.
    settings.save();
    network(app, ConnectivityManager.TYPE_WIFI);
    assertTrue(CommonUtil.checkDownloadAllowed(null, server, settings));
    // On a mobile network a quota of 0 both refuses the download and reports it as blocked, while
    // Wi-Fi allowed it.
    network(app, ConnectivityManager.TYPE_MOBILE);
    assertFalse(CommonUtil.checkDownloadAllowed(null, server, settings));
    assertTrue(CommonUtil.isDownloadBlocked(null, server, settings));

    // A cell quota with room left (5 MB, nothing used), and no quota at all.
    settings.withLimit(5L);
    // The network is still mobile here, so the 5 MB quota with nothing used is what lets this
    // download through.
    assertTrue(CommonUtil.checkDownloadAllowed(null, server, settings));
    settings.withLimit(-1L);
    assertTrue(CommonUtil.checkDownloadAllowed(null, server, settings));
    // With -1 there is no quota, so mobile downloads are not blocked at all.
    assertFalse(CommonUtil.isDownloadBlocked(null, server, settings));
  }

  @Test
  public void backplaneResultsMapToTheirFailureReasons() {
    // Each pair is {backplane ordinal, expected reason}. For example, -3 maps to 4, and both 7 and
    // -1 map to 1.
    int[][] cases = {{0, 0}, {5, 5}, {-3, 4}, {-5, 2}, {-6, 3}, {-11, 6}, {7, 1}, {-1, 1}};
    for (int[] c : cases) {
      assertEquals("ordinal " + c[0], c[1], CommonUtil.fromBackplaneResultOrdinal(c[0]));
    }
  }

  /**
   * A saved cookie that the server replaces with a session cookie (no max-age) is no longer saved, so a new process
   * does not restore the old value.
   */
  @Test
  public void aSavedCookieReplacedByASessionCookieIsNoLongerSaved() {
    Application app = RuntimeEnvironment.getApplication();
    // The store named "cookietest" writes to the "cookietest.virtuoso.cookies" preferences file,
    // which the next line opens to see what was saved.
    PersistentCookieStore store = PersistentCookieStore.getInstance(app, "cookietest", null);
    SharedPreferences saved = app.getSharedPreferences("cookietest.virtuoso.cookies", Context.MODE_PRIVATE);
    URI uri = URI.create("http://example.com/");
    HttpCookie old = new HttpCookie("sid", "old");
    old.setDomain("example.com");
    old.setPath("/");
    // A max-age makes this a persistent cookie, so exactly one entry is saved.
    old.setMaxAge(3600);
    store.add(uri, old);
    assertEquals(1, saved.getAll().size());

    HttpCookie session = new HttpCookie("sid", "new");
    session.setDomain("example.com");
    session.setPath("/");
    // Same name, domain and path with no max-age: in memory the new value wins, and the saved
    // entry is removed.
    store.add(uri, session);
    assertEquals("new", store.get(uri).get(0).getValue());
    assertTrue(saved.getAll().isEmpty());
  }
}
