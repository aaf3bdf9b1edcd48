package com.briridor.virtuososdk.internal.interfaces.download;

import android.os.Bundle;

/**
 * Access to download related settings and limits.
 */
public interface DownloadSettings
{
    /**
     * @return the allowed cellular quota
     */
    double getAllowedCellQuota();

    /**
     * @return the allowed storage quota
     */
    double getAllowedStorageQuota();

    /**
     * @return the maximum number of segment errors
     */
    int getMaxSegmentErrors();

    /**
     * @return true if items are queued
     */
    boolean itemsQueued();

    /**
     * Progress update and item settings come back as Bundles rather than as typed values.
     */
    Bundle getProgressUpdateConfiguration();

    Bundle getItemBundle();
}
