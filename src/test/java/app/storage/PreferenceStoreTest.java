/*
 * Checks that a store created through PreferenceStore.factory for the Robolectric application ends
 * up with non-empty values under the two keys the test reads.
 */
package app.storage;

import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.text.TextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

  /** On a first start the seed and salt the store generates can be read back from it. */
  @Test
  public void theGeneratedSeedAndSaltAreReadableOnAFirstStart() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    PreferenceStore store = PreferenceStore.factory.create(app);

    String seed = null;
    String salt = null;
    // Polls up to 200 times, sleeping 50 ms before each read, so it waits about 10 s in all. It
    // stops early once both values are non-empty, and TextUtils.isEmpty treats null and "" alike.
    for (int i = 0; i < 200 && (TextUtils.isEmpty(seed) || TextUtils.isEmpty(salt)); i++) {
      Thread.sleep(50);
      seed = store.getValue("simpleWidgetLineLength");
      salt = store.getValue("simpleWidgetTextLength");
    }
    assertFalse(TextUtils.isEmpty(seed));
    assertFalse(TextUtils.isEmpty(salt));
  }
}
