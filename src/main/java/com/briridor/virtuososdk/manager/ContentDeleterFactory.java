/*
 * Supplies ContentDeleter instances for dependency injection: get() reads the current value from
 * each of its three providers and builds a new ContentDeleter from them.
 */
package com.briridor.virtuososdk.manager;

import android.content.Context;

import app.storage.EventStore;

import javax.inject.Provider;

/**
 * Provider that creates {@link ContentDeleter} instances.
 */
public final class ContentDeleterFactory implements Provider<ContentDeleter> {

    private final Provider<Context> contextProvider;
    private final Provider<String> packageProvider;
    private final Provider<EventStore> contentEventSinkProvider;

    public ContentDeleterFactory(Provider<Context> contextProvider, Provider<String> packageProvider, Provider<EventStore> contentEventSinkProvider) {
        this.contextProvider = contextProvider;
        this.packageProvider = packageProvider;
        this.contentEventSinkProvider = contentEventSinkProvider;
    }

    public static ContentDeleterFactory create(Provider<Context> contextProvider, Provider<String> packageProvider, Provider<EventStore> contentEventSinkProvider) {
        return new ContentDeleterFactory(contextProvider, packageProvider, contentEventSinkProvider);
    }

    /**
     * Lets callers that already hold the values skip the providers.
     */
    public static ContentDeleter newInstance(Context context, String packageName, EventStore contentEventSink) {
        return new ContentDeleter(context, packageName, contentEventSink);
    }

    /**
     * Each call returns a fresh instance with its own deletion flag, so the single-bulk-pass guard
     * covers only calls made on one instance.
     */
    @Override
    public ContentDeleter get() {
        return newInstance(contextProvider.get(), packageProvider.get(), contentEventSinkProvider.get());
    }
}
