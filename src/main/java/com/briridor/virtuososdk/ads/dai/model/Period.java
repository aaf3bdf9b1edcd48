/*
 * A timed section of a DAI document, with its id and media entries.
 */
package com.briridor.virtuososdk.ads.dai.model;

import java.util.List;

public class Period {

    public String id;
    public float start;
    public float duration;
    public List<MediaEntry> entries;
}
