/*
 * Provides the app info string from an AppInfoModule as a Provider; get delegates to the static
 * provideAppInfo, which fails on a null value.
 */
package com.briridor.virtuososdk.di;

import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class AppInfoStringFactory implements Provider<String>{
  private final AppInfoModule source;

  public AppInfoStringFactory(AppInfoModule source) {
    this.source = source;
  }

  @Override
  public String get() {
    return provideAppInfo(source);
  }

  public static AppInfoStringFactory create(AppInfoModule source) {
    return new AppInfoStringFactory(source);
  }

  public static String provideAppInfo(AppInfoModule source) {
    // getCachedAppInfo keeps the package lookup in the module, so later calls skip it; a null
    // lookup is not cached and fails the check below.
    String appInfo = source.getCachedAppInfo();
    Preconditions.checkNotNull(appInfo, "Cannot return null from a non-@Nullable @Provides method");
    return appInfo;
  }
}
