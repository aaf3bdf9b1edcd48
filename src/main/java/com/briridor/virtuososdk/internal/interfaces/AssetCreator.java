package com.briridor.virtuososdk.internal.interfaces;

import android.os.Handler;

import com.briridor.virtuososdk.client.builders.AssetParams;

public interface AssetCreator {
    /**
     * Exposes the handler this creator uses.
     */
    Handler getHandler();
    /**
     * Release resources held by this class.
     */
    void release();
    /**
     * Create an asset file using the supplied parameters.
     *
     * @param params The parameters that define the asset to create
     */
    void createAsset(AssetParams params);

    /**
     * Switches the creator between background and foreground operation.
     */
    void setBackground(boolean b);
}
