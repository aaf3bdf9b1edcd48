/*
 * Writes SdkState's package-private fields from outside the instance, with one static setter per
 * field and no checks, so null is stored as given. SdkInjectorImpl.fillSdkState calls every setter
 * once, during the SdkState constructor. Calling one later replaces that field for that instance
 * only.
 */
package com.briridor.virtuososdk.di;

import android.content.Context;

import app.download.model.PushSessionState;
import app.storage.EventStore;

import com.briridor.virtuososdk.diagnostics.ConnectivityMonitor;
import com.briridor.virtuososdk.internal.interfaces.BaseEvent;
import com.briridor.virtuososdk.internal.interfaces.EngNotifier;
import com.briridor.virtuososdk.internal.interfaces.EngServerSettings;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.SegmentedFileObserver;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;
import com.briridor.virtuososdk.internal.interfaces.playlist.PlaylistController;

/**
 * Setter injector for the fields of {@link SdkState}.
 **/
public final class SdkStateSetter {
    public static void setObserver(SdkState instance, BaseEvent observer) {
        instance.observer = observer;
    }

    /**
     * Receives a fresh ContentAssetManager per SdkState from the injector, not a shared object.
     */
    public static void setRegistry(SdkState instance, EngineAssetManager registry) {
        instance.registry = registry;
    }

    public static void setAppInfo(SdkState instance, String appInfo) {
        instance.appInfo = appInfo;
    }

    public static void setServerInfo(SdkState instance, EngServerSettings serverInfo) {
        instance.serverInfo = serverInfo;
    }

    /**
     * The injector passes its cached PushSessionState, which SdkState returns from both getCore
     * and getTimeSource.
     */
    public static void setCore(SdkState instance, PushSessionState core) {
        instance.core = core;
    }

    /**
     * Receives the injector's ConnectivityReceiver, stored as a ConnectivityMonitor.
     */
    public static void setDownload(SdkState instance, ConnectivityMonitor download) {
        instance.download = download;
    }

    public static void setContext(SdkState instance, Context context) {
        instance.context = context;
    }

    public static void setStore(SdkState instance, EventStore store) {
        instance.store = store;
    }

    public static void setConfig(SdkState instance, SegmentedFileObserver config) {
        instance.config = config;
    }

    /**
     * The controller stored here is shared across states, and SdkState.getScheduler resets its
     * cleanup listener on each read.
     */
    public static void setScheduler(SdkState instance, PlaylistController scheduler) { instance.scheduler = scheduler; }

    /**
     * Receives the RegistryInstanceImpl that the injector also hands to workers and the service.
     */
    public static void setManager(SdkState instance, SettingsRegistry manager) { instance.manager = manager; }

    public static void setSettings(SdkState instance, EngSettings settings) { instance.settings = settings; }

    /**
     * Receives the injector's cached BackplaneSyncManager as the EngNotifier.
     */
    public static void setHandler(SdkState instance, EngNotifier handler) { instance.handler = handler; }
}
