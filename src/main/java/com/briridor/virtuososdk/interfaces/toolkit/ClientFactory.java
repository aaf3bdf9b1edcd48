/*
 * Builds ContentAssetManager instances for injection. It holds ten javax.inject Providers, one per
 * constructor argument. On each get() it asks every provider for a value and passes the ten
 * results, in field order, to newInstance, which calls the ContentAssetManager constructor.
 * create() is a static alternative to the constructor that returns a factory wired to the same
 * providers. newInstance can also be called directly when the ten dependencies are already at
 * hand, so no providers are involved.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.Context;

import com.briridor.virtuososdk.internal.interfaces.BaseEvent;
import com.briridor.virtuososdk.internal.interfaces.EngServerSettings;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;
import com.briridor.virtuososdk.internal.interfaces.SegmentedFileObserver;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;
import com.briridor.virtuososdk.internal.interfaces.playlist.PlaylistController;

import app.download.model.PushSessionState;
import app.storage.EventStore;

import javax.inject.Provider;

public final class ClientFactory implements Provider {
  /**
   * Each provider fills the constructor slot at the same position. The positions, not the field
   * names, must line up with ContentAssetManager's parameter order.
   */
  private final Provider<Context> nameProvider;

  private final Provider<String> applicationNameProvider;

  private final Provider<EngSettings> serverProvider;

  private final Provider<EngServerSettings> networkCapabilitiesProvider;

  private final Provider<SettingsRegistry> settingsProvider;

  private final Provider<EventStore> loggerProvider;

  private final Provider<SegmentedFileObserver> deviceProvider;

  private final Provider<BaseEvent> storeProvider;

  private final Provider<PlaylistController> paramsProvider;

  private final Provider<PushSessionState> clientProvider;

  /**
   * Stores the providers without calling them, so no dependency is created or checked until get()
   * runs.
   */
  public ClientFactory(Provider<Context> nameProvider,
      Provider<String> applicationNameProvider,
      Provider<EngSettings> serverProvider,
      Provider<EngServerSettings> networkCapabilitiesProvider,
      Provider<SettingsRegistry> settingsProvider,
      Provider<EventStore> loggerProvider,
      Provider<SegmentedFileObserver> deviceProvider,
      Provider<BaseEvent> storeProvider,
      Provider<PlaylistController> paramsProvider,
      Provider<PushSessionState> clientProvider) {
    this.nameProvider = nameProvider;
    this.applicationNameProvider = applicationNameProvider;
    this.serverProvider = serverProvider;
    this.networkCapabilitiesProvider = networkCapabilitiesProvider;
    this.settingsProvider = settingsProvider;
    this.loggerProvider = loggerProvider;
    this.deviceProvider = deviceProvider;
    this.storeProvider = storeProvider;
    this.paramsProvider = paramsProvider;
    this.clientProvider = clientProvider;
  }

  /**
   * Does the same as the constructor and returns a new factory on every call; nothing is cached.
   */
  public static ClientFactory create(
      Provider<Context> nameProvider,
      Provider<String> applicationNameProvider,
      Provider<EngSettings> serverProvider,
      Provider<EngServerSettings> networkCapabilitiesProvider,
      Provider<SettingsRegistry> settingsProvider,
      Provider<EventStore> loggerProvider,
      Provider<SegmentedFileObserver> deviceProvider,
      Provider<BaseEvent> storeProvider,
      Provider<PlaylistController> paramsProvider,
      Provider<PushSessionState> clientProvider) {
    return new ClientFactory(nameProvider, applicationNameProvider, serverProvider, networkCapabilitiesProvider, settingsProvider, loggerProvider, deviceProvider, storeProvider, paramsProvider, clientProvider);
  }

  /**
   * Passes its ten arguments straight through to the ContentAssetManager constructor in the same
   * order, with no checks of its own.
   */
  public static ContentAssetManager newInstance(Context name, String applicationName,
      EngSettings server, EngServerSettings networkCapabilities, SettingsRegistry settings,
      EventStore logger, SegmentedFileObserver device, BaseEvent store, PlaylistController params,
      PushSessionState client) {
    return new ContentAssetManager(name, applicationName, server, networkCapabilities, settings, logger, device, store, params, client);
  }

  /**
   * Calls every provider once per invocation, so each get() builds a new ContentAssetManager.
   * Whether the dependencies themselves are shared depends on how each provider is scoped.
   */
  @Override
  public ContentAssetManager get() {
    return newInstance(nameProvider.get(), applicationNameProvider.get(), serverProvider.get(), networkCapabilitiesProvider.get(), settingsProvider.get(), loggerProvider.get(), deviceProvider.get(), storeProvider.get(), paramsProvider.get(), clientProvider.get());
  }
}
