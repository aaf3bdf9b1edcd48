/*
 * One media variant inside a period, with its bitrate, offset, duration and format.
 */
package com.briridor.virtuososdk.ads.dai.model;

public class MediaEntry {
    public String url;
    public int bitrate;
    public float duration;
    public String mimeType;
    public float offset;
    public String codec;
    public String label;
}
