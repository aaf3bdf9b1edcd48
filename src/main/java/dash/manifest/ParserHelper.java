package dash.manifest;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Checks and attribute reads over the current event of an {@link XmlPullParser}.
 */
final class ParserHelper {
    private ParserHelper() {}

    static boolean isStartTag(XmlPullParser xpp, String name) throws XmlPullParserException {
        return isAnyStartTag(xpp) && name.equals(xpp.getName());
    }

    static boolean isAnyStartTag(XmlPullParser xpp) throws XmlPullParserException {
        return xpp.getEventType() == XmlPullParser.START_TAG;
    }

    static boolean isEndTag(XmlPullParser xpp, String name) throws XmlPullParserException {
        return xpp.getEventType() == XmlPullParser.END_TAG && name.equals(xpp.getName());
    }

    /**
     * True at a text event that holds more than whitespace.
     */
    static boolean isText(XmlPullParser xpp) throws XmlPullParserException {
        return xpp.getEventType() == XmlPullParser.TEXT && !xpp.isWhitespace();
    }

    static String getAttribute(XmlPullParser xpp, String name) {
        return xpp.getAttributeValue(null, name);
    }

    /**
     * The attribute as an int, or -1 when it is absent or not a number.
     */
    static int getIntAttribute(XmlPullParser xpp, String name) {
        String value = getAttribute(xpp, name);
        if (value == null) {
            return -1;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Reads a time attribute in whole seconds, rounded. The value is an xs:duration such as
     * "PT1H2M3.5S" or "P1DT2H", or a plain number of seconds. An absent or unreadable value gives
     * defaultValue.
     */
    static long parseLongAttribute(XmlPullParser xpp, String name, long defaultValue) {
        String value = getAttribute(xpp, name);
        if (value == null) {
            return defaultValue;
        }
        value = value.trim();
        try {
            if (!value.startsWith("P") && !value.startsWith("-P")) {
                return Math.round(Double.parseDouble(value));
            }
            boolean negative = value.startsWith("-");
            double seconds = 0;
            boolean inTime = false;
            int start = negative ? 2 : 1;
            for (int i = start; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c == 'T') {
                    inTime = true;
                    start = i + 1;
                } else if (Character.isLetter(c)) {
                    double number = Double.parseDouble(value.substring(start, i));
                    switch (c) {
                        case 'Y': seconds += number * 365 * 86400; break;
                        case 'D': seconds += number * 86400; break;
                        case 'H': seconds += number * 3600; break;
                        case 'M': seconds += inTime ? number * 60 : number * 30 * 86400; break;
                        case 'S': seconds += number; break;
                        default: return defaultValue;
                    }
                    start = i + 1;
                }
            }
            long result = Math.round(seconds);
            return negative ? -result : result;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
