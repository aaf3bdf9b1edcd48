package com.briridor.virtuososdk.internal.interfaces.download;

import android.os.Bundle;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.diagnostics.ConnectivityChecker;
import com.briridor.virtuososdk.diagnostics.ConnectivityMonitor;

/**
 * Controls a download session.
 */
public interface DownloadController extends ConnectivityChecker.StatusListener, ConnectivityMonitor.ConnectivityListener
{
    /**
     * Controls one download session. It also receives connectivity checks and changes through its
     * two parent interfaces.
     */
    void prepare();

    void start2();

    void pause();

    void resumeDownload();

    void release2();

    /**
     * Request to restore state from a given state bundle.
     */
    boolean restoreState(Bundle state, StateListener listener);

    /**
     * Request to save any state associated with controller and client to the given bundle
     */
    void saveProgress(Bundle bundle, int progressSeconds, int attempts);

    /**
     * The storage limit, reserve or quota changed: the engine takes it as a settings change and rechecks whether
     * downloads may run (it reads the quotas from the settings when it checks them).
     */
    default void saveProgress(long storageLimit, long storageReserve, long quotaLimit) {
        setProgressInterval(0x400);
    }

    void setMaxErrors(int i);

    void setProgressInterval(int i);

    void setPriority2(int i);

    void setCleanupCallback(CleanupListener listener);

    void stopDownload();

    void clear();

    int getErrorCount();

    void onAssetUpdated(IAsset asset, Bundle bundle);

    void setCellularAllowed(boolean value);

    /**
     * Each quota and progress source reports only a rate, as a double.
     */
    ProgressSource getStorageQuotaSource();

    ProgressSource getCellQuotaSource();

    ProgressSource getProgressSource();

    void reset();

    void cancel();

    /** Asks the engine to look at the queue again. */
    void checkQueue();

    /** Pauses the downloads while the assets are flushed; {@link #onFlushComplete()} ends it. */
    void flush();

    void onFlushComplete();

    /** Stops the download of an asset that is being removed; {@code remote} when a remote wipe removed it. */
    void handleRemoval(boolean remote);

    /** Pauses the download of the asset with this id. */
    void pauseItem(int id);

    /** Broadcasts the engine's current status. */
    void broadcastEngineStatus();

}
