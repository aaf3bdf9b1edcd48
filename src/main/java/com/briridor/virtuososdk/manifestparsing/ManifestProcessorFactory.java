/*
 * Injection provider that builds a ManifestProcessor from six injected providers. Each get call
 * pulls a fresh value from every provider and constructs a new processor, so no instance is cached
 * or shared between callers. create wraps the constructor, and newInstance builds a processor
 * directly from concrete values without any providers.
 */
package com.briridor.virtuososdk.manifestparsing;

import android.content.Context;

import com.briridor.virtuososdk.internal.interfaces.AdResolverProvider;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;

import app.storage.EventStore;

import javax.inject.Provider;

/**
 * Class to build a ManifestProcessor
 */
public final class ManifestProcessorFactory implements javax.inject.Provider {

    /**
     * Each provider is held unresolved and queried only when get runs.
     */
    private final javax.inject.Provider<Context> contextProvider;
    private final javax.inject.Provider<String> contentKeyProvider;
    private final javax.inject.Provider<EngSettings> settingsProvider;
    private final javax.inject.Provider<EngineAssetManager> assetManagerProvider;
    private final javax.inject.Provider<AdResolverProvider> callbacksProvider;
    private final Provider<EventStore> analyticsProvider;

    /**
     * Only stores the providers; none of them is called during construction.
     */
    public ManifestProcessorFactory(javax.inject.Provider<Context> contextProvider,
                                    javax.inject.Provider<String> contentKeyProvider,
                                    javax.inject.Provider<EngSettings> settingsProvider,
                                    javax.inject.Provider<EngineAssetManager> assetManagerProvider,
                                    javax.inject.Provider<AdResolverProvider> callbacksProvider,
                                    javax.inject.Provider<EventStore> analyticsProvider) {
        this.contextProvider = contextProvider;
        this.contentKeyProvider = contentKeyProvider;
        this.settingsProvider = settingsProvider;
        this.assetManagerProvider = assetManagerProvider;
        this.callbacksProvider = callbacksProvider;
        this.analyticsProvider = analyticsProvider;
    }

    /**
     * Equivalent to calling the constructor with the same providers.
     */
    public static ManifestProcessorFactory create(javax.inject.Provider<Context> contextProvider,
                                                  javax.inject.Provider<String> contentKeyProvider,
                                                  javax.inject.Provider<EngSettings> settingsProvider,
                                                  javax.inject.Provider<EngineAssetManager> assetManagerProvider,
                                                  javax.inject.Provider<AdResolverProvider> callbacksProvider,
                                                  javax.inject.Provider<EventStore> analyticsProvider) {
        return new ManifestProcessorFactory(contextProvider, contentKeyProvider, settingsProvider, assetManagerProvider, callbacksProvider, analyticsProvider);
    }

    /**
     * Used by get; it can also build a processor from values already in hand.
     */
    public static ManifestProcessor newInstance(Context context,
                                                String contentKey,
                                                EngSettings setttings,
                                                EngineAssetManager manager,
                                                AdResolverProvider callbacks,
                                                EventStore analytics) {
        return new ManifestProcessor(context, contentKey, setttings, manager, callbacks, analytics);
    }

    /**
     * Returns a new processor on every call, built from the current value of each provider.
     */
    @Override
    public ManifestProcessor get() {
        return newInstance(contextProvider.get(), contentKeyProvider.get(), settingsProvider.get(),
                assetManagerProvider.get(), callbacksProvider.get(), analyticsProvider.get());
    }
}
