/*
 * Supplies PlaylistAutoDownloader instances through the javax.inject Provider interface. It holds
 * four providers and asks each for its value only when get() runs, then passes those values to the
 * static newInstance. The static create method is another way to call the constructor.
 */
package com.briridor.virtuososdk.autodownload;

import android.content.Context;

import com.briridor.virtuososdk.internal.interfaces.SegmentedFileObserver;

import app.download.model.PushSessionState;

import javax.inject.Provider;

public final class PlaylistManagerFactory implements Provider<PlaylistAutoDownloader> {
  /**
   * Providers are kept unresolved so that each get() call reads their current values instead of
   * values captured at construction.
   */
  private final Provider<Context> contextProvider;

  private final Provider<String> fileIdProvider;

  private final Provider<SegmentedFileObserver> settingWriteProvider;

  private final Provider<PushSessionState> setting2WriteProvider;

  public PlaylistManagerFactory(Provider<Context> contextProvider,
      Provider<String> fileIdProvider, Provider<SegmentedFileObserver> settingWriteProvider,
      Provider<PushSessionState> setting2WriteProvider) {
    this.contextProvider = contextProvider;
    this.fileIdProvider = fileIdProvider;
    this.settingWriteProvider = settingWriteProvider;
    this.setting2WriteProvider = setting2WriteProvider;
  }

  @Override
  public PlaylistAutoDownloader get() {
    // Each call builds a new PlaylistAutoDownloader and caches nothing, so two calls give two
    // separate instances.
    return newInstance(contextProvider.get(), fileIdProvider.get(), settingWriteProvider.get(), setting2WriteProvider.get());
  }

  public static PlaylistManagerFactory create(Provider<Context> contextProvider,
      Provider<String> fileIdProvider, Provider<SegmentedFileObserver> settingWriteProvider,
      Provider<PushSessionState> setting2WriteProvider) {
    return new PlaylistManagerFactory(contextProvider, fileIdProvider, settingWriteProvider, setting2WriteProvider);
  }

  /**
   * Builds the downloader straight from plain values, for callers that already hold them and need
   * no providers.
   */
  public static PlaylistAutoDownloader newInstance(Context context, String fileId,
      SegmentedFileObserver settingWrite, PushSessionState setting2Write) {
    return new PlaylistAutoDownloader(context, fileId, settingWrite, setting2Write);
  }
}
