package com.briridor.virtuososdk.client;

/**
 * Told when the parser has created a segmented asset from its manifest, or failed to.
 */
public interface ISegmentedAssetFromParserObserver {
    /**
     * @param asset the parsed asset, or null when parsing failed
     * @param result the parse result code (0 on success)
     * @param queued whether the asset was added to the download queue
     */
    void onParserComplete(ISegmentedAsset asset, int result, boolean queued);
}
