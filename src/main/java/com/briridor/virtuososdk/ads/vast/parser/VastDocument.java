package com.briridor.virtuososdk.ads.vast.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Data representation of a parsed VAST file (or at least the part of the file
 * relevant for the VAST iteration)
 *
 */
public class VastDocument {

    public String version;
    /**
     * Starts as an empty list rather than null.
     */
    public List<VastAd> ads = new ArrayList<VastAd>();

}
