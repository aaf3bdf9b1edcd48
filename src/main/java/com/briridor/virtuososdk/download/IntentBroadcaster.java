package com.briridor.virtuososdk.download;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.briridor.common.data.events.serialized.DownloadBlockedEventData;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.interfaces.EngServerSettings;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;
import com.briridor.virtuososdk.internal.interfaces.download.AssetEventListener;
import com.briridor.virtuososdk.internal.interfaces.download.DownloadController;
import com.briridor.virtuososdk.internal.interfaces.download.Lifecycle;
import com.briridor.virtuososdk.internal.interfaces.download.SessionListener;
import com.briridor.virtuososdk.internal.interfaces.playlist.PlaylistController;
import com.briridor.virtuososdk.manager.ExpiryWorker;
import com.briridor.virtuososdk.internal.impl.workmanager.WorkScheduler;

import app.clock.Logger;
import app.clock.NetworkConfig;
import app.download.model.PushSessionState;
import app.storage.EventStore;

/**
 * Turns the download engine's session events into the state the SDK keeps and the broadcasts its
 * clients receive: asset updates are stored through the asset manager, download start, progress,
 * completion and stops go to the client's message receiver as "&lt;authority&gt;.NOTIFICATION_*"
 * broadcasts carrying the asset, a download blocked by the licence failure is logged (download_blocked),
 * cellular usage is added up in the registry, and the service is told (lifecycle and asset events) so it
 * can run its storage tick and update its notification.
 */
public class IntentBroadcaster implements SessionListener {

    static final String ACTION_DOWNLOAD_START = ".NOTIFICATION_DOWNLOAD_START";
    static final String ACTION_DOWNLOAD_UPDATE = ".NOTIFICATION_DOWNLOAD_UPDATE";
    static final String ACTION_DOWNLOAD_COMPLETE = ".NOTIFICATION_DOWNLOAD_COMPLETE";
    static final String ACTION_DOWNLOAD_STOPPED = ".NOTIFICATION_DOWNLOAD_STOPPED";
    static final String ACTION_DOWNLOADS_PAUSED = ".NOTIFICATION_DOWNLOADS_PAUSED";

    private final Context context;
    private final String authority;
    private final EngServerSettings serverSettings;
    private final SettingsRegistry registry;
    private final EventStore eventStore;
    private final PushSessionState session;
    private final EngineAssetManager assetManager;
    private final PlaylistController playlistController;

    private volatile Lifecycle lifecycleListener;
    private volatile AssetEventListener assetEventListener;
    private int lastState = -1;

    public IntentBroadcaster(Context context, String authority, EngServerSettings serverSettings, SettingsRegistry registry,
                             EventStore eventStore, PushSessionState session, EngineAssetManager assetManager,
                             PlaylistController playlistController) {
        this.context = context;
        this.authority = authority;
        this.serverSettings = serverSettings;
        this.registry = registry;
        this.eventStore = eventStore;
        this.session = session;
        this.assetManager = assetManager;
        this.playlistController = playlistController;
    }

    /**
     * The service's start, stop and destroy callbacks: downloading started, downloading stopped,
     * and an asset completed.
     */
    public void setLifecycleListener(Lifecycle listener) {
        lifecycleListener = listener;
    }

    /**
     * Told of every notification broadcast, with its asset.
     */
    public void setAssetEventListener(AssetEventListener listener) {
        assetEventListener = listener;
    }

    /**
     * Cellular usage reports (bearer 2) add their bytes to the registry's count of cellular bytes
     * used, which the cellular quota is checked against.
     */
    @Override
    public void onCreated(DownloadController controller, Bundle initial) {
        if (initial == null || initial.getInt("bearer", -1) != 2) {
            return;
        }
        int bytes = initial.getInt("bearer_data_usage", 0);
        if (bytes <= 0 || registry == null) {
            return;
        }
        synchronized (this) {
            long used = 0;
            String stored = registry.getValue("cell_quota_used");
            if (!TextUtils.isEmpty(stored)) {
                try {
                    used = Long.parseLong(stored);
                } catch (NumberFormatException e) {
                    Logger.warn("Invalid stored cellular usage " + stored + ", restarting the count");
                }
            }
            registry.setValue("cell_quota_used", Long.toString(used + bytes));
        }
    }

    @Override
    public void onDestroyed() {
        Lifecycle listener = lifecycleListener;
        if (listener != null) {
            listener.onStop();
        }
    }

    /**
     * Progress of an asset: the asset is stored; a progress step that is due (not rescheduled) is
     * also broadcast.
     */
    @Override
    public void onPaused(DownloadController api, Bundle bundle, boolean rescheduled) {
        IAsset asset = assetOf(bundle);
        if (asset == null) {
            return;
        }
        store(asset);
        if (!rescheduled) {
            notify(ACTION_DOWNLOAD_UPDATE, asset, -1);
        }
    }

