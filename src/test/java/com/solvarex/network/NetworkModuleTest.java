/*
 * Launches the app on its initial Wi-Fi network, calls NetworkModule.fetch, and checks that the
 * promise result and the emitted NetworkState event carry the same type and reachability map. It
 * then replaces the active network's capabilities with cellular ones lacking validation and checks
 * both again. The last helper turns the newest message of a list into a plain map.
 */
package com.solvarex.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.facebook.react.bridge.ReadableMap;
import com.solvarex.AppStart;
import com.solvarex.MainActivity;

import host.react.JsCalls;
import host.react.JsSide;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NetworkModuleTest {

  @Test
  public void fetchResolvesTypeAndReachabilityAndEmitsNetworkState() {
    // The device starts on a validated Wi-Fi network.
    JsCalls js = AppStart.launch(MainActivity.class);

    js.call("NetworkModule.fetch");
    Map<String, Object> expected = new HashMap<>();
    expected.put("type", "wifi");
    expected.put("isInternetReachable", true);
    assertEquals(expected, last(js.js().messages("resolve")));
    assertEquals(expected, last(js.js().messages("event")));

    // Internet capability without NET_CAPABILITY_VALIDATED means the second fetch must report the
    // network as unreachable even though it offers internet.
    NetworkCapabilities unvalidatedCellular = ShadowNetworkCapabilities.newInstance();
    shadowOf(unvalidatedCellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
    shadowOf(unvalidatedCellular).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    ConnectivityManager connectivityManager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    // The capabilities are swapped on the active network itself, so fetch sees the change without
    // any new network appearing.
    shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), unvalidatedCellular);
    js.call("NetworkModule.fetch");
    // The expected map is reused: both keys are overwritten, so it still holds exactly two
    // entries.
    expected.put("type", "cellular");
    expected.put("isInternetReachable", false);
    assertEquals(expected, last(js.js().messages("resolve")));
    assertEquals(expected, last(js.js().messages("event")));
  }

  private static Map<String, Object> last(List<JsSide.Message> messages) {
    JsSide.Message message = messages.get(messages.size() - 1);
    // Resolve messages skip the name check, while an event must be a NetworkState one.
    if (message.kind.equals("event")) {
      assertEquals("NetworkState", message.name);
    }
    // toHashMap makes the payload comparable through equals with the plain HashMap built by the
    // test.
    return ((ReadableMap) message.value).toHashMap();
  }
}
