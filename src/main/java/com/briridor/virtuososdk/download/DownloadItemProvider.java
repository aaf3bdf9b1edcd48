/*
 * Supplies the download engine with the next item to fetch, along with the quota and progress
 * limits that apply to it. These come from the shared asset queue, SDK settings, file storage and
 * quota tracker passed to the constructor. getItemBundle peeks at the queue's current identifier.
 * When one exists, it initializes the file, writes it back to the queue, refreshes the quota and
 * packs everything into a Bundle. When none exists, it may return a Bundle of flags explaining why
 * nothing can be downloaded, and it resets the optional fast play callback. It records whether the
 * last request found nothing.
 */
package com.briridor.virtuososdk.download;

import android.content.Context;
import android.os.Bundle;

import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;
import com.briridor.virtuososdk.internal.interfaces.download.AsyncCallback;
import com.briridor.virtuososdk.internal.interfaces.download.DownloadSettings;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.ServiceClock;

import app.clock.Logger;

/**
 * Helper class that builds and returns the Bundle containing all download settings as well as
 * the data for the next item to be downloaded.
 */
public class DownloadItemProvider implements DownloadSettings {
    
    /** The context. */
    private final Context context;

    /** The download queue. */
    private final EngineAssetManager downloadQueue;
    
    /** The SDK settings */
    private final EngSettings settings;
    
    /** Manages file storage */
    private final SettingsRegistry fileStorage;

    /** Keeps track of quota */
    private final ServiceClock storageQuota;

    /**
     * Set when the last item bundle request found no item to download.
     */
    protected boolean noMoreItemsAfterItemBundle;

    /** The fast play manager. */
    private AsyncCallback fastPlayManager = null;
    
    /**
     * The Constructor.
     *
     * @param ctx The context
     * @param downloadQueue The download queue 
     * @param settings The SDK settings 
     * @param fileStorage The file storage manager
     * @param storageQuota The storage quota object
     */
    public DownloadItemProvider(Context ctx,
                                EngineAssetManager downloadQueue,
                                EngSettings settings,
                                SettingsRegistry fileStorage,
                                ServiceClock storageQuota){
        context = ctx;
        this.downloadQueue = downloadQueue;
        this.settings = settings;
        this.fileStorage = fileStorage;
        this.storageQuota = storageQuota;
    }
    
    /**
     * A negative storage limit means there is no cellular cap, so the largest double is returned.
     * Otherwise the available quota is computed from file storage and settings. getItemBundle
     * applies the same rule for its cellular entry.
     */
    @Override
    public double getAllowedCellQuota() {
        if (Logger.isLoggable(2))
            Logger.verbose("getAllowedCellQuota.");
        if (settings.getStorageLimit() < 0) {
            return Double.MAX_VALUE;
        }
        return CommonUtil.getAvailableQuota(fileStorage, settings);
    }

    /**
     * Refreshes the tracker first so the returned quota reflects current storage rather than a
     * previously cached value.
     */
    @Override
    public double getAllowedStorageQuota() {
        storageQuota.refresh();
        return storageQuota.getQuota();
    }

