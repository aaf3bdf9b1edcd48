/*
 * Checks that an error recorded in the SDK's event store is saved as JSON and can be read back
 * with the values it was given. A fixed Android id is set before the SDK starts. The store is then
 * polled, because the recorded event shows up only after a delay.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.provider.Settings;

import app.events.Event;

import com.briridor.common.data.events.serialized.DownloadWarningEvent;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.squareup.moshi.Moshi;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {

  @Test
  public void aRecordedEventIsStoredAsItsJsonAndReadsBack() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Sets a fixed Android id before the SDK is started.
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
    CommonUtil.initializeSdk(app);
    EventStore store = CommonUtil.getSdkConfig().getStore();

    store.recordError("asset-7", "uuid-7", "segment 12 failed", 404L);

    ExecutorService reader = Executors.newSingleThreadExecutor();
    List<Event> events = null;
    // Polls up to 100 times at 50 ms intervals, about 5 s in all, and stops at the first non-empty
    // result.
    for (int i = 0; i < 100 && (events == null || events.isEmpty()); i++) {
      Thread.sleep(50);
      // Room is read off the main thread, as the SDK does.
      events = reader.submit(() -> store.queryRange(10, 0)).get();
    }
    assertNotNull(events);
    // Exactly one event, so the single call to recordError wrote only one row.
    assertEquals(1, events.size());
    DownloadWarningEvent read = new Moshi.Builder().build().adapter(DownloadWarningEvent.class)
        .fromJson(events.get(0).getJsonData());
    assertEquals("asset-7", read.getAssetId());
    // The second argument of recordError comes back as the device id.
    assertEquals("uuid-7", read.getDeviceId());
    assertEquals("download_warning", read.getNetworkName());
    // The message and the numeric code are stored in the event's extra data.
    assertEquals("segment 12 failed", read.getExtraData().getSData());
    assertEquals(404L, read.getExtraData().getLData());
  }
}
