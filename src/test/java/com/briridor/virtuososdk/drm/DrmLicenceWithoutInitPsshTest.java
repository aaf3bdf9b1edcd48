package com.briridor.virtuososdk.drm;

import static com.briridor.virtuososdk.drm.DrmLicenceTest.PSSH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;

import com.solvarex.AppStart;

import host.media.MediaServer;
import host.react.JsCalls;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A Widevine-protected DASH asset whose PSSH is in its MPD only: its init segment's moov holds no PSSH box. */
@RunWith(RobolectricTestRunner.class)
public class DrmLicenceWithoutInitPsshTest {

  @Test
  public void theInitSegmentKeepsAnErrorAndTheMpdsPsshIsStillAskedFor() throws Exception {
    MediaServer server = DrmLicenceTest.serve(new byte[0]);
    JsCalls js = DrmLicenceTest.queue(server.url());

    // The init segment's entry gets no key request and keeps an error (1); the fetch goes on to the MPD's PSSH,
    // whose request is refused (3), and the worker finishes with the refresh scheduled again.
    AppStart.waitFor(js, () -> DrmLicenceTest.manualRefreshes() == 1);
    assertEquals(1, server.licenceRequests().size());
    assertEquals(PSSH, new JSONObject(server.licenceRequests().get(0)).getString("initData"));
    assertEquals(List.of(1, 3), DrmLicenceTest.licenceErrors());
    assertTrue(AppStart.work("drmrefresh").stream().anyMatch(work -> work.getState() == WorkInfo.State.ENQUEUED));
  }
}
