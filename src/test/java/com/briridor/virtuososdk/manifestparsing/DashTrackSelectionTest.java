/*
 * Parses an in-memory MPD with one video and one text adaptation set, where the text set gives no
 * language, then runs track selection with language settings that allow every language. The
 * parser's callback answers false to every query it is given. The assertions then read the parsed
 * periods directly to check that both adaptation sets are still present and that the text set kept
 * its representation.
 */
package com.briridor.virtuososdk.manifestparsing;

import static org.junit.Assert.assertEquals;

import com.briridor.virtuososdk.client.ILanguageSettings;

import dash.manifest.MpdManifest;
import dash.manifest.MpdParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The track selection of a parsed MPD keeps a text adaptation set that gives no language. */
@RunWith(RobolectricTestRunner.class)
public class DashTrackSelectionTest {

  private static final String MPD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<MPD type=\"static\" mediaPresentationDuration=\"PT12S\"><Period id=\"0\" start=\"PT0S\">"
      + "<AdaptationSet contentType=\"video\" mimeType=\"video/mp4\">"
      + "<Representation id=\"v1\" bandwidth=\"500000\" width=\"640\" height=\"360\"><BaseURL>v1.mp4</BaseURL></Representation>"
      + "</AdaptationSet>"
      + "<AdaptationSet contentType=\"text\" mimeType=\"text/vtt\">"
      + "<Representation id=\"t1\" bandwidth=\"100\"><BaseURL>t1.vtt</BaseURL></Representation>"
      + "</AdaptationSet></Period></MPD>\n";

  @Test
  public void textSetWithoutLanguageIsKept() throws Exception {
    // The URL is passed alongside the bytes, but the manifest content itself comes from the
    // in-memory stream.
    MpdManifest manifest = new MpdParser((mimeType, personalityMask, baseProtocol, exclusionLanguages) -> false)
        .parse("http://127.0.0.1/a/manifest.mpd", new ByteArrayInputStream(MPD.getBytes(StandardCharsets.UTF_8)));
    // Every language is to be downloaded.
    manifest.selectTracks(0, 0, null, null, new ILanguageSettings() {
      // Every query about a language gets the same answer, whatever the language, and both
      // has-methods report false.
      @Override public boolean isAllowed(String language) { return true; }
      @Override public boolean hasAllowed() { return false; }
      @Override public boolean isBlocked(String language) { return true; }
      @Override public boolean hasBlocked() { return false; }
    }, null);

    // Both sets are still present after selection, so the text set without a language was not
    // dropped.
    assertEquals(2, manifest.periods.get(0).adaptationSets.size());
    assertEquals(5, manifest.periods.get(0).adaptationSets.get(1).contentType);
    // The kept text set still holds its single representation, identified by its id from the MPD.
    assertEquals("t1", manifest.periods.get(0).adaptationSets.get(1).representations.get(0).id);
  }
}
