package com.briridor.virtuososdk.manifestparsing;

import com.briridor.virtuososdk.client.IDASHManifestRenditionSelector;

import dash.manifest.SegmentInfo;

/**
 * A DASH video rendition as MpdManifest offers it to a rendition selector: one representation of an
 * adaptation set, known by its position in the set. Only the position and the bandwidth are kept.
 */
public final class b_2 implements IDASHManifestRenditionSelector.IDASHVideoRendition
{
    private final int position;
    private final int bandwidth;

    public b_2(int position, int width, int height, int bandwidth, SegmentInfo segmentInfo, String id, String baseUrl, String codecs)
    {
        this.position = position;
        this.bandwidth = bandwidth;
    }

    /**
     * The position of the representation in its adaptation set.
     */
    public int a()
    {
        return position;
    }

    @Override
    public int getBandwidth()
    {
        return bandwidth;
    }
}
