/*
 * Adapts StoreModule to a Provider of EventStore: get pulls a Context from the supplied provider,
 * then passes it to the static provideStore. This class keeps no instance, so each get builds a
 * new store; SdkInjectorImpl wraps it in DoubleCheck to share one EventStore.
 */
package com.briridor.virtuososdk.di;

import android.content.Context;

import app.storage.EventStore;

import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class StoreProvideFactory implements Provider<EventStore>{

  private final StoreModule module;

  private final Provider<Context> contextProvider;

  public StoreProvideFactory(StoreModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public EventStore get() {
    // The context provider is read on every get rather than captured once.
    return provideStore(module, contextProvider.get());
  }

  public static StoreProvideFactory create(
      StoreModule module, Provider<Context> contextProvider) {
    return new StoreProvideFactory(module, contextProvider);
  }

  public static EventStore provideStore(StoreModule module, Context context) {
    EventStore store = module.createStore(context);
    // A null store from the module throws NullPointerException with this message instead of being
    // injected.
    Preconditions.checkNotNull(store, "Cannot return null from a non-@Nullable @Provides method");
    return store;
  }
}
