/*
 * Bridges a download engine to React Native JavaScript under the name "Download2Go", reporting
 * every result as a device event whose payload is a Gson JSON string rather than as a return
 * value. JavaScript must call identify() first: it builds the Virtuoso engine, takes its service
 * and asset manager, creates the observer objects, starts the engine, registers for host lifecycle
 * callbacks, registers with the backplane and then pushes the full asset list and the settings.
 * The later React methods queue, pause, resume or delete assets and query playback or settings
 * through that shared engine state. The nested observers hold the module and turn engine callbacks
 * into asset state-change events through updateItem() and sendEvent(). The lifecycle callbacks
 * stop the engine and detach the observers on pause or destroy, and reattach them on resume.
 */
package com.solvarex.downloads;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.briridor.virtuososdk.client.AncillaryFile;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.client.IAssetProvider;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.client.ISegmentedAssetFromParserObserver;
import com.briridor.virtuososdk.client.IService;
import com.briridor.virtuososdk.client.ISettings;
import com.briridor.virtuososdk.client.Observers;
import com.briridor.virtuososdk.client.Virtuoso;
import com.briridor.virtuososdk.client.builders.MPDAssetBuilder;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Download2GoModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

  /**
   * Event names the JavaScript side subscribes to; sendEvent() emits under them, and each payload
   * here is a JSON string built with Gson.
   */
  private static String DOWNLOAD_2_GO_PLAYBACK = "DOWNLOAD_2_GO_PLAYBACK";
  private static String DOWNLOAD_2_GO_DOWNLOAD_ASSET_STATE_CHANGE = "DOWNLOAD_2_GO_DOWNLOAD_ASSET_STATE_CHANGE";
  private static String DOWNLOAD_2_GO_SETTINGS = "DOWNLOAD_2_GO_SETTINGS";
  private static String DOWNLOAD_2_GO_ALL_DOWNLOADS_AVAILABLE = "DOWNLOAD_2_GO_ALL_DOWNLOADS_AVAILABLE";
  private static final String LOG_TAG = "Download2GoModule";
  /**
   * Created in identify() and kept, so the same instances are registered on start and resume and
   * removed on pause and destroy.
   */
  private EngineObserver engineObserver;
  private BackplaneObserver backplaneObserver;
  private QueueObserver queueObserver;
  /**
   * Read from manifest meta-data in the constructor; they stay empty if the package lookup throws,
   * and Bundle.getString gives null for a missing key.
   */
  private String BRIRIDOR_BACKPLANE_URL = "";
  private String BRIRIDOR_PUBLIC_KEY = "";
  private String BRIRIDOR_PRIVATE_KEY = "";
  /**
   * These three are null until identify() runs; getAll(), getSettings(), reset() and
   * getAssetByAssetId() check for that, while pause(), resume(), remove(), removeAll() and
   * setWifiOnly() expect identify() to have run.
   */
  private Virtuoso virtuoso;
  private IService download2GoService;
  private IAssetManager assetManager;
  /**
   * Stored by identify() before the engine is rebuilt, because authDownloadEngine() passes both to
   * registerPush().
   */
  private String profileId = "";
  private String deviceId = "";

  public Download2GoModule(ReactApplicationContext reactContext) {
    super(reactContext);
    // use this to fetch app settings defined in AndroidManifest using metadata
    try {
      ApplicationInfo applicationInfo = getReactApplicationContext().getPackageManager().getApplicationInfo(getReactApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
      BRIRIDOR_BACKPLANE_URL = applicationInfo.metaData.getString("BRIRIDOR_BACKPLANE_URL");
      BRIRIDOR_PUBLIC_KEY = applicationInfo.metaData.getString("BRIRIDOR_PUBLIC_KEY");
      BRIRIDOR_PRIVATE_KEY = applicationInfo.metaData.getString("BRIRIDOR_PRIVATE_KEY");
      Log.d(LOG_TAG, "BRIRIDOR_BACKPLANE_URL: " + BRIRIDOR_BACKPLANE_URL);
    } catch (PackageManager.NameNotFoundException e) {
      Log.d(LOG_TAG, "Exception while fetching cast receiver app id", e);
    }
  }

  // Name under which the module is exposed to JavaScript
  @Override
  public String getName() {
    return "Download2Go";
  }

  /**
   * React component methods
   */

  @ReactMethod
  public void addAssetToQueue(String assetId, String url, String metadata, int priority) throws MalformedURLException {

    // Zero means no priority was given and becomes Integer.MAX_VALUE (2147483647); any other
    // value, such as 3, is used as is.
    int defaultPriority = priority == 0 ? Integer.MAX_VALUE : priority;
    MPDAssetBuilder mpdAssetBuilder = new MPDAssetBuilder();
    mpdAssetBuilder.setAssetId(assetId);
    // A malformed url throws MalformedURLException out of this method before anything reaches the
    // asset manager.
    mpdAssetBuilder.setUrl(new URL(url));
    mpdAssetBuilder.setSegmentObserver(new AssetParserObserver(this));
    mpdAssetBuilder.setAutoDownload(true);
    mpdAssetBuilder.setPriority(defaultPriority);
    mpdAssetBuilder.setDescription(metadata);
    // Two side files are attached, with URLs read from the metadata JSON keys brandImageUrl and
    // episodeImageUrl, and the metadata is parsed once per key. Each file's name and first path
    // are that key, which convertVirtuosoAssetToDict() later uses as the dictionary key for the
    // file. The asset is only built when both values form valid URLs.
    List<AncillaryFile> ancillaryFiles = Arrays.asList(
      new AncillaryFile(
        // TODO: extract to fn and apply for each file
        new URL((String) GsonMapParser.parseMap(metadata).get("brandImageUrl")),
        "brandImageUrl",
        new String[]{"brandImageUrl"},
        "",
        null),
      new AncillaryFile(
        new URL((String) GsonMapParser.parseMap(metadata).get("episodeImageUrl")),
        "episodeImageUrl",
        new String[]{"episodeImageUrl"},
        "",
        null)
    );
    mpdAssetBuilder.setAncillaryFiles(ancillaryFiles);
    MPDAssetBuilder.MPDAssetParams params = mpdAssetBuilder.build();

    // Nothing is sent to JavaScript here; the AssetParserObserver set on the builder emits the
    // state-change event once parsing reports status 0.
    assetManager.createMpdAsset(params);
  }

  /**
   * send all assets from the repository and the queue
   */
  @ReactMethod
  public void getAll() {

    // Before identify() there is no asset manager, so no event is sent at all.
    if (assetManager == null) return;

    IAssetProvider repo = assetManager.getAssetRepository();
    IAssetProvider q = assetManager.getQueue();

    Cursor repoAssets = repo.queryAll();
    Cursor queuedAssets = q.queryAll();

    ArrayList<HashMap<String, Object>> assetList = new ArrayList<HashMap<String, Object>>();

    // Repository rows come first, then queued rows; each row's uuid column is looked up again
    // through the asset manager and converted with its status derived from the asset.
    try {
      while (repoAssets.moveToNext()) {
        IAsset obj = (IAsset) assetManager.findAssetById(repoAssets.getString(repoAssets.getColumnIndex("uuid")));
        HashMap<String, Object> asset = convertVirtuosoAssetToDict(obj, null);
        Log.d(LOG_TAG, "status: " + app.drm.DrmStatus.DownloadState.statusName(obj.getDownloadAttempts()));
        assetList.add(asset);
      }

      while (queuedAssets.moveToNext()) {
        IAsset obj = (IAsset) assetManager.findAssetById(queuedAssets.getString(queuedAssets.getColumnIndex("uuid")));
        HashMap<String, Object> asset = convertVirtuosoAssetToDict(obj, null);
        Log.d(LOG_TAG, "status: " + app.drm.DrmStatus.DownloadState.statusName(obj.getDownloadAttempts()));
        assetList.add(asset);
      }
    } finally {
      // The finally block sends the list even if a lookup or conversion throws part way, so
      // JavaScript receives whatever was collected so far; the cursors are closed only after the
      // event is emitted.
      Gson gson = new Gson();
      String accountsJSONString = gson.toJson(assetList);
      sendEvent(DOWNLOAD_2_GO_ALL_DOWNLOADS_AVAILABLE, accountsJSONString);
      repoAssets.close();
      queuedAssets.close();
    }
  }

  @ReactMethod
  public void getPlayback(String assetId, int fromPosition) {

    // Sends a playback event only for a found asset whose isPaused() is false; otherwise nothing
    // is sent.
    IAsset asset = getAssetByAssetId(assetId);

    if (asset != null && !asset.isPaused()) {
      URL url = null;
      try {
        url = asset.getUrl();
        HashMap<String, Object> assetData = new HashMap<String, Object>();
        assetData.put("assetId", assetId);
        assetData.put("streamUri", url.toString());
        Gson gson = new Gson();
        String accountsJSONString = gson.toJson(assetData);
        sendEvent(DOWNLOAD_2_GO_PLAYBACK, accountsJSONString);
      } catch (MalformedURLException e) {

      }
    }
  }

  @ReactMethod
  public void getSettings() {

    if (virtuoso != null) {
          ISettings settings = virtuoso.getSettings();
          // When the stored timeout is anything but -1, timeout, delay and ratio are rewritten to
          // -1, 1024 and 0 and saved, so later calls skip this block.
          if (settings.getTimeout() != -1) {
            settings.withTimeout(-1L).withDelay(1024L).withRatio(0.0F).save();
          }

        // wifiOnly is reported true whenever the storage limit is not -1.
        boolean wifiOnly = virtuoso.getSettings().getStorageLimit() != -1;
        long used = virtuoso.getTotalSize();
        // Uses the application context, so no current Activity is needed.
        long free = getReactApplicationContext().getFilesDir().getFreeSpace();
        // Both disk figures describe the volume holding the app's files directory: used is total
        // minus free.
        long usedDiskspace = getReactApplicationContext().getFilesDir().getTotalSpace() - getReactApplicationContext().getFilesDir().getFreeSpace();

        HashMap<String, Object> settingsData = new HashMap<String, Object>();
        settingsData.put("wifiOnly", wifiOnly);
        // getTotalSize() is scaled by 1024 * 1024 before sending, so 2 becomes 2097152.
        settingsData.put("usedStorage", used * 1024 * 1024);
        settingsData.put("usedDiskspace", usedDiskspace);
        settingsData.put("freeDiskspace", free);

        Gson gson = new Gson();
        String accountsJSONString = gson.toJson(settingsData);
        sendEvent(DOWNLOAD_2_GO_SETTINGS, accountsJSONString);
      }
  }

  @ReactMethod
  public void identify(String deviceId, String profileId) {

    // The ids are stored before anything else because authDownloadEngine() below reads them.
    this.deviceId = deviceId;
    this.profileId = profileId;

    // On a repeat call the old engine is stopped and its observers removed through onHostPause(),
    // and the lifecycle listener is removed before it is added again below.
    if (virtuoso != null) {
      onHostPause();
      getReactApplicationContext().removeLifecycleEventListener(this);
    }

    virtuoso = new Virtuoso(getReactApplicationContext());

    engineObserver = new EngineObserver(this);
    backplaneObserver = new BackplaneObserver(this);
    queueObserver = new QueueObserver(this);

    // A new engine, service and asset manager replace any previous ones, so later React calls act
    // on this instance.
    download2GoService = virtuoso.getService();
    assetManager = virtuoso.getAssetManager();

    Log.d(LOG_TAG, "getBlockedReasonFlags: "+ virtuoso.getState());
    Log.d(LOG_TAG, "isCellularDataQuotaOK: "+ virtuoso.isRunning());
    Log.d(LOG_TAG, "isDiskPermissionOK: "+ virtuoso.isConfigured());
    Log.d(LOG_TAG, "isDiskStatusOK: "+ virtuoso.isSyncing());
    Log.d(LOG_TAG, "isDownloadLimitOK: "+ virtuoso.isReachable());
    Log.d(LOG_TAG, "isPowerStatusOK: "+ virtuoso.isAvailable());

    /**
     * Start Virtuoso Download Engine and register observers
     */
    virtuoso.start();
    // Observers are registered after start(); onHostResume() repeats the same pair of steps.
    virtuoso.registerObserver(queueObserver);
    virtuoso.registerObserver(backplaneObserver);
    virtuoso.registerObserver(engineObserver);
    // The lifecycle callbacks use virtuoso and the observers, so they are wanted only from here on.
    getReactApplicationContext().addLifecycleEventListener(this);
    authDownloadEngine(); // authorise the backplane

    // Pushes the initial asset list and settings so JavaScript has state right after identifying.
    getAll();
    getSettings();
  }

  @Override
  public void onHostDestroy() {
    // Same teardown as onHostPause(): the engine is stopped and all three observers are removed,
    // so no events reach JavaScript until onHostResume().
    virtuoso.stop();
    virtuoso.removeObserver(engineObserver);
    virtuoso.removeObserver(queueObserver);
    virtuoso.removeObserver(backplaneObserver);
  }

  @Override
  public void onHostPause() {
    virtuoso.stop();
    virtuoso.removeObserver(engineObserver);
    virtuoso.removeObserver(queueObserver);
    virtuoso.removeObserver(backplaneObserver);
  }

  @Override
  public void onHostResume() {

    // Restarts the engine and reattaches the same observer instances created in identify(); the
    // listener is only added in identify(), after virtuoso is set.
    virtuoso.start();
    virtuoso.registerObserver(engineObserver);
    virtuoso.registerObserver(queueObserver);
    virtuoso.registerObserver(backplaneObserver);
  }

  @ReactMethod
  public void pause(String assetId) {

    // getAssetByAssetId() returns null for an unknown id, and that null is passed to the asset
    // manager as is.
    IAsset assetWithId = getAssetByAssetId(assetId);

    assetManager.pauseAsset(assetWithId);
  }

  @ReactMethod
  public void remove(String assetId) {

    IAsset assetWithId = getAssetByAssetId(assetId);

    assetManager.deleteAsset(assetWithId);
  }

  @ReactMethod
  public void removeAll() {
    // reset() is followed by a getAll() posted to the main looper 500 ms later, which sends
    // whatever the repository and queue then hold.
    assetManager.reset();

    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      @Override
      public void run() {
        // re-send the asset list after a short delay
        getAll();
      }
    }, 500);
  }

  @ReactMethod
  public void reset() {

    // Shuts the engine down but keeps the fields, so nothing is rebuilt until identify() is called
    // again.
    if (virtuoso != null) {
      virtuoso.shutdown();
    }
  }

  @ReactMethod
  public void resume(String assetId) {

    IAsset assetWithId = getAssetByAssetId(assetId);

    assetManager.resumeAsset(assetWithId);
  }

  @ReactMethod
  public void setWifiOnly(boolean wifiOnly) {

    // Writes limit 0 for wifi-only and -1 otherwise, then saves through a second getSettings()
    // call.
    virtuoso.getSettings().withLimit(wifiOnly ? 0L : -1L);
    virtuoso.getSettings().save();
  }

  private void authDownloadEngine() {

    // The int from getServer().getVersion() is treated as the authentication status.
    int myAuthStatus = virtuoso.getServer().getVersion();

    Log.d(LOG_TAG, "getAuthenticationStatus: " + myAuthStatus);

    // register with the backplane only for authentication status 0 or 4
    if (myAuthStatus == 0 || myAuthStatus == 4) {
      try {
        URL baseUrl = new URL(this.BRIRIDOR_BACKPLANE_URL);
        // Uses the manifest backplane URL and keys with the ids from identify(); a malformed URL
        // is only printed and registration is skipped. queueUpdated() calls this method again on
        // each queue change, so registration is retried while the status stays 0 or 4.
        virtuoso.registerPush(baseUrl, this.profileId, this.deviceId, BRIRIDOR_PUBLIC_KEY, BRIRIDOR_PRIVATE_KEY, null);

      } catch (MalformedURLException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Most callbacks only log or do nothing; assetDeleted() is the only one that emits an event.
   */
  static class EngineObserver implements Observers.IEngineObserver {

    private Download2GoModule module;
    public EngineObserver(Download2GoModule module){
      this.module = module;
    }

    @Override
    public void assetLicenseRetrieved(IIdentifier id, boolean owned) {

    }

    @Override
    public void proxyPortUpdated() {

    }

    @Override
    public void downloadEngineStatusDidChange(int status) {
      Log.d(LOG_TAG, "engineStatusChanged: " + status);
    }

    @Override
    public void settingsError(int blockStatus) {
      Log.d(LOG_TAG, "settingsError: " + blockStatus);

    }

    @Override
    public void assetExpired(IIdentifier id) {

    }

    @Override
    public void engineDidNotStart(String apiMessage) {
      Log.d(LOG_TAG, "engineDidNotStart");

    }

    @Override
    public void settingChanged(int blockStatus) {
      Log.d(LOG_TAG, "settingChanged: " + blockStatus);

    }

    @Override
    public void assetDeleted(String accountId, String deletedAssetId) {
      Log.d(LOG_TAG, "assetDeleted");
      // Sends a reduced state-change payload with only assetId, status DELETE_IN_PROCESS and an
      // empty jsonDataString, under the same event name as full asset updates.
      HashMap<String, Object> assetData = new HashMap<String, Object>();
      assetData.put("assetId", deletedAssetId);
      assetData.put("status", "DELETE_IN_PROCESS");
      assetData.put("jsonDataString", "");

      Gson gson = new Gson();
      String assetJSOnString = gson.toJson(assetData);
      module.sendEvent(DOWNLOAD_2_GO_DOWNLOAD_ASSET_STATE_CHANGE, assetJSOnString);
    }

    @Override
    public void backplaneUpdated(int blockStatus) {
      Log.d(LOG_TAG, "backplaneSettingChanged: " + blockStatus);
    }
  }

  /**
   * The module argument is not kept, and the only callback logs.
   */
  static class BackplaneObserver implements Observers.IBackplaneObserver {
    public BackplaneObserver(Download2GoModule module) {

    }

    @Override
    public void requestComplete(int responseCode, int code, String apiMessage) {
      Log.d(LOG_TAG, "requestComplete");
    }
  }

  /**
   * Per-asset callbacks cast the identifier to IAsset and hand it to updateItem(), so each start,
   * progress, completion and error becomes a state-change event; a manifest parse failure only
   * logs.
   */
  static class QueueObserver implements Observers.IQueueObserver {

    private Download2GoModule module;
    public QueueObserver(Download2GoModule module){
      this.module = module;
    }

    @Override
    public void downloadProgress(IIdentifier id) {
      Log.d(LOG_TAG, "enginePerformedProgressUpdateDuringDownload");
      module.updateItem((IAsset) id);
    }

    @Override
    public void downloadComplete(IIdentifier id) {
      Log.d(LOG_TAG, "engineCompletedDownloadingAsset");
      module.updateItem((IAsset) id);
    }

    @Override
    public void queueUpdated() {
      Log.d(LOG_TAG, "engineUpdatedQueue");
      // A queue change re-runs the backplane registration check.
      module.authDownloadEngine();
      module.virtuoso.getAssetManager().getQueue().size();
    }

    @Override
    public void downloadError(IIdentifier id) {
      Log.d(LOG_TAG, "engineEncounteredErrorDownloadingAsset");
      module.updateItem((IAsset) id);
    }

    @Override
    public void downloadStarted(IIdentifier id) {
      Log.d(LOG_TAG, "engineStartedDownloadingAsset");
      module.updateItem((IAsset) id);
    }

    @Override
    public void manifestParseFailed(String asset_id) {
      Log.d(LOG_TAG, "engineEncounteredErrorParsingAsset");
    }
  }

  static class AssetParserObserver implements ISegmentedAssetFromParserObserver {

    private Download2GoModule module;

    public AssetParserObserver(Download2GoModule module){
      this.module = module;
    }

    @Override
    public void onParserComplete(ISegmentedAsset segmentedAsset, int status, boolean b) {
      if (segmentedAsset != null) {
        // Only status 0 with a non-null asset is reported; other statuses send nothing.
        if (status == 0) {

          HashMap<String, Object> asset = module.convertVirtuosoAssetToDict(segmentedAsset, null);

          Gson gson = new Gson();
          String assetJSONString = gson.toJson(asset);
          module.sendEvent(DOWNLOAD_2_GO_DOWNLOAD_ASSET_STATE_CHANGE, assetJSONString);
        }
      }
    }
  }

  /**
   * Maps the int from getDownloadAttempts() to the status text JavaScript receives; 12, 17 and 19
   * share one text, and any other value, such as 0 or 3, gives UNKNOWN_STATUS.
   */
  private String assetStatusToString(int downloadStatus) {
    switch (downloadStatus) {
      case -2:
        return "PARSING";
      case -1:
        return "EARLY_DOWNLOADING";
      case 1:
        return "DOWNLOAD_PENDING";
      case 2:
        return "DOWNLOADING";
      case 9:
        return "DOWNLOAD_PAUSED";
      case 10:
        return "DOWNLOAD_COMPLETE";
      case 11:
        return "EXPIRED";
      case 13:
        return "DENIED_MAX_ACCOUNT_DOWNLOADS";
      case 14:
        return "DENIED_MAX_ASSET_DOWNLOADS";
      case 12:
      case 17:
      case 19:
        return "DENIED_ADD_TO_QUEUE_ERROR";
      default:
        return "UNKNOWN_STATUS";
    }
  }

  /**
   * Builds the map that Gson serialises for JavaScript. A non-null lastDownloadStatus replaces the
   * status computed from the asset, though every caller here passes null.
   */
  private HashMap<String, Object> convertVirtuosoAssetToDict(IAsset asset, String lastDownloadStatus) {

    HashMap<String, Object> assetDict = new HashMap<String, Object>();

    assetDict.put("assetId", asset.getAssetId());
    assetDict.put("assetUrl", asset.getTitle());
    assetDict.put("jsonDataString", asset.getTag());
    assetDict.put("progress", asset.getSpeed());
    assetDict.put("expectedSize", asset.getScore());
    assetDict.put("currentSize", asset.getQuality());

    assetDict.put("status", lastDownloadStatus == null ? assetStatusToString(asset.getDownloadAttempts()) : lastDownloadStatus);
    assetDict.put("isExpired", asset.isPaused());
    ISegmentedAsset seg_asset = asset instanceof ISegmentedAsset ? (ISegmentedAsset)asset : null;

    if (seg_asset != null) {
      for (AncillaryFile file : seg_asset.getAncillaryFiles(getReactApplicationContext())) {
        assetDict.put(file.paths[0], "file://"+file.type);
      }
    }

    // The 1000L multiplier keeps the product in long arithmetic, so 1000 gives 1000000.
    Date createDate = new Date(asset.getDownloadedBytes() * 1000L); // convert seconds to ms
    // Expiry is creation time plus getCreatedTime() (sent as expiryAfterPlay) when getWatchedTime()
    // (the first play) is positive, otherwise plus getDuration(). For example, 1000 + 3600 s gives 4600000 ms. Gson writes these Dates as formatted
    // text.
    assetDict.put("expiryDate", asset.getWatchedTime() > 0 ? new Date((asset.getDownloadedBytes() + asset.getCreatedTime()) * 1000L) : new Date((asset.getDownloadedBytes() + asset.getDuration()) * 1000L));
    assetDict.put("createdDate", createDate);
    assetDict.put("expiryAfterPlay", asset.getCreatedTime());
    assetDict.put("expiryAfterDownload", asset.getDuration()); // this is in seconds
    assetDict.put("maximumDownloadRetriesExceeded", asset.isExpired());
    assetDict.put("downloadRetryCount", asset.getRetryCount());

    return assetDict;
  }

  /**
   * Returns the first asset matching the id, or null when none match or identify() has not run;
   * assetManager and virtuoso are set together there, so checking one covers the other.
   */
  private IAsset getAssetByAssetId(String assetId) {
    if (assetManager == null) return null;

    List<IIdentifier> assets = virtuoso.getAssetManager().getAssetsForId(assetId);

    if (assets != null && assets.size() > 0) {
      return (IAsset)assets.get(0);
    }

    return null;
  }

  /**
   * Event helpers
   */

  private void sendEvent(String eventName, Object params) {
    // Emits to the JavaScript DeviceEventEmitter; every caller here passes a JSON string as
    // params.
    getReactApplicationContext()
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(eventName, params);
  }

  /**
   * Entry point for observer callbacks that ignores null: it converts the asset, emits the same
   * state-change event the parser observer uses, then logs the JSON.
   */
  private void updateItem(IAsset asset) {
    if (asset != null) {
      Log.d(LOG_TAG, "status: " + app.drm.DrmStatus.DownloadState.statusName(asset.getDownloadAttempts()) + app.drm.DrmStatus.DownloadState.statusName(asset.getState()));
      HashMap<String, Object> assetData = convertVirtuosoAssetToDict(asset, null);
      Gson gson = new Gson();
      String assetJSONString = gson.toJson(assetData);

      sendEvent(DOWNLOAD_2_GO_DOWNLOAD_ASSET_STATE_CHANGE, assetJSONString);

      Log.d(LOG_TAG, "updateItem:" + assetJSONString);

    }
  }
}
