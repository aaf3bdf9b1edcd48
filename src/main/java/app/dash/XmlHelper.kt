package app.dash

import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Small helpers over [XmlPullParser] for reading a DASH manifest.
 */
object XmlHelper {

    /**
     * True when the parser is at the start tag [name].
     */
    @Throws(XmlPullParserException::class)
    fun isStartTag(parser: XmlPullParser, name: String): Boolean =
        isAnyStartTag(parser) && parser.name == name

    /**
     * True when the parser is at any start tag.
     */
    @Throws(XmlPullParserException::class)
    fun isAnyStartTag(parser: XmlPullParser): Boolean = parser.eventType == XmlPullParser.START_TAG

    /**
     * True when the parser is at the end tag [name].
     */
    @Throws(XmlPullParserException::class)
    fun isEndTag(parser: XmlPullParser, name: String): Boolean =
        parser.eventType == XmlPullParser.END_TAG && parser.name == name

    /**
     * The value of attribute [name] of the current start tag, or null when it has none.
     */
    fun readAttribute(parser: XmlPullParser, name: String): String? = parser.getAttributeValue(null, name)

    /**
     * At a start tag, moves the parser to the matching end tag, passing over everything inside.
     * Anywhere else it does nothing.
     */
    @Throws(XmlPullParserException::class, IOException::class)
    fun skipElement(parser: XmlPullParser) {
        if (!isAnyStartTag(parser)) return
        var depth = 1
        while (depth != 0) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> depth++
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.END_DOCUMENT -> return
            }
        }
    }

    /**
     * Reads the text of the element [name] the parser is in, leaving the parser at its end tag.
     * Child elements are passed over.
     */
    @Throws(XmlPullParserException::class, IOException::class)
    fun readText(parser: XmlPullParser, name: String): String {
        var text = ""
        do {
            val type = parser.next()
            if (type == XmlPullParser.TEXT) {
                text = parser.text
            } else {
                skipElement(parser)
            }
        } while (!isEndTag(parser, name) && parser.eventType != XmlPullParser.END_DOCUMENT)
        return text
    }
}
