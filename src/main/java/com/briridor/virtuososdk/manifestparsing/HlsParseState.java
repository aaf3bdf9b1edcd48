/*
 * Mutable holder shared while an HLS playlist is parsed. Only the builder parameters are fixed at
 * construction; the URLs, target file, ad breaks, streams and master result are public fields
 * filled in as parsing goes on. Both flags start false and every reference except params starts
 * null.
 */
package com.briridor.virtuososdk.manifestparsing;

import com.briridor.virtuososdk.ads.refresh.AdRefreshRecord;
import com.briridor.virtuososdk.client.builders.HLSAssetBuilder;
import com.briridor.virtuososdk.internal.impl.manifeststream.ManifestStream;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;

import java.util.List;

/**
 * HlsParseState
 * <p>
 * Holds the parameters and the outcome of playlist parsing.
 */
public class HlsParseState
{
    public final HLSAssetBuilder.HLSAssetParams params;
    public String urls[];
    public IEngVSegmentedFile file;
    public AdRefreshRecord adBreaks;
    public List<? extends ManifestStream> streams;
    public boolean parsed = false;
    public PermissionResult masterRendition = null;
    public boolean complete = false;

    public HlsParseState(HLSAssetBuilder.HLSAssetParams p)
    {
        params = p;
        urls = null;
        file = null;
        adBreaks = null;
    }
}
