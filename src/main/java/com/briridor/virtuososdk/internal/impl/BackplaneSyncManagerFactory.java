/*
 * A Provider that builds a new BackplaneSyncManager on each get() call, pulling one value from
 * each of its seven injected providers. create wraps the providers in a factory, and newInstance
 * builds a manager straight from plain values, with the String becoming the manager's owner id.
 */
package com.briridor.virtuososdk.internal.impl;

import android.content.Context;

import app.download.model.PushSessionState;
import app.storage.EventStore;

import com.briridor.virtuososdk.internal.interfaces.EngServerSettings;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;

import javax.inject.Provider;

/**
 * A factory for creating BackplaneSyncManager objects.
 */
public final class BackplaneSyncManagerFactory implements Provider {
  private final Provider<Context> contextProvider;

  /**
   * Supplies the owner id, passed as the manager's second constructor argument.
   */
  private final Provider<String> stringProvider;

  private final Provider<EngServerSettings> registrationProvider;

  private final Provider<SettingsRegistry> settingsProvider;

  private final Provider<EventStore> dataStoreProvider;

  private final Provider<EngineAssetManager> expiryConfigProvider;

  private final Provider<PushSessionState> timeSourceProvider;

  public BackplaneSyncManagerFactory(Provider<Context> contextProvider,
      Provider<String> stringProvider, Provider<EngServerSettings> registrationProvider,
      Provider<SettingsRegistry> settingsProvider, Provider<EventStore> dataStoreProvider,
      Provider<EngineAssetManager> expiryConfigProvider,
      Provider<PushSessionState> timeSourceProvider) {
    this.contextProvider = contextProvider;
    this.stringProvider = stringProvider;
    this.registrationProvider = registrationProvider;
    this.settingsProvider = settingsProvider;
    this.dataStoreProvider = dataStoreProvider;
    this.expiryConfigProvider = expiryConfigProvider;
    this.timeSourceProvider = timeSourceProvider;
  }

  @Override
  public BackplaneSyncManager get() {
    // Each call queries every provider again and returns a new manager, and each manager starts
    // its own handler thread and sync lock, so managers from separate calls do not share a lock.
    return newInstance(contextProvider.get(), stringProvider.get(), registrationProvider.get(), settingsProvider.get(), dataStoreProvider.get(), expiryConfigProvider.get(), timeSourceProvider.get());
  }

  public static BackplaneSyncManagerFactory create(Provider<Context> contextProvider,
      Provider<String> stringProvider, Provider<EngServerSettings> registrationProvider,
      Provider<SettingsRegistry> settingsProvider, Provider<EventStore> dataStoreProvider,
      Provider<EngineAssetManager> expiryConfigProvider,
      Provider<PushSessionState> timeSourceProvider) {
    return new BackplaneSyncManagerFactory(contextProvider, stringProvider, registrationProvider, settingsProvider, dataStoreProvider, expiryConfigProvider, timeSourceProvider);
  }

  /**
   * Arguments keep the manager constructor's order; string becomes the owner id.
   */
  public static BackplaneSyncManager newInstance(Context context, String string,
      EngServerSettings registration, SettingsRegistry keyValueStore, EventStore dataStore,
      EngineAssetManager expiryConfig, PushSessionState timeSource) {
    return new BackplaneSyncManager(context, string, registration, keyValueStore, dataStore, expiryConfig, timeSource);
  }
}
