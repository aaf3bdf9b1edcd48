/*
 * Supplies AssetAdProvider instances through javax.inject: each get() call reads a Context and a
 * String from the two held providers and passes them to the AssetAdProvider constructor, so every
 * call builds a new provider instead of reusing one.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.Context;

import javax.inject.Provider;

@SuppressWarnings("all")
public final class AssetAdProviderFactory
    implements Provider<AssetAdProvider> {
  private final Provider<Context> contextProvider;

  private final Provider<String> nameProvider;

  public AssetAdProviderFactory(Provider<Context> contextProvider,
      Provider<String> nameProvider) {
    this.contextProvider = contextProvider;
    this.nameProvider = nameProvider;
  }

  @Override
  public AssetAdProvider get() {
    // The String from nameProvider becomes the provider's clientKey.
    return newInstance(contextProvider.get(), nameProvider.get());
  }

  public static AssetAdProviderFactory create(Provider<Context> contextProvider,
      Provider<String> nameProvider) {
    return new AssetAdProviderFactory(contextProvider, nameProvider);
  }

  public static AssetAdProvider newInstance(Context ctx, String clientKey) {
    return new AssetAdProvider(ctx, clientKey);
  }
}
