/*
 * Immutable DASH video rendition that keeps only the bandwidth from its constructor arguments;
 * width, height, codecs, key, MIME type and id are accepted but not stored.
 */
package com.briridor.virtuososdk.manifestparsing;

import com.briridor.virtuososdk.client.IDASHManifestRenditionSelector;

public final class DashVideoRendition implements IDASHManifestRenditionSelector.IDASHVideoRendition
{
    private final int bandwidth;

    public DashVideoRendition(int bandwidth, int width, int height, int widthVar, String codecs, String key, String mimeType, String id)
    {
        this.bandwidth = bandwidth;
    }

    @Override
    public int getBandwidth()
    {
        return bandwidth;
    }
}
