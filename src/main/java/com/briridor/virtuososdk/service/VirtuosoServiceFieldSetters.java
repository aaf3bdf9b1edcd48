/*
 * Twelve static methods, each writing one collaborator straight into a field of the given
 * VirtuosoService with no null check, validation or other side effect. Method names do not follow
 * the field names (setScheduler writes dataUsageTracker, setServiceClock writes storageMonitor),
 * so the assignment in each body, not the name, shows which field changes. Code that reads a field
 * afterwards sees the new reference.
 */
package com.briridor.virtuososdk.service;

import app.download.model.PushSessionState;
import app.storage.EventStore;
import com.briridor.virtuososdk.diagnostics.ConnectivityMonitor;
import com.briridor.virtuososdk.diagnostics.StatusSource;
import com.briridor.virtuososdk.download.IntentBroadcaster;
import com.briridor.virtuososdk.internal.interfaces.AssetCreator;
import com.briridor.virtuososdk.internal.interfaces.EngServerSettings;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;
import com.briridor.virtuososdk.internal.interfaces.playlist.PlaylistController;
import com.briridor.virtuososdk.utility.ServiceClock;

public final class VirtuosoServiceFieldSetters {

    /**
     * Passing null leaves deviceManager null; nothing here guards against it.
     */
    public static void setSettingsStore(VirtuosoService virtuosoService, EngineAssetManager engineAssetManager) {
        virtuosoService.deviceManager = engineAssetManager;
    }

    /**
     * deviceRegistry is what BackgroundDownloadBinder reads for downloader state, pause state and
     * the foreground requirement, so replacing it changes getStatus and resumeDownloads.
     */
    public static void setDownloaderState(VirtuosoService virtuosoService, EngServerSettings engServerSettings) {
        virtuosoService.deviceRegistry = engServerSettings;
    }

    public static void setServiceLifecycle(VirtuosoService virtuosoService, StatusSource statusSource) {
        virtuosoService.powerMonitor = statusSource;
    }

    public static void setScheduler(VirtuosoService virtuosoService, PushSessionState pushSessionState) {
        virtuosoService.dataUsageTracker = pushSessionState;
    }

    public static void setServiceState(VirtuosoService virtuosoService, ConnectivityMonitor connectivityMonitor) {
        virtuosoService.connectivityMonitor = connectivityMonitor;
    }

    public static void setIntentBroadcaster(VirtuosoService virtuosoService, IntentBroadcaster intentBroadcaster) {
        virtuosoService.downloadEvents = intentBroadcaster;
    }

    public static void setEventStore(VirtuosoService virtuosoService, EventStore eventStore) {
        virtuosoService.deviceStateManager = eventStore;
    }

    public static void setServiceStateStore(VirtuosoService virtuosoService, AssetCreator assetCreator) {
        virtuosoService.manifestManager = assetCreator;
    }

    public static void setProgressListener(VirtuosoService virtuosoService, PlaylistController playlistController) {
        virtuosoService.workerHelper = playlistController;
    }

    /**
     * registry is where BackgroundDownloadBinder persists downloader_init_state on pause and
     * resume.
     */
    public static void setDownloadEngine(VirtuosoService virtuosoService, SettingsRegistry settingsRegistry) {
        virtuosoService.registry = settingsRegistry;
    }

    public static void setResourceProvider(VirtuosoService virtuosoService, EngSettings engSettings) {
        virtuosoService.settings = engSettings;
    }

    public static void setServiceClock(VirtuosoService virtuosoService, ServiceClock serviceClock) {
        virtuosoService.storageMonitor = serviceClock;
    }
}
