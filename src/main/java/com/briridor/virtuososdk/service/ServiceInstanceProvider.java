/*
 * A javax.inject Provider of PlaybackProxyHandler that passes eight dependencies straight to the
 * handler's constructor. create is the full factory, while get supplies no dependencies at all.
 */
package com.briridor.virtuososdk.service;

import android.content.Context;

import com.briridor.virtuososdk.internal.interfaces.BaseEvent;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;
import com.briridor.virtuososdk.internal.interfaces.playlist.PlaylistController;

import app.download.model.PushSessionState;
import app.storage.EventStore;

import javax.inject.Provider;

public final class ServiceInstanceProvider implements Provider<PlaybackProxyHandler> {

    @Override
    public PlaybackProxyHandler get() {
        // Each call returns a new handler built with every dependency null.
        return ServiceInstanceProvider.create(null,null,null,null,null,null,null,null);
    }

    public static PlaybackProxyHandler create(EngineAssetManager downloadService, Context appContext, PushSessionState session, EngSettings settings, SettingsRegistry registry, EventStore eventStore, BaseEvent eventTypes, PlaylistController playlistController) {
        return new PlaybackProxyHandler(downloadService,appContext,session,settings,registry,eventStore,eventTypes,playlistController);
    }
}
