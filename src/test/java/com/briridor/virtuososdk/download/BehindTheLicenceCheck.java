package com.briridor.virtuososdk.download;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import app.download.model.DownloadableAsset;
import app.download.model.SegmentRecord;

import com.briridor.virtuososdk.ads.vast.VirtuosoAdMediaFile;
import com.briridor.virtuososdk.database.impl.provider.AdVideoColumns;
import com.briridor.virtuososdk.database.impl.provider.AssetContract;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoFastPlayFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.SegmentCursor;
import com.briridor.virtuososdk.internal.interfaces.download.DownloadSettings;
import com.briridor.virtuososdk.internal.interfaces.download.SessionListener;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.solvarex.AppStart;

import host.react.JsCalls;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.RuntimeEnvironment;

/**
 * The download engine's work from behind the licence check. The stand-in backplane never licenses this device, so
 * the engine's own threads stop at the check; this takes the engine's next queued asset as the engine does and runs,
 * on a download thread of the engine's, the steps that follow the check, through the engine's own methods.
 */
public class BehindTheLicenceCheck {

  private final Application context = RuntimeEnvironment.getApplication();
  private final JsCalls js;
  private final VirtuosoService service;
  /** The engine of the running service. */
  final DownloadEngine engine;

  public BehindTheLicenceCheck(JsCalls js) throws Exception {
    this.js = js;
    service = (VirtuosoService) AppStart.service(context, new Intent(context, VirtuosoService.class)).get();
    engine = (DownloadEngine) call(service, "getDownloadController");
  }

  /**
   * Takes the engine's next queued asset as the engine's requestDownload does, and runs the work that follows the
   * licence check on a download thread of the engine's (at most the number of segments given). Returns the asset's
   * id.
   */
  public String downloadNext(int segments) throws Exception {
    Bundle item = ((DownloadSettings) field(engine, "networkListener")).getItemBundle();
    DownloadableAsset asset = item.getParcelable("download_file_data");
    DownloadEngine.DownloadState state = (DownloadEngine.DownloadState) field(engine, "config");
    state.allowedStorage = item.getDouble("max_download_size");
    state.allowedCell = item.getDouble("max_download_size_cellular");
    accessible(DownloadEngine.DownloadState.class.getDeclaredField("config"))
        .set(state, construct("DownloadSession", engine.getConcurrency(state.context, state.tag)));
    DownloadEngine.DownloadThread thread = new DownloadEngine.DownloadThread(asset, engine, state);

    download(thread, (IEngVSegmentedFile) asset, segments);
    return asset.getAssetId();
  }

  /**
   * What the thread does behind the check for an asset of few segments: its segment sizes, then each segment in turn
   * (at most the number given), then the asset's completion.
   */
  private void download(DownloadEngine.DownloadThread thread, IEngVSegmentedFile file, int segments) throws Exception {
    // As the thread's run does before it downloads: the asset goes out as update 1.
    call(thread, "sendUpdate", 1, file);
    SegmentCursor cursor = file.getSegmentCursor(context);
    for (Object segment; cursor.hasNext() && (segment = cursor.next()) != null; ) {
      ((SegmentRecord) segment).setIndex(2);
      call(thread, "prefetchSize", segment);
    }
    cursor.close();
    file.finishSegments();
    for (SegmentRecord segment; segments-- > 0 && (segment = file.getSegmentStatus(context)) != null; ) {
      if (TextUtils.isEmpty(segment.getChecksum())) {
        segment.markPending();
      }
      segment.setIndex(2);
      assertEquals(0, call(thread, "downloadFragment3", segment, file, 1, new AtomicBoolean()));
      segment.reset();
      call(engine, "addFileMessage", file, segment, thread);
      file.markSegmentDone(segment.getIndex());
      // The app's main thread is free while the engine's threads download.
      js.call("host.wait 100");
    }
    call(engine, "queueAddAsset", file, 0, thread);
  }

