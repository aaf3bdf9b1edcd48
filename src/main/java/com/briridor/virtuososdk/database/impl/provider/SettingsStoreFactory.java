/*
 * Builds SettingsStore objects for dependency injection. get() takes a Context, an authority
 * string and a SettingsRegistry from the three providers it holds and passes them to newInstance,
 * which constructs the store. Nothing is cached, so each get() asks all three providers again and
 * returns a new store.
 */
package com.briridor.virtuososdk.database.impl.provider;

import android.content.Context;

import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;

import javax.inject.Provider;

/**
 * A factory for creating SettingsStore objects: a new one on every get(), from the context, the client package
 * (the provider authority) and the settings registry.
 */
public final class SettingsStoreFactory implements Provider<SettingsStore> {
  /**
   * Asked again on every get(); whether that returns the same Context each time depends on the
   * provider passed in.
   */
  private final Provider<Context> contextProvider;

  private final Provider<String> authorityProvider;

  private final Provider<? extends SettingsRegistry> registryProvider;

  public SettingsStoreFactory(Provider<Context> contextProvider, Provider<String> authorityProvider,
      Provider<? extends SettingsRegistry> registryProvider) {
    this.contextProvider = contextProvider;
    this.authorityProvider = authorityProvider;
    this.registryProvider = registryProvider;
  }

  @Override
  public SettingsStore get() {
    // Two calls give two separate stores, each built from fresh provider results.
    return newInstance(contextProvider.get(), authorityProvider.get(), registryProvider.get());
  }

  public static SettingsStoreFactory create(Provider<Context> contextProvider, Provider<String> authorityProvider,
      Provider<? extends SettingsRegistry> registryProvider) {
    return new SettingsStoreFactory(contextProvider, authorityProvider, registryProvider);
  }

  /**
   * The path that takes no providers; get() delegates here, so any change to how a store is built
   * belongs in this one place.
   */
  public static SettingsStore newInstance(Context context, String authority, SettingsRegistry registry) {
    return new SettingsStore(context, authority, registry);
  }
}
