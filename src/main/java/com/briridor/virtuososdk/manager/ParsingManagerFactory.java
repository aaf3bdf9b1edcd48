/*
 * Supplies ParsingManager through javax.inject Provider: get asks each dependency provider for a
 * value on every call and builds a new ParsingManager, so each call returns a distinct instance.
 * The static create and newInstance methods do the same without holding the factory.
 */
package com.briridor.virtuososdk.manager;

import android.content.Context;

import com.briridor.virtuososdk.manifestparsing.DashPlaylistHandler;

import javax.inject.Provider;

public final class ParsingManagerFactory implements Provider<ParsingManager> {
  private final Provider<Context> contextProvider;

  private final Provider<String> authorityProvider;

  private final Provider<DashPlaylistHandler> manifestParserProvider;

  public ParsingManagerFactory(
      Provider<Context> contextProvider,
      Provider<String> authorityProvider,
      Provider<DashPlaylistHandler> manifestParserProvider) {
    this.contextProvider = contextProvider;
    this.authorityProvider = authorityProvider;
    this.manifestParserProvider = manifestParserProvider;
  }

  @Override
  public ParsingManager get() {
    return newInstance(
    contextProvider.get(), authorityProvider.get(), manifestParserProvider.get());
  }

  public static ParsingManagerFactory create(
      Provider<Context> contextProvider,
      Provider<String> authorityProvider,
      Provider<DashPlaylistHandler> manifestParserProvider) {
    return new ParsingManagerFactory(contextProvider, authorityProvider, manifestParserProvider);
  }

  /**
   * Gives callers a way to build the manager because its constructor is package-private.
   */
  public static ParsingManager newInstance(
      Context context,
      String authority,
      DashPlaylistHandler manifestParser) {
    return new ParsingManager(context, authority, manifestParser);
  }
}