  /**
   * Takes the asset waiting for FastPlay as the FastPlay manager does, and runs on the engine's secondary download
   * thread, set up as the engine's restoreState sets it up, the work that follows the licence check. Returns the
   * asset's id.
   */
  String downloadFastPlay() throws Exception {
    Object fastPlay = field(service, "fastPlayManager");
    VirtuosoFastPlayFile file;
    try (Cursor cursor = context.getContentResolver().query(AssetContract.AssetContentContract.contentUri(context.getPackageName()),
        null, "fastplay =1 AND fastPlayReady=0", null, null)) {
      cursor.moveToFirst();
      file = new VirtuosoFastPlayFile(context, cursor);
    }
    DownloadEngine.DownloadThread thread = secondaryThread(file, fastPlay);
    download(thread, file, Integer.MAX_VALUE);
    return file.getAssetId();
  }

  /**
   * Takes the next ad media file as the service's ad media fetcher does, and runs on the engine's secondary download
   * thread, set up for the fetcher as restoreState sets it up, the work that follows the licence check: the file's
   * download, then its completion. Returns the file's URL.
   */
  public String downloadAdMedia() throws Exception {
    VirtuosoAdMediaFile file;
    try (Cursor cursor = context.getContentResolver().query(AdVideoColumns.AdVideoUris.getNextContentUri(context.getPackageName()),
        AdVideoColumns.columns, null, null, null)) {
      cursor.moveToFirst();
      file = accessible(VirtuosoAdMediaFile.class.getDeclaredConstructor(Cursor.class)).newInstance(cursor);
    }
    DownloadEngine.DownloadThread thread = secondaryThread(file, field(service, "vastAdManager"));
    assertEquals(0, call(thread, "attemptDownload", 1, new AtomicBoolean()));
    call(engine, "queueAddAsset", file, 0, thread);
    return file.getAssetUrl();
  }

  /** The engine's secondary download thread for the file, reporting to the listener, as restoreState sets it up. */
  private DownloadEngine.DownloadThread secondaryThread(DownloadableAsset file, Object listener) throws Exception {
    DownloadEngine.DownloadState config = (DownloadEngine.DownloadState) field(engine, "config");
    Object observer = construct("DelegatingObserver", listener, config.listener);
    Object status = construct("EngineStatusObserver", new CountDownLatch(1), listener, engine);
    DownloadEngine.DownloadState scratch = new DownloadEngine.DownloadState();
    scratch.context = config.context;
    scratch.tag = config.tag;
    scratch.storage = config.storage;
    scratch.listener = (SessionListener) observer;
    Field session = accessible(DownloadEngine.DownloadState.class.getDeclaredField("config"));
    if (session.get(config) == null) {
      session.set(config, construct("DownloadSession", engine.getConcurrency(config.context, config.tag)));
    }
    session.set(scratch, session.get(config));
    return (DownloadEngine.DownloadThread) construct("DownloadThread", file, engine, scratch, status,
        observer, call(observer, "getStats"), call(observer, "getPermission"));
  }

  private static Object construct(String nestedClass, Object... args) throws Exception {
    for (Constructor<?> constructor : Class.forName(DownloadEngine.class.getName() + "$" + nestedClass).getDeclaredConstructors()) {
      if (constructor.getParameterCount() == args.length) {
        return accessible(constructor).newInstance(args);
      }
    }
    throw new NoSuchMethodException(nestedClass);
  }

  private static <T extends AccessibleObject> T accessible(T member) {
    member.setAccessible(true);
    return member;
  }

  private static Object call(Object owner, String name, Object... args) throws Exception {
    for (Method method : owner.getClass().getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == args.length) {
        return accessible(method).invoke(owner, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  private static Object field(Object owner, String name) throws Exception {
    return accessible(owner.getClass().getDeclaredField(name)).get(owner);
  }
}
