/*
 * Builds an AdaptationSet from a DASH manifest by reading its attributes and then stepping the
 * parser forward until the matching end tag. Along the way it collects Representation children,
 * segment info, the first BaseURL and any other elements. The content type comes from the
 * contentType attribute first, then from the set's MIME type, then from the first representation's
 * MIME type. For types outside the audio, video and text prefixes, mimeToContentType asks the
 * supplied settings. Segment info passes downward: each Representation is parsed with the segment
 * info read so far, and serialization writes the set's segment info before its representations.
 */
package dash.manifest;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.briridor.virtuososdk.internal.interfaces.EngMimeTypeSettings;
import app.info.util.MimeTypes;

public class AdaptationSet extends ManifestElement {
   public final int contentType;
   /**
    * Not final because resolveUrl replaces it with the joined URL.
    */
   public String baseUrl;
   public final List<Representation> representations;
   public final String language;
   public final String mimeType;
   public final String id;
   public final String group;
   public int width;
   public int height;
   public int segmentIndex;
   /**
    * The segment info in effect at the end of the set: either the inherited value or the last
    * SegmentBase, SegmentList or SegmentTemplate read inside it.
    */
   public final SegmentInfo segmentInfo;

   AdaptationSet(String tag, String text, String baseUrl, int contentType, String language, String mimeType, String codecs, String id, String group, int width, int height, List<ManifestElement> children, List<Representation> representations, SegmentInfo segmentInfo) {
      super("AdaptationSet", tag, tag, text, children);
      this.contentType = contentType;
      this.baseUrl = baseUrl;
      this.representations = representations;
      this.language = language;
      this.mimeType = mimeType;
      this.id = id;
      this.group = group;
      this.width = width;
      this.height = height;
      this.segmentInfo = segmentInfo;
   }

   // 3 = audio, 2 = video, 5 = text, -1 = unknown
   protected static int mimeToContentType(String mimeType, EngMimeTypeSettings context) {
      int contentType = -1;
      if(!TextUtils.isEmpty(mimeType)) {
         // The prefix test runs before the settings are asked, so "audio/mp4" yields 3 without
         // calling them. A type allowed in several categories takes the first match, in the order
         // audio, video, text.
         if(!mimeType.startsWith("audio") && !context.isMimeTypeAllowed(8, 3, mimeType, null)) {
            if(!mimeType.startsWith("video") && !context.isMimeTypeAllowed(8, 2, mimeType, null)) {
               // Text is recognised either by MimeTypes or by either of two settings categories.
               if(!MimeTypes.isText(mimeType, (String)null) && !context.isMimeTypeAllowed(8, 4, mimeType, null) && !context.isMimeTypeAllowed(8, 5, mimeType, null)) {
                  contentType = -1;
               } else {
                  contentType = 5;
               }
            } else {
               contentType = 2;
            }
         } else {
            contentType = 3;
         }
      }

      return contentType;
   }

