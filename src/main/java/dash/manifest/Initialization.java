/*
 * Reads an Initialization element from a manifest, keeping its sourceURL and byte range apart from
 * the other attributes. Its URL is later produced by resolving sourceURL against the base URL it
 * was parsed with. A range of "a-b" becomes a start and an inclusive length. Parsing then moves
 * forward to the element's end tag, collecting text and nested elements.
 */
package dash.manifest;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.info.url.UrlResolver;

public class Initialization extends ManifestElement {
   public String sourceUrl;
   public String baseUrl;
   public final long rangeStart;
   /**
    * Stays -1 when there is no range or the range has no end value.
    */
   public final long rangeLength;

   Initialization(String tag, String text, List<ManifestElement> children, String baseUrl, String sourceUrl, long rangeStart, long rangeLength) {
      super("Initialization", tag, tag, text, children);
      this.baseUrl = baseUrl;
      this.sourceUrl = sourceUrl;
      this.rangeStart = rangeStart;
      this.rangeLength = rangeLength;
   }

   static Initialization parse(XmlPullParser parser, String baseUrl) throws XmlPullParserException, IOException {
      // sourceURL is left out of the stored attribute text because renderAttributes writes it from
      // the field, which setResolvedUrl can change.
      String tag = AttributeReader.readExcept(parser, "sourceURL");
      String sourceUrl = parser.getAttributeValue((String)null, "sourceURL");
      String text = null;
      String rangeText;
      long rangeStart = 0L;
      long rangeLength = -1L;
      if((rangeText = parser.getAttributeValue((String)null, "range")) != null) {
         // Example: "500-999" gives a start of 500 and a length of 999 - 500 + 1 = 500. "500"
         // alone sets only the start. A non-numeric part throws NumberFormatException.
         String[] ranges = rangeText.split("-");
         rangeStart = Long.parseLong(ranges[0].trim());
         if(ranges.length == 2) {
            rangeLength = Long.parseLong(ranges[1].trim()) - rangeStart + 1L;
         }
      }

      ArrayList children = new ArrayList();

      do {
         parser.next();
         if(ParserHelper.isText(parser)) {
            text = parser.getText();
         } else if(ParserHelper.isAnyStartTag(parser)) {
            children.add(ManifestElement.parseElement(parser));
         }
      } while(!ParserHelper.isEndTag(parser, "Initialization"));

      Initialization initialization = new Initialization(tag, text, children, baseUrl, sourceUrl, rangeStart, rangeLength);
      return initialization;
   }

   @Override
   protected String renderAttributes() {
      StringBuffer attrBuf = new StringBuffer();
      // Nothing is written when sourceURL is null or empty.
      if(!TextUtils.isEmpty(this.sourceUrl)) {
         attrBuf.append(" sourceURL=\"").append(this.sourceUrl).append("\" ");
      }

      // The range attribute stays in the attribute text as read, so it is not written again here.

      return attrBuf.toString();
   }

   public String getSourceUrl() {
      return this.sourceUrl;
   }

   /**
    * Clearing the base means getUrl stops combining the new URL with the old base.
    */
   public void setResolvedUrl(String sourceUrl) {
      this.baseUrl = null;
      this.sourceUrl = sourceUrl;
   }

   public String getUrl() {
      // Resolves on each call, so changes to either field take effect immediately.
      return UrlResolver.resolve(this.baseUrl, this.sourceUrl);
   }
}
