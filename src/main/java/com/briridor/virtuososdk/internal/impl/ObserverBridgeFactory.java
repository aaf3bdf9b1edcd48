/*
 * A Provider that builds a new ObserverServiceBridge from the injected Context on each get() call;
 * create wraps the Context provider, and newInstance builds a bridge directly.
 */
package com.briridor.virtuososdk.internal.impl;

import android.content.Context;

import javax.inject.Provider;

/**
 * A factory for creating ObserverServiceBridge objects.
 */
public final class ObserverBridgeFactory implements Provider {
  private final Provider<Context> contextProvider;

  public ObserverBridgeFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ObserverServiceBridge get() {
    // Each call yields a separate bridge with its own observer maps and service binding.
    return newInstance(contextProvider.get());
  }

  public static ObserverBridgeFactory create(Provider<Context> contextProvider) {
    return new ObserverBridgeFactory(contextProvider);
  }

  public static ObserverServiceBridge newInstance(Context context) {
    return new ObserverServiceBridge(context);
  }
}
