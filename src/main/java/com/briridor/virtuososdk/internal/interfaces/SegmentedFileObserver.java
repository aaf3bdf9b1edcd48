package com.briridor.virtuososdk.internal.interfaces;

import com.briridor.virtuososdk.client.builders.AssetParams;

/**
 * Observer whose {@link SegmentedFileObserver#onFileReady} method is called
 * when the asset file has been created.
 */
public interface SegmentedFileObserver {
    /**
     * Called when the asset file has been created.
     * @param file The created file
     * @param params The parameters that define the asset
     */
    void onFileReady(IEngVSegmentedFile file, AssetParams params);
}
