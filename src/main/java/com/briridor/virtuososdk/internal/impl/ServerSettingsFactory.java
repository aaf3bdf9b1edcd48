/*
 * A Provider that builds a new ServerSettingsImpl from an injected Context and String on each
 * get() call; create wraps both providers, and newInstance passes plain values straight to the
 * constructor.
 */
package com.briridor.virtuososdk.internal.impl;

import android.content.Context;

import javax.inject.Provider;

/**
 * A factory for creating ServerSettingsImpl objects.
 */
public final class ServerSettingsFactory implements Provider {
  private final Provider<Context> contextProvider;

  private final Provider<String> stringProvider;

  public ServerSettingsFactory(Provider<Context> contextProvider, Provider<String> stringProvider) {
    this.contextProvider = contextProvider;
    this.stringProvider = stringProvider;
  }

  @Override
  public ServerSettingsImpl get() {
    // Both providers are queried on every call and nothing is cached, so each call returns a
    // separate settings object.
    return newInstance(contextProvider.get(), stringProvider.get());
  }

  public static ServerSettingsFactory create(Provider<Context> contextProvider,
      Provider<String> stringProvider) {
    return new ServerSettingsFactory(contextProvider, stringProvider);
  }

  public static ServerSettingsImpl newInstance(Context context, String string) {
    return new ServerSettingsImpl(context, string);
  }
}
