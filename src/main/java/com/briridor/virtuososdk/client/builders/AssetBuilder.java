/*
 * Holds the option fields shared by the format-specific asset builders. Their defaults are
 * priority 1, DRM mode 0, offsets and minimum duration -1, maximum duration Long.MAX_VALUE and no
 * bitrate limit (-1). Subclass setters fill these fields and pass them on to their params
 * constructors. validateResolutionFilter lets those setters reject malformed resolution strings.
 */
package com.briridor.virtuososdk.client.builders;

import com.briridor.virtuososdk.client.IQueue;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;

import app.clock.Logger;

import java.net.URL;
import java.util.Set;

/**
 * Base builder for asset creation params.
 */
public abstract class AssetBuilder<T> {

    public enum AssetParamsType {
        FILE,
        HLS,
        HSS,
        MPDASH
    }

    protected ISegmentedAssetFromParserObserver segmentObserver;
    protected boolean autoDownload;
    protected String assetId;
    protected String title;
    protected URL url;
    protected IQueue.IQueuedAssetPermissionObserver permissionObserver;
    protected String description;
    protected int priority = 1;
    protected boolean forceRefresh = false;
    protected int drmMode = 0;
    protected boolean skipExisting = false;
    protected long startOffset = -1;
    protected long endOffset = -1;
    protected long minDuration = -1;
    protected long maxDuration = Long.MAX_VALUE;
    protected int bitrateLimit = -1;


    protected Set<String> resolutionFilter;


    /**
     * Returns true for a null or empty set. Otherwise each entry must split on lowercase "x" into
     * exactly two integers: "1920x1080" passes, but "1920x" (the trailing empty part is dropped,
     * leaving one part), "1920X1080" and "axb" fail.
     */
    protected boolean validateResolutionFilter() {
        if (null == resolutionFilter || resolutionFilter.size() <= 0) {
            return true;
        } else {
            for (String res : resolutionFilter) {
                String[] split = res.split("x");
                if(split.length != 2) {
                    return false;
                }
                try {
                    int width = Integer.parseInt(split[0]);
                    int height = Integer.parseInt(split[1]);
                    if (Logger.isLoggable(3)) {
                        Logger.debug("Resolution filter set for " + width + " x " + height);
                    }
                } catch(NumberFormatException e) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Package-private, so only classes in this package can extend the builder.
     */
    AssetBuilder() {

    }
}
