/*
 * A Provider that builds a new RegistryInstanceImpl from the injected Context on each get() call;
 * create wraps the provider, and newInstance takes the Context directly.
 */
package com.briridor.virtuososdk.internal.impl;

import android.content.Context;

import javax.inject.Provider;

/**
 * A factory for creating RegistryInstanceImpl objects.
 */
public final class RegistryInstanceFactory implements Provider {
  private final Provider<Context> contextProvider;

  public RegistryInstanceFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public RegistryInstanceImpl get() {
    // Asks for the Context again on every call and caches no instance.
    return newInstance(contextProvider.get());
  }

  public static RegistryInstanceFactory create(Provider<Context> contextProvider) {
    return new RegistryInstanceFactory(contextProvider);
  }

  public static RegistryInstanceImpl newInstance(Context context) {
    return new RegistryInstanceImpl(context);
  }
}