   public static AdaptationSet parse(XmlPullParser parser, String baseUrl, SegmentInfo segmentInfo, EngMimeTypeSettings context) throws XmlPullParserException, IOException {
      // Attributes are read before any parser.next() call, because XmlPullParser exposes
      // attributes only while it sits on the start tag.
      String tag = AttributeReader.read(parser);
      int contentType = parseContentType(parser);
      String language = ParserHelper.getAttribute(parser, "lang");
      String mimeType = ParserHelper.getAttribute(parser, "mimeType");
      String id = ParserHelper.getAttribute(parser, "id");
      String group = ParserHelper.getAttribute(parser, "group");
      int width = ParserHelper.getIntAttribute(parser, "width");
      int height = ParserHelper.getIntAttribute(parser, "height");
      String codecs = parser.getAttributeValue((String)null, "codecs");
      List<ManifestElement> elements = new ArrayList<>();
      List<Representation> representations = new ArrayList<>();
      SegmentInfo currentSegmentInfo = segmentInfo;
      String text = null;
      boolean seenBaseUrl = false;

      // Each nested element is handed to its own parse call; the loop ends only when the current
      // event is the AdaptationSet end tag.
      do {
         parser.next();
         if(ParserHelper.isStartTag(parser, "BaseURL")) {
            // only the first BaseURL is taken into account
            if(!seenBaseUrl) {
               // The resolved base replaces the parameter, so Representations and segment elements
               // after the BaseURL use it, while those before it used the inherited base.
               baseUrl = parseBaseUrl(parser, baseUrl, elements);
               seenBaseUrl = true;
            } else {
               // Any later BaseURL is kept as a generic child instead of changing the base.
               elements.add(ManifestElement.parseElement(parser));
            }
         } else if(ParserHelper.isStartTag(parser, "Representation")) {
            // Each Representation gets the set-level MIME type, language and codecs, plus the
            // segment info in effect at this point in document order.
            representations.add(Representation.parse(parser, baseUrl, mimeType, language, codecs, currentSegmentInfo));
         } else if(ParserHelper.isStartTag(parser, "SegmentBase")) {
            // The current segment info is passed in to be refined. The cast throws
            // ClassCastException if a different, non-null kind of segment info is already in
            // effect.
            currentSegmentInfo = SegmentBase.parse(parser, baseUrl, (SegmentBase)currentSegmentInfo);
         } else if(ParserHelper.isStartTag(parser, "SegmentList")) {
            currentSegmentInfo = SegmentList.parse(parser, baseUrl, (SegmentList)currentSegmentInfo);
         } else if(ParserHelper.isStartTag(parser, "SegmentTemplate")) {
            currentSegmentInfo = SegmentTemplate.parse(parser, baseUrl, (SegmentTemplate)currentSegmentInfo);
         } else if(ParserHelper.isText(parser)) {
            // Only the last text event is kept.
            text = parser.getText();
         } else if(ParserHelper.isAnyStartTag(parser)) {
            elements.add(ManifestElement.parseElement(parser));
         }
      } while(!ParserHelper.isEndTag(parser, "AdaptationSet"));

      // fall back to the first representation's MIME type when the content type is still unknown
      String resolvedMimeType = mimeType;
      // Example: with no contentType attribute, an empty set mimeType and a first representation
      // of "video/mp4", the first lookup yields -1 and the second yields 2. The stored mimeType
      // then becomes "video/mp4".
      if(contentType == -1) {
         contentType = mimeToContentType(mimeType, context);
         if(contentType == -1 && representations.size() > 0) {
            String representationMimeType = representations.get(0).mimeType;
            // Skipped when the representation's type equals the set's type, since that lookup
            // already returned -1.
            if(!TextUtils.isEmpty(representationMimeType) && !representationMimeType.equals(mimeType)) {
               resolvedMimeType = representationMimeType;
               contentType = mimeToContentType(representationMimeType, context);
            }
         }
      }

      return new AdaptationSet(tag, text, baseUrl, contentType, language, resolvedMimeType, codecs, id, group, width, height, elements, representations, currentSegmentInfo);
   }

   protected static int parseContentType(XmlPullParser parser) {
      String value = parser.getAttributeValue((String)null, "contentType");
      int contentType = -1;
      if(!TextUtils.isEmpty(value)) {
         // Prefix matching, so "audio" and "audio/mp4" both map to 3; any other value, such as
         // "image", stays -1.
         if(value.startsWith("audio")) {
            contentType = 3;
         } else if(value.startsWith("video")) {
            contentType = 2;
         } else if(value.startsWith("text")) {
            contentType = 5;
         }
      }

      return contentType;
   }

   @Override
   public boolean equals(Object o) {
      boolean general = false;
      // Equality uses only id, group, base URL, language and MIME type; representations, content
      // type, dimensions and segment info don't affect it.
      if(null != o && o instanceof AdaptationSet) {
         AdaptationSet as = (AdaptationSet)o;
         boolean genId = this.equalsNullSafe(this.id, as.id);
         boolean genGroup = this.equalsNullSafe(this.group, as.group);
         boolean genUrl = this.equalsNullSafe(this.baseUrl, as.baseUrl);
         boolean genLanguage = this.equalsNullSafe(this.language, as.language);
         boolean genMime = this.equalsNullSafe(this.mimeType, as.mimeType);
         if(genId && genGroup && genUrl && genLanguage && genMime) {
            general = true;
         }
      }

      return general;
   }

   @Override
   protected String serializeChildren(int indentCount) {
      StringBuffer childBuf = new StringBuffer();
      if(null != this.segmentInfo) {
         childBuf.append(this.segmentInfo.serialize(indentCount));
      }

      for(int i = 0; i < this.representations.size(); ++i) {
         Representation child = (Representation)this.representations.get(i);
         // Each representation receives the set's segment info just before it is serialized, so
         // its output can depend on it.
         child.inheritSegmentInfo(this.segmentInfo);
         childBuf.append(child.serialize(indentCount));
      }

      return childBuf.toString();
   }

   @Override
   public void resolveUrl(String manifestUrl) {
      super.resolveUrl(manifestUrl);
      // A null base URL stays null instead of being joined with the manifest URL.
      if(this.baseUrl != null) {
         this.baseUrl = joinUrl(this.baseUrl, manifestUrl);
      }

   }

   /**
    * Two nulls compare equal; a null and a non-null never do.
    */
   public boolean equalsNullSafe(String first, String second) {
      boolean result;
      if(first == null) {
         result = second == null;
      } else {
         result = first.equals(second);
      }

      return result;
   }
}
