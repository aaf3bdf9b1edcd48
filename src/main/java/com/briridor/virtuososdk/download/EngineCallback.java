package com.briridor.virtuososdk.download;

import android.os.Bundle;

/**
 * Callback through which the download engine reports its state changes.
 *
 */
public interface EngineCallback {

    /**
     * Parameters match the state and bundle fields held by VirtuosoEngineStatus.
     */
    void onStatusUpdate(int state, Bundle bundle);

    VirtuosoEngineStatus getStatus();

    void onPaused();

    void onResumed();

    void onItemBundle(Bundle fileData);

    void onStopped();

    void onError();

    void onCancelled();

    void onPrepared();

}
