package com.briridor.virtuososdk.ads.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briridor.virtuososdk.ads.ClientSideAdsTest;
import com.solvarex.AppStart;

import host.media.MediaServer;
import host.react.JsCalls;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A VAST document that is not well-formed XML, for an asset the app adds with client-side ads.
 */
@RunWith(RobolectricTestRunner.class)
public class MalformedVastTest {

  /**
   * The parser rejects it with a VastParserException, which the loader reports to the app's ad observers as a
   * parse failure (3) with the exception's message; no ad is stored, and the asset is still queued.
   */
  @Test
  public void malformedVastIsRejectedAndReportedToTheApp() throws Exception {
    String dash = AppStart.serveDash();
    Path dir = Files.createTempDirectory("ads");
    Files.writeString(dir.resolve("bad-1.xml"), ClientSideAdsTest.vast("ad-1", "http://127.0.0.1/").replace("</AdTitle>", ""));
    ClientSideAdsTest.App.ads = new MediaServer(dir).start().url();
    JsCalls js = ClientSideAdsTest.launch();
    js.call("Download2Go.addAssetToQueue bad-1 " + dash + "a/manifest.mpd {\"brandImageUrl\":\"" + dash + "b.png\",\"episodeImageUrl\":\""
        + dash + "e.png\"} 1");
    AppStart.waitFor(js, () -> !ClientSideAdsTest.App.errors.isEmpty() && AppStart.status("bad-1") == 1);
    assertEquals(1, ClientSideAdsTest.App.errors.size());
    assertTrue(ClientSideAdsTest.App.errors.get(0), ClientSideAdsTest.App.errors.get(0).startsWith("bad-1 3 Error at element Line 1 column "));
    assertTrue(ClientSideAdsTest.App.errors.get(0).contains("XmlPullParserException"));
    assertEquals(List.of(), ClientSideAdsTest.rows("vastad", "adid"));
  }
}