    @Override
    public Bundle getItemBundle() {
        Bundle b = null;

        // peek at the next queued item
        IIdentifier item = downloadQueue.getQueue2().getCurrentIdentifier();
        // Cleared before the branch so the flag describes only this call; it is set again only
        // when no item was found.
        noMoreItemsAfterItemBundle = false;

        if(null == item) {
            // With nothing to download, the optional callback is reset. When it is a
            // FastPlayDownloadManager, this queues a scan of fast play rows not yet marked ready.
            if (fastPlayManager != null) {
                fastPlayManager.reset();
            }

            int queueSize = downloadQueue.getQueue2().size();
            int maxErroredItems = downloadQueue.getQueue2().getMaxErrored();
            int maxErroredMda = downloadQueue.getQueue2().getMaxErroredMda();
            int maxErroredMad = downloadQueue.getQueue2().getMaxErroredMad();
            int maxErroredMac = downloadQueue.getQueue2().getMaxErroredMac();
            int blockedFp = downloadQueue.getQueue2().getBlockedFastPlay();

            // A flag bundle is built only when the queue is non-empty and every entry is covered
            // by the errored and blocked counts. Example: size 5 with 3 max errored, 1 MDA and 1
            // blocked fast play gives 5 <= 5. The bundle then gets the base flag plus the MDA and
            // FP flags. An empty queue, or one with more entries than these counts, leaves the
            // result null.
            if((queueSize > 0) && (queueSize <= maxErroredItems + maxErroredMda + maxErroredMad + maxErroredMac + blockedFp)) {
                Logger.info("no downloads or all errored, qsize: " + queueSize + " errored: " + maxErroredItems);
                b = new Bundle();
                b.putBoolean("JUST_MAX_ERRED_ITEMS", true);
                if(maxErroredMda > 0) {
                    b.putBoolean("JUST_MAX_ERRED_ITEMS_WITH_MDA", true);
                }
                if(maxErroredMad > 0) {
                    b.putBoolean("JUST_MAX_ERRED_ITEMS_WITH_MAD", true);
                }
                if(maxErroredMac > 0) {
                    b.putBoolean("JUST_MAX_ERRED_ITEMS_WITH_MAC", true);
                }
                if(blockedFp > 0) {
                    b.putBoolean("JUST_BLOCKED_FP_ITEMS", true);
                }
            }

            noMoreItemsAfterItemBundle = true;
        } else {

            // initialize the item before returning it to the download engine
            if(item.getType() == 1){
                IEngVFile file = (IEngVFile) item;
                if (Logger.isLoggable(2)) Logger.verbose("updating file path.");
                file.initialize(settings, fileStorage, context);
                downloadQueue.getQueue2().updateItem(file, true);
            } else if(item.getType() == 4){
                IEngVSegmentedFile file = (IEngVSegmentedFile) item;
                if (Logger.isLoggable(2)) Logger.verbose("updating file path hls.");
                file.initialize(settings, fileStorage, context);
                downloadQueue.getQueue2().updateItem(file, true);
            }

            // ensure storage quota  updated just before download starts
            storageQuota.refresh();

            // add item to bundle
            b = new Bundle();
            // Progress settings go in first, so the item and both quota keys end up in the same
            // single bundle.
            b.putAll(getProgressUpdateConfiguration());
            b.putParcelable("download_file_data", item);
            // The cellular entry uses the same rule as getAllowedCellQuota. The general limit
            // comes from the quota refreshed just above.
            b.putDouble("max_download_size_cellular",
                    (settings.getStorageLimit() < 0) ?
                            (double) Double.MAX_VALUE : ((double) CommonUtil.getAvailableQuota(fileStorage,settings)));
            b.putDouble("max_download_size",
                    storageQuota.getQuota());
        }

        if(Logger.isLoggable(3))
            Logger.debug("-getItemBundle: done " + noMoreItemsAfterItemBundle);
        return b;
    }

    @Override
    public int getMaxSegmentErrors() {
        return this.settings.getMaxSegmentErrors();
    }

    @Override
    public Bundle getProgressUpdateConfiguration() {
        Bundle b = new Bundle();
        b.putLong("virtuososdk.progressupdate.onMillisecond", this.settings.getProgressIntervalMillis());
        b.putInt("virtuososdk.progressupdate.onPercent", this.settings.getProgressPercent());
        return b;
    }

    /**
     * Peeks at the same current identifier as getItemBundle, but neither initializes it nor
     * touches the no-more-items flag.
     */
    @Override
    public boolean itemsQueued() {
        return (downloadQueue.getQueue2().getCurrentIdentifier() != null);
    }

    /**
     * Fast play download manager.
     *
     * @param dm the dm
     */
    public void setFastPlayDownloadManager(AsyncCallback dm) {
        fastPlayManager = dm;
    }

}
