package com.briridor.virtuososdk.ads.vast.parser;

import android.text.TextUtils;

import app.clock.Logger;

import java.net.MalformedURLException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;

public class VastBaseParser {

    protected XmlPullParser parser;

    protected String duration;

    private static final int TIME_MULTIPLIERS[] = new int[] {3600, 60, 1};

    /**
     * Returns the URL as java.net.URL renders it, or null when it cannot be parsed. The failure is
     * only printed, never thrown.
     */
    protected String validateUrl(String url) {
        String out = null;
        try {
            URL u = new URL(url);
            out = u.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Converts the duration string into seconds
     * @return the duration in seconds, 0 if not set or -1 if it is not in hh:mm:ss form
     */
    protected int parseDuration() {

        int val = 0;
        if(TextUtils.isEmpty(this.duration)) {
            Logger.warn("Duration empty");
        } else {
            // Each of the three parts is weighted as hours, minutes and seconds, so "01:02:03"
            // gives 3600 + 120 + 3 = 3723.
            String tokens[] = this.duration.split(":");
            if(tokens.length == 3) {
                for (int i = 0; i < 3; i++) {
                    try {
                        int timePart = Integer.parseInt(tokens[i]);
                        val += TIME_MULTIPLIERS[i] * timePart;
                    } catch (NumberFormatException e) {
                        // A non-numeric part counts as zero and the other parts still add up, so
                        // "00:xx:30" gives 30.
                        Logger.warn("Could not parse time from " +tokens[i]);
                    }
                }
            } else {
                Logger.warn("Could not parse duration " + this.duration);
                // Any other number of parts, such as "1:30", yields -1.
                val = -1;
            }
        }
        return val;
    }

    /**
     * Evaluate a string to see if it represents a true or false value
     * @param attributeValue - value to convert
     * @return true if the string value matches true (as required), otherwise false. Returns false if the string is empty or null
     */
    protected boolean parseBoolean(String attributeValue) {
        if (!TextUtils.isEmpty(attributeValue)) {
            // Only "true" in any letter case counts; values such as "1" or "yes" give false.
            return "TRUE".equalsIgnoreCase(attributeValue);
        }
        else {
            return false;
        }
    }

    /**
     * Convert the integer and return it or -1 if it fails
     * @param fileId - string representing an integer value
     * @return the int value of the string or -1 if parsing failed
     */
    protected int parseInt(String fileId) {
        // -1 doubles as the failure value, so an input of "-1" can't be told apart from a failed
        // parse. A null input also gives -1.
        int val = -1;
        try {
            val = Integer.parseInt(fileId);
        } catch (NumberFormatException e) {
            if(Logger.isEnabled(3)) Logger.debug("Failed to parse " + fileId);
        }
        return val;
    }

}
