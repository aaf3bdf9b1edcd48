/*
 * Declares what an HLS playlist handler offers: querying tags and attributes, collecting tags,
 * streams and ad breaks, adding variant streams with their item lines, and writing buffered lines
 * out. addVariant and writeLines can fail with I/O errors, and addVariant can also fail with parse
 * errors.
 */
package com.briridor.virtuososdk.manifestparsing;

import com.briridor.virtuososdk.ads.refresh.AdRefreshRecord;
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestStream;

import java.io.IOException;
import java.util.List;

/**
 * Interface implemented by those components tasked with manipulating HLS playlists.
 */
public interface HlsPlaylistHandler
{
    boolean hasTag(String tag);
    boolean hasAttribute(String attribute);
    boolean hasTagValue(String tagName, boolean emptyForTrue);

    void addTag(String tag);
    void addVariant(ManifestStream stream, List<String>virtuositems)
            throws IOException, HLSParseException;
    void setStreams(List<? extends ManifestStream> str);
    void setTags(List<String> tags);
    void setAdBreaks(AdRefreshRecord period);
    void writeLines(List<String> chunkBuffer) throws IOException;
    List<String> getChunkSize();
}