    /**
     * An asset left the downloader without completing and goes back to the queue: its state is
     * stored. The reason follows with the engine status update.
     */
    @Override
    public void onResumed(DownloadController api, Bundle bundle, boolean isAuto) {
        IAsset asset = assetOf(bundle);
        if (asset != null) {
            store(asset);
        }
    }

    /**
     * Engine status updates (0), asset updates (1, 2 started, 3 complete, 37) and removals (16).
     */
    @Override
    public void onAction(DownloadController api, int actionKey, Parcelable previousResult) {
        if (!(previousResult instanceof Bundle)) {
            return;
        }
        Bundle bundle = (Bundle) previousResult;
        switch (actionKey) {
            case 0:
                onStatus(bundle.getParcelable("download_update_data"));
                break;
            case 16: {
                // The downloader has let go of a removed asset: the asset delete worker (ContentDeleter) removes
                // what the provider marked for deletion.
                new WorkScheduler(true).scheduleAssetDelete();
                IAsset asset = assetOf(bundle);
                if (asset != null) {
                    notify(ACTION_DOWNLOAD_STOPPED, asset, bundle.getInt("failure_reason", 16));
                }
                break;
            }
            default: {
                Parcelable data = bundle.getParcelable("download_update_data");
                if (!(data instanceof IAsset)) {
                    break;
                }
                IAsset asset = (IAsset) data;
                store(asset);
                if (actionKey == 2) {
                    notify(ACTION_DOWNLOAD_START, asset, -1);
                } else if (actionKey == 3) {
                    notify(ACTION_DOWNLOAD_COMPLETE, asset, -1);
                    // the playlist items of the asset are downloaded (created, complete at that time)
                    playlistController.updateProgress(asset.getAssetId(), asset.getCompleteTime());
                    Lifecycle listener = lifecycleListener;
                    if (listener != null) {
                        listener.onDestroy2();
                    }
                }
                break;
            }
        }
    }

    /**
     * The expiry time of the asset being downloaded has passed: expiry runs for the process.
     */
    public void expire() {
        ExpiryWorker.runExpiryForProcess(context);
    }

    private void onStatus(Parcelable data) {
        if (!(data instanceof VirtuosoEngineStatus)) {
            return;
        }
        VirtuosoEngineStatus status = (VirtuosoEngineStatus) data;
        int state = status.getState();
        Bundle details = status.getBundle();
        IAsset asset = assetOf(details);
        // a blocked, errored, paused or unlicensed state names the asset it stopped and why
        if (asset != null && details.containsKey("failure_reason") && state != 0) {
            notify(ACTION_DOWNLOAD_STOPPED, asset, details.getInt("failure_reason"));
            // the licence failure (18) blocked the asset's download on the authentication check: the engine sends it
            // again only once no blocked event of the asset is stored
            if (state == 6 && details.getInt("failure_reason") == 18) {
                eventStore.recordBlocked(asset.getAssetId(), asset.getKey(), new DownloadBlockedEventData(0, 1, 0, 0, 0, 0, state, 0));
            }
        }
        int previous;
        synchronized (this) {
            previous = lastState;
            lastState = state;
        }
        if (state == previous) {
            return;
        }
        Lifecycle listener = lifecycleListener;
        if (state == 0) {
            if (listener != null) {
                listener.onStart2();
            }
        } else {
            if (state == 2) {
                notify(ACTION_DOWNLOADS_PAUSED, null, -1);
            }
            if (previous == 0 && listener != null) {
                listener.onStop();
            }
        }
    }

    private static IAsset assetOf(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        Parcelable file = bundle.getParcelable("virtuoso_file");
        return file instanceof IAsset ? (IAsset) file : null;
    }

    private void store(IAsset asset) {
        if (assetManager == null) {
            return;
        }
        try {
            assetManager.updateAsset(asset);
        } catch (Exception e) {
            Logger.error("Could not store the state of asset " + asset.getFilePath(), e);
        }
    }

    /**
     * Broadcasts "&lt;authority&gt;&lt;suffix&gt;" to the client's message receiver with the asset
     * and, when given, the stop reason, and tells the asset event listener.
     */
    private void notify(String suffix, IAsset asset, int reason) {
        String action = authority + suffix;
        Bundle extras = new Bundle();
        if (asset instanceof Parcelable) {
            extras.putParcelable("notification_file", (Parcelable) asset);
        }
        if (reason >= 0) {
            extras.putInt("notification_download_stop_reason", reason);
        }
        try {
            NetworkConfig.BroadcastSender.sendBroadcast(action, extras, VirtuosoContentBox.ClientMessageReceiver.class);
        } catch (Exception e) {
            Logger.error("Could not broadcast " + action, e);
        }
        AssetEventListener listener = assetEventListener;
        if (listener != null) {
            listener.onEvent(action, extras, asset);
        }
    }
}
