/*
 * Plain data holder for a DAI document: media attributes plus its periods, filled from JSON by
 * DaiDocumentParser.
 */
package com.briridor.virtuososdk.ads.dai.model;

import java.util.List;

public class DaiDocument {

    public String name;
    public float start;
    public float duration;
    public String url;
    public String mimeType;
    public String codec;
    public String label;
    public List<Period> periods;

}
