/*
 * Adapts CoreModule to a Provider of PushSessionState: get pulls a Context from the supplied
 * provider, then passes it to the static provideCore. This class keeps no instance, so each get
 * builds a new one; SdkInjectorImpl wraps it in DoubleCheck to share a single PushSessionState.
 */
package com.briridor.virtuososdk.di;

import android.content.Context;

import app.download.model.PushSessionState;

import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class CoreProvideFactory implements Provider<PushSessionState>{
  private final CoreModule module;

  private final Provider<Context> contextProvider;

  public CoreProvideFactory(CoreModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public PushSessionState get() {
    // The context provider is read on every get, so this factory never outlives a changed Context
    // source.
    return provideCore(module, contextProvider.get());
  }

  public static CoreProvideFactory create(
      CoreModule module, Provider<Context> contextProvider) {
    return new CoreProvideFactory(module, contextProvider);
  }

  public static PushSessionState provideCore(CoreModule module, Context context) {
    PushSessionState core = module.provideCore(context);
    // A null core from the module throws NullPointerException with this message instead of being
    // injected.
    Preconditions.checkNotNull(core, "Cannot return null from a non-@Nullable @Provides method");
    return core;
  }
}
