package app.clock;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.provider.Settings;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdProviderTest {

  /** A device without an Android id gets a random UUID of its own, not the text "null". */
  @Test
  public void aDeviceWithoutAnAndroidIdGetsARandomId() {
    Application app = RuntimeEnvironment.getApplication();
    assertNull(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID));

    String id = DeviceIdProvider.INSTANCE.getDeviceId(app);

    assertNotEquals("null", id);
    UUID.fromString(id);
  }
}
