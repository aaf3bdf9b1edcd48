/*
 * Holds the SDK-wide dependencies an SdkInjector writes into it. The constructor asks the DI
 * component to inject this instance, so every field is set before any getter runs. Most fields are
 * singletons shared by the injector, but registry is a ContentAssetManager built for this
 * instance. Several getters are aliases that return the same field.
 */
package com.briridor.virtuososdk.di;

import android.content.Context;

import app.download.model.PushSessionState;
import app.storage.EventStore;

import com.briridor.virtuososdk.ads.refresh.AdRecordFileManager;
import com.briridor.virtuososdk.diagnostics.ConnectivityMonitor;
import com.briridor.virtuososdk.internal.interfaces.AdFileManager;
import com.briridor.virtuososdk.internal.interfaces.BaseEvent;
import com.briridor.virtuososdk.internal.interfaces.EngNotifier;
import com.briridor.virtuososdk.internal.interfaces.EngServerSettings;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.SegmentedFileObserver;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;
import com.briridor.virtuososdk.internal.interfaces.playlist.PlaylistController;
import com.briridor.virtuososdk.utility.CommonUtil;

/**
 * System-wide State Holder
 *
 * This holder class is populated by injection
 */

public class SdkState {
    EventStore store;

    PushSessionState core;

    EngNotifier handler;

    ConnectivityMonitor download;

    BaseEvent observer;

    PlaylistController scheduler;

    EngSettings settings;

    Context context;

    /**
     * Holds the injector's RegistryInstanceImpl, despite the field name.
     */
    SettingsRegistry manager;

    /**
     * Holds this instance's own ContentAssetManager; getRegistry, getAssetManager and getEngine
     * all return it.
     */
    EngineAssetManager registry;

    EngServerSettings serverInfo;

    SegmentedFileObserver config;

    String appInfo;

    public SdkState() {
        CommonUtil.getDiComponent().injectSdkState(this);
    }

    public BaseEvent getObserver() {
        return observer;
    }

    public Context getContext() {
        return context;
    }

    public EngineAssetManager getRegistry() {
        return registry;
    }

    public String getAppInfo() {
        return appInfo;
    }

    public EngServerSettings getServerInfo() {
        return serverInfo;
    }

    public PushSessionState getCore() { return core; }

    public ConnectivityMonitor getDownload() {
        return download;
    }

    public EventStore getStore() {
        return store;
    }

    public PlaylistController getScheduler() {
        // Re-registers this state's asset manager as the cleanup listener on every call; the
        // controller is a shared singleton, so the most recent caller's registry is the one it
        // keeps.
        scheduler.setCleanupListener(registry);
        return scheduler;
    }

    public SettingsRegistry getManager() { return manager; }

    public EngSettings getSettings() {
        return settings;
    }

    public EngNotifier getHandler() {
        return handler;
    }

    /** The asset manager that the engine, parsers and workers read and update assets through. */
    public EngineAssetManager getAssetManager() { return registry; }

    public EngineAssetManager getEngine() { return registry; }

    /** The trusted clock. */
    public PushSessionState getTimeSource() { return core; }

    /**
     * Unlike getTimeSource, this delegates to core's own getClock instead of returning core
     * itself.
     */
    public PushSessionState getClock() { return core.getClock(); }

    /**
     * Builds a new AdRecordFileManager from the injected context on every call.
     */
    public AdFileManager getAdFileManager() { return new AdRecordFileManager(context); }
}
