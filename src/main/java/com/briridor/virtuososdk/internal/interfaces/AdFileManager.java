package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.ads.dai.model.DaiDocument;
import com.briridor.virtuososdk.client.IIdentifier;

/**
 * Keeps the stored ad break document of each asset.
 */
public interface AdFileManager {

    /** The asset's stored ad document; an empty one when none is stored. */
    DaiDocument getAdRecord(IIdentifier asset);
}
