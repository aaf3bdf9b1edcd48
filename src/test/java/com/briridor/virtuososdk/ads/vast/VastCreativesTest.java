/*
 * Builds a VAST 3.0 document whose single inline ad holds two Creative elements with the same
 * Linear body, parses it from a string, and checks that the ad's creatives come back, by id and
 * sequence, in document order.
 */
package com.briridor.virtuososdk.ads.vast;

import static org.junit.Assert.assertEquals;

import com.briridor.virtuososdk.ads.vast.parser.VastAd;
import com.briridor.virtuososdk.ads.vast.parser.VastDocument;
import com.briridor.virtuososdk.ads.vast.parser.VastParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The creatives of a VAST ad, as the parser reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class VastCreativesTest {

  /** Two creatives written one right after the other: both are read, in document order. */
  @Test
  public void adjacentCreativesAreBothRead() throws Exception {
    // Both creatives share this linear body, so only their id and sequence attributes tell them
    // apart.
    String creative = "<Linear><Duration>00:00:10</Duration><MediaFiles><MediaFile id=\"m\" delivery=\"progressive\" type=\"video/mp4\""
        + " width=\"640\" height=\"360\">http://127.0.0.1/ad.mp4</MediaFile></MediaFiles></Linear>";
    // The first Creative's closing tag is followed directly by the second's opening tag, with no
    // whitespace between them; that adjacency is the case under test.
    String xml = "<VAST version=\"3.0\"><Ad id=\"ad-1\" sequence=\"1\"><InLine><AdSystem>test</AdSystem><AdTitle>ad-1</AdTitle>"
        + "<Impression id=\"i\">http://127.0.0.1/imp</Impression><Creatives>"
        + "<Creative id=\"c-1\" sequence=\"1\">" + creative + "</Creative>"
        + "<Creative id=\"c-2\" sequence=\"2\">" + creative + "</Creative>"
        + "</Creatives></InLine></Ad></VAST>";
    VastDocument document = new VastParser().parseReader(new StringReader(xml));
    assertEquals(1, document.ads.size());
    List<String> creatives = new ArrayList<>();
    for (VastAd.Creative c : document.ads.get(0).inLine.creatives) {
      // Each creative becomes "id sequence", e.g. "c-1 1", so the single list comparison below
      // checks count, order and attributes at once.
      creatives.add(c.id + " " + c.sequence);
    }
    assertEquals(List.of("c-1 1", "c-2 2"), creatives);
  }
}
