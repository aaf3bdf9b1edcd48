/*
 * Hands the Context held by an AppInfoModule to Dagger as a Provider, with the static
 * provideContext doing the work for both get and direct callers.
 */
package com.briridor.virtuososdk.di;

import android.content.Context;

import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class AppInfoContextFactory implements Provider<Context>{
  private final AppInfoModule source;

  public AppInfoContextFactory(AppInfoModule source) {
    this.source = source;
  }

  @Override
  public Context get() {
    return provideContext(source);
  }

  public static AppInfoContextFactory create(AppInfoModule source) {
    return new AppInfoContextFactory(source);
  }

  public static Context provideContext(AppInfoModule source) {
    Context context = source.getContext();
    // A null Context from the module fails here with a NullPointerException carrying this message,
    // rather than reaching consumers.
    Preconditions.checkNotNull(context, "Cannot return null from a non-@Nullable @Provides method");
    return context;
  }
}
