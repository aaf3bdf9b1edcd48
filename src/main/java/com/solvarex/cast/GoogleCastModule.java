/*
 * Bridges Google Cast to JavaScript. Each React method hops onto the current activity's UI thread
 * through runOnUiThread, then selects a device, loads, plays, pauses, seeks or stops media,
 * messages the receiver, or ends the session. Results return only as device events:
 * ON_CAST_AVAILABLE_DEVICES with the filtered route list, ON_CAST_STREAMING_VIDEO with a JSON
 * snapshot of the remote player, and ON_CUSTOM_RECEIVER_MESSAGE with raw receiver text.
 * startSession, reached through initModule, registers the router, session and lifecycle listeners
 * that drive these events. Host pause or destroy detaches them, and resume attaches them again.
 */
package com.solvarex.cast;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleCastModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
  /**
   * The same namespace is used to send messages in sendCustomMessage and to receive them in
   * setCustomChannel. Receiver messages only arrive here if they use this exact string.
   */
  private static final String CUSTOM_CHANNEL_NAMESPACE = "urn:x-cast:custom:channel";
  private static final String LOG_TAG = "GoogleCastModule";
  /**
   * Added in startSession and onHostResume and removed in onActivityStopped. Its callbacks mostly
   * re-emit the device list and re-attach the custom channel.
   */
  private final SessionManagerListener<Session>  sessionManagerListener = new CastSessionListener();

  /**
   * Set once in the constructor from RECEIVER_APP_ID meta-data and handed to CastContext in
   * startSession. It stays null if the package lookup fails.
   */
  private String applicationId;
  /**
   * Rebuilt in startSession and onHostResume. It limits the router callback to routes with the
   * REMOTE_PLAYBACK control category.
   */
  private MediaRouteSelector mediaSelector;

  /** Refreshes the video state on each progress tick. */
  private final RemoteMediaClient.ProgressListener progressListener = this::onProgressUpdate;

  /** Refreshes the video state when the media client reports a change. */
  private final RemoteMediaClient.Callback remoteMediaClientCallback = new RemoteMediaClient.Callback() {
    @Override
    public void onStatusUpdated() {
      super.onStatusUpdated();
      updateVideo();
    }
  };
  /**
   * Every provider or route addition, change or removal re-emits the filtered device list, so
   * JavaScript sees devices appear and disappear without polling.
   */
  private final MediaRouter.Callback mediaRouterClientCallback = new MediaRouter.Callback() {
    @Override
    public void onProviderAdded(MediaRouter router, MediaRouter.ProviderInfo group) { onDevicesChange(); }
    @Override
    public void onProviderRemoved(MediaRouter router, MediaRouter.ProviderInfo group) { onDevicesChange(); }
    @Override
    public void onProviderChanged(MediaRouter router, MediaRouter.ProviderInfo info) { onDevicesChange(); }
    @Override
    public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
      super.onRouteAdded(router, route);
      onDevicesChange();
    }
    @Override
    public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
      super.onRouteChanged(router, route);
      onDevicesChange();
    }
    @Override
    public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
      super.onRouteAdded(router, route);
      onDevicesChange();
    }
  };
  /**
   * A single instance is kept, so setCustomChannel can remove it and set it again on each session
   * event.
   */
  private final GoogleCastModule.CustomChannelListener customChannel;

  /**
   * Reads the receiver id eagerly, so startSession only has to pass it on. A missing package is
   * only logged.
   */
  public GoogleCastModule(ReactApplicationContext reactContext) {
    super(reactContext);
    try {
      ApplicationInfo app = reactContext.getPackageManager().getApplicationInfo(
              reactContext.getPackageName(), PackageManager.GET_META_DATA);
      Bundle bundle = app.metaData;
      applicationId = bundle.getString("RECEIVER_APP_ID");
    } catch (PackageManager.NameNotFoundException e) {
      Log.d(LOG_TAG, "Exception while fetching cast receiver app id", e);
    }
    customChannel = new GoogleCastModule.CustomChannelListener();
  }

  /**
   * Keeps the device list and custom channel in step with the session. Every callback except
   * onSessionSuspended re-emits devices. The starting, started, resuming and resumed callbacks
   * also re-attach the channel to the current session.
   */
  private class CastSessionListener implements SessionManagerListener<Session> {

    @Override
    public void onSessionSuspended(Session session, int i) {
      switch (i) {
        case 1:
          Log.d(LOG_TAG, "CAST SESSION SUSPENDED REASON = Disconnected");
          break;
        case 2:
          Log.d(LOG_TAG, "CAST SESSION SUSPENDED REASON = Network Loss");
          break;
        default:
          Log.d(LOG_TAG, "CAST SESSION SUSPENDED REASON = Unknown");
          break;
      }
    }

    @Override
    public void onSessionResuming(Session session, String transcript) {
      onDevicesChange();
      setCustomChannel();
    }

    @Override
    public void onSessionEnded(Session session, int i) { onDevicesChange(); }

    @Override
    public void onSessionStarted(Session session, String transcript) {
      onDevicesChange();
      setCustomChannel();
    }

    @Override
    public void onSessionStartFailed(Session session, int i) { onDevicesChange(); }

    @Override
    public void onSessionResumed(Session session, boolean was_suspended) {
      onDevicesChange();
      setCustomChannel();
      // Only the resumed path also starts the media listener, so media already playing on a
      // resumed session begins feeding ON_CAST_STREAMING_VIDEO.
      startMediaListener();
    }

    @Override
    public void onSessionResumeFailed(Session session, int i) { onDevicesChange(); }

    @Override
    public void onSessionStarting(Session session) {
      onDevicesChange();
      setCustomChannel();
    }

    @Override
    public void onSessionEnding(Session session) {
      onDevicesChange();
    }
  }

  /**
   * Forwards each message on the custom namespace unchanged as ON_CUSTOM_RECEIVER_MESSAGE; the
   * device and namespace arguments are not passed on.
   */
  private class CustomChannelListener implements Cast.MessageReceivedCallback {

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
      GoogleCastModule.this.sendEvent("ON_CUSTOM_RECEIVER_MESSAGE", message);
    }

  }

  /**
   * Expects a JSON string with title, description, videoUri, imageUri and contentType, such as
   * {"title":"A","description":"B","videoUri":"u","imageUri":"i","contentType":"video/mp4"}. A
   * missing key makes json.get throw, and that exception, like any other here, only logs CAST
   * VIDEO ERROR.
   */
  private void loadMedia(String payload) {
    try {
      JSONObject json = new JSONObject(payload);
      String title = json.get("title").toString();
      String sub = json.get("description").toString();
      String streamUrl = json.get("videoUri").toString();
      String cover = json.get("imageUri").toString();
      String contentType = json.get("contentType").toString();

      MediaMetadata movieMetadata = buildMetadata(title, sub, cover);
      MediaInfo.Builder builder = new MediaInfo.Builder(streamUrl);
      builder.setStreamType(1);
      builder.setContentType(contentType);
      builder.setMetadata(movieMetadata);
      // The whole payload travels as custom data, and updateVideo sends it back as customData, so
      // each status event for this media carries the original payload.
      builder.setCustomData(json);
      MediaInfo mediaInfo = builder.build();

      MediaLoadRequestData.Builder builder2 = new MediaLoadRequestData.Builder();
      builder2.setActiveTrackIds(new long[0]);
      builder2.setAutoplay(true);
      builder2.setMediaInfo(mediaInfo);
      MediaLoadRequestData mediaLoadRequest = builder2.build();

      // With no current cast session this is null and the next line throws. The catch turns that
      // into a log entry, so cast() has no effect without a session.
      RemoteMediaClient remoteMediaClient = getMediaClient();

      remoteMediaClient.registerCallback(remoteMediaClientCallback);
      // Progress ticks every 10000 ms call updateVideo. This adds about one status event per ten
      // seconds on top of the events fired by status changes.
      remoteMediaClient.addProgressListener(progressListener, 10000);

      remoteMediaClient.load(mediaLoadRequest);
    } catch (Exception ex) {
      Log.d(LOG_TAG, "CAST VIDEO ERROR "+ ex.getMessage());
    }
  }

  /**
   * Title and description go under the cast metadata TITLE and SUBTITLE keys, and the image URL is
   * parsed into a single WebImage.
   */
  private MediaMetadata buildMetadata(String title, String description, String imageUrl) {
    MediaMetadata movieMetadata = new MediaMetadata(1);
    movieMetadata.putString("com.google.android.gms.cast.metadata.TITLE", title);
    movieMetadata.putString("com.google.android.gms.cast.metadata.SUBTITLE", description);
    movieMetadata.addImage(new WebImage(Uri.parse(imageUrl)));
    return movieMetadata;
  }

  /**
   * Selects each route whose id equals deviceId; an unknown id selects nothing and emits no event.
   * requireNonNull throws if the activity is gone by the time the posted task runs.
   */
  private void connectToDevice(String deviceId) {
    MediaRouter mediaRouter = MediaRouter.getInstance(Objects.requireNonNull(getCurrentActivity()));
    for (MediaRouter.RouteInfo device : mediaRouter.getRoutes()) {
      if (device.getId().equals(deviceId)) {
        mediaRouter.selectRoute(device);
      }
    }
  }

  /**
   * Order matters. The lifecycle listener comes first, so later pauses detach callbacks, and the
   * receiver id is set before any session starts. Then come router discovery, the session
   * listener, the channel for a session that may already exist, an immediate device list, and
   * media listening.
   */
  private void startSession() {
    getReactApplicationContext().addLifecycleEventListener(this);

    CastContext castContext = CastContext.getSharedInstance(getCurrentActivity());
    castContext.setReceiverApplicationId(applicationId);


    MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
    builder.addControlCategory("android.media.intent.category.REMOTE_PLAYBACK");
    mediaSelector = builder.build();

    MediaRouter mediaRouter = MediaRouter.getInstance(getCurrentActivity());
    mediaRouter.addCallback(mediaSelector, mediaRouterClientCallback, 4);
    castContext.getSessionManager().addSessionManagerListener(sessionManagerListener);

    setCustomChannel();

    onDevicesChange();

    startMediaListener();
  }

  /**
   * Position and duration arguments are ignored; updateVideo reads fresh values from the media
   * client instead.
   */
  private void onProgressUpdate(long progressMs, long durationMs) {
    updateVideo();
  }

  /**
   * Returns every known route unfiltered; onDevicesChange applies the filters.
   */
  private List<MediaRouter.RouteInfo> getDevicesList() {
    MediaRouter mediaRouter = MediaRouter.getInstance(getCurrentActivity());
    return mediaRouter.getRoutes();
  }

  /**
   * Returns null when no cast session is current. The pause, play, seek, stop and listen helpers
   * check for this and only log.
   */
  private RemoteMediaClient getMediaClient() {
    CastSession remoteMediaSession = CastContext.getSharedInstance(getCurrentActivity()).getSessionManager()
            .getCurrentCastSession();
    return (remoteMediaSession != null) ? remoteMediaSession.getRemoteMediaClient() : null;
  }

  private void pauseMedia() {
    RemoteMediaClient remoteMediaClient = getMediaClient();

    if (remoteMediaClient != null) {
      remoteMediaClient.pause();
    } else {
      Log.d(LOG_TAG, "Tried to pause but remoteMediaClient is not available");
    }
  }

  private void playMedia() {
    RemoteMediaClient remoteMediaClient = getMediaClient();

    if (remoteMediaClient != null) {
      remoteMediaClient.play();
    } else {
      Log.d(LOG_TAG, "Tried to play but remoteMediaClient is not available");
    }
  }

  private void seekMedia(double position) {
    RemoteMediaClient remoteMediaClient = getMediaClient();
    MediaSeekOptions.Builder mediaOptionsBuilder = new MediaSeekOptions.Builder();
    // The cast to long truncates the fraction, so 1500.9 becomes 1500, which MediaSeekOptions
    // treats as milliseconds.
    mediaOptionsBuilder.setPosition((long) position);
    MediaSeekOptions mediaSeekOptions = mediaOptionsBuilder.build();

    if (remoteMediaClient != null) {
      remoteMediaClient.seek(mediaSeekOptions);
    } else {
      Log.d(LOG_TAG, "Tried to stop but remoteMediaClient is not available");
    }
  }

  /**
   * With no current session, castSession is null and sendMessage throws. The catch logs it, so the
   * message is dropped.
   */
  private void sendCustomMessage(String message) {
    SessionManager mCastSession = CastContext.getSharedInstance(getCurrentActivity()).getSessionManager();
    CastSession castSession = mCastSession != null ? mCastSession.getCurrentCastSession() : null;
    try {
      castSession.sendMessage(CUSTOM_CHANNEL_NAMESPACE, message);
    } catch (Exception exception) {
      Log.d(LOG_TAG, "Exception while sending pin expiry message", exception);
    }
  }

  /**
   * Undoes what startSession and onHostResume registered: the router callback, the session
   * listener and, on a current session's media client, the progress listener and status callback.
   * The lifecycle listener stays, so onHostResume can register them again.
   */
  private void onActivityStopped() {
    CastContext castContext = CastContext.getSharedInstance(Objects.requireNonNull(getCurrentActivity()));
    MediaRouter mediaRouter = MediaRouter.getInstance(getCurrentActivity());
    mediaRouter.removeCallback(mediaRouterClientCallback);
    castContext.getSessionManager().removeSessionManagerListener(sessionManagerListener, CastSession.class);
    CastSession currentCastSession = castContext.getSessionManager().getCurrentCastSession();
    if (currentCastSession != null) {
      RemoteMediaClient mediaClient = currentCastSession.getRemoteMediaClient();
      if (mediaClient != null) {
        mediaClient.removeProgressListener(progressListener);
        mediaClient.unregisterCallback(remoteMediaClientCallback);
      }
    }
  }

  /**
   * Registers the same callback and 10000 ms progress listener that loadMedia uses, then pushes
   * one snapshot immediately. Errors from that first push are ignored.
   */
  private void listenForMediaUpdates() {
    RemoteMediaClient media = getMediaClient();
    if (media != null) {
      media.registerCallback(remoteMediaClientCallback);
      media.addProgressListener(progressListener, 10000);
      try {
        updateVideo();
      } catch (Exception ignored) { }
    } else {
      Log.d(LOG_TAG, "no active session or media client to start listening on");
    }
  }

  private void stopMedia() {
    RemoteMediaClient remoteMediaClient = getMediaClient();

    if (remoteMediaClient != null) {
      remoteMediaClient.stop();
    } else {
      Log.d(LOG_TAG, "Tried to stop but remoteMediaClient is not available");
    }
  }

  /**
   * Emits through RCTDeviceEventEmitter. Every payload in this class is a string, with JSON
   * encoded as text, so JavaScript has to parse it.
   */
  private void sendEvent(String eventName, Object params) {
    getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(eventName, params);
  }

  /**
   * Passing true ends the session and also stops casting on the receiver.
   */
  private void endSession() {
    CastContext.getSharedInstance(Objects.requireNonNull(getCurrentActivity())).getSessionManager()
            .endCurrentSession(true);
  }

  /**
   * Sends nothing when there is no client, no media status or no media info. Otherwise it builds
   * one ON_CAST_STREAMING_VIDEO event by concatenating JSON text.
   */
  private void updateVideo() {
    Boolean connected = true;
    RemoteMediaClient mRemoteMediaClient = this.getMediaClient();
    if (mRemoteMediaClient != null) {
      MediaStatus mediaStatus = mRemoteMediaClient.getMediaStatus();

      getReactApplicationContext().getSystemService(Context.AUDIO_SERVICE);
      if (mediaStatus != null) {
        Integer intPlayerState = mediaStatus.getPlayerState();
        String playerState = "unknown";
        Boolean isLive = mRemoteMediaClient.isLiveStream();
        // For live streams, the seekable range comes from the client's approximations and the
        // position from the media status. For other streams, both range ends are 0 and the
        // position is the approximate stream position.
        Long sra = isLive ? mRemoteMediaClient.getApproximateLiveSeekableRangeStart() : 0L;
        Long sre = isLive ? mRemoteMediaClient.getApproximateLiveSeekableRangeEnd() : 0L;
        Long streamPosition = isLive ? mediaStatus.getStreamPosition()
                : mRemoteMediaClient.getApproximateStreamPosition();
        Long streamDuration = mRemoteMediaClient.getStreamDuration();
        MediaInfo mediaInfo = mediaStatus.getMediaInfo();
        JSONObject customData;
        if (mediaInfo != null) {
          customData = mediaInfo.getCustomData();
          // States 1 to 5 map to idle, playing, paused, buffering and loading. Any other value
          // keeps unknown and sets connected to false. For example, state 3 gives playerState
          // paused with connected true.
          if (intPlayerState == 2) playerState = "playing";
          else if (intPlayerState == 3) playerState = "paused";
          else if (intPlayerState == 4) playerState = "buffering";
          else if (intPlayerState == 1) playerState = "idle";
          else if (intPlayerState == 5) playerState = "loading";
          else connected = false;
          String contentID = mediaInfo.getContentId();
          // Numbers and booleans are written bare, while playerState and contentID are quoted. A
          // result looks like
          // {"customData":{...},"video":{"playerState":"paused","streamPosition":1500,...}}.
          sendEvent("ON_CAST_STREAMING_VIDEO", "{\"customData\": " + customData.toString() + ",\"video\":" +
                  "{\"playerState\":\"" + playerState + "\"," +
                  "\"streamPosition\" : " +streamPosition + "," +
                  "\"contentID\" :  \"" + contentID + "\"," +
                  "\"streamDuration\" : " + streamDuration + "," +
                  "\"connected\" :  " + connected + "," +
                  "\"streamVolume\" : " + mediaStatus.getStreamVolume() + ", " +
                  "\"liveSeekableRangeStart\": " + sra + "," +
                  "\"liveSeekableRangeEnd\": " + sre + "}}");
          // Every snapshot also re-emits the device list, so each device's isConnected flag
          // follows playback updates.
          onDevicesChange();
        }
      }
    }
  }

  /**
   * Every React method below defers through runOnUiThread, so nothing reaches the cast or router
   * APIs while no activity is current.
   */
  @ReactMethod
  public void cast(String payload) {
    runOnUiThread(() -> loadMedia(payload));
  }

  @ReactMethod
  public void connect(String device) {
    runOnUiThread(() -> connectToDevice(device));
  }

  @ReactMethod
  public void getDevices() {
    runOnUiThread(this::onDevicesChange);
  }

  @ReactMethod
  void initModule() {
    runOnUiThread(this::startSession);
  }

  /**
   * Emits ON_CAST_AVAILABLE_DEVICES as a JSON array string of deviceName, id and isConnected
   * objects. With no matching route it sends an empty array. Any exception drops the event
   * silently.
   */
  public void onDevicesChange() {
    try {
      JSONArray jsonArray = new JSONArray();
      List<MediaRouter.RouteInfo> list = getDevicesList();
      for (MediaRouter.RouteInfo route : list) {
        // Only routes with REMOTE_PLAYBACK and getDeviceType() equal to 1 are listed.
        boolean isRemotePlayback = route.supportsControlCategory("android.media.intent.category.REMOTE_PLAYBACK");
        boolean isUserAddedRoute = route.getDeviceType() == 1;
        boolean isNotSelfCastDevice = (route.getDeviceType() != 3);
        if (isRemotePlayback && isUserAddedRoute && isNotSelfCastDevice) {
          JSONObject device = new JSONObject();
          device.put("deviceName", route.getName());
          device.put("id", route.getId());
          // isConnected is true only when getConnectionState() returns 2.
          device.put("isConnected", (route.getConnectionState() == 2));
          jsonArray.put(device);
        }
      }

      sendEvent("ON_CAST_AVAILABLE_DEVICES", jsonArray.toString());

    } catch (Exception ignored) { }
  }

  @Override
  public void onHostDestroy() {
    onActivityStopped();
  }

  /**
   * Pause and destroy both detach every callback; onHostResume attaches them again.
   */
  @Override
  public void onHostPause() {
    onActivityStopped();
  }

  /**
   * Repeats the router and session registration of startSession but does not reset the receiver id
   * or the custom channel. startMediaListener then posts listenForMediaUpdates, so media callbacks
   * return too.
   */
  @Override
  public void onHostResume() {
    CastContext castContext = CastContext.getSharedInstance(Objects.requireNonNull(getCurrentActivity()));
    MediaRouter mediaRouter = MediaRouter.getInstance(getCurrentActivity());

    MediaRouteSelector.Builder builder = new MediaRouteSelector.Builder();
    builder.addControlCategory("android.media.intent.category.REMOTE_PLAYBACK");
    mediaSelector = builder.build();

    mediaRouter.addCallback(mediaSelector, mediaRouterClientCallback, 4);
    castContext.getSessionManager().addSessionManagerListener(sessionManagerListener);

    startMediaListener();
  }

  @ReactMethod
  public void pause() {
    runOnUiThread(this::pauseMedia);
  }

  @ReactMethod
  public void play() {
    runOnUiThread(this::playMedia);
  }

  /**
   * Posts to the current activity's UI thread. With no activity the runnable is dropped rather
   * than queued, so calls made while no activity is attached are lost.
   */
  void runOnUiThread(Runnable runnable) {
    if (getCurrentActivity() != null) {
      getCurrentActivity().runOnUiThread(runnable);
    }
  }

  @ReactMethod
  public void seek(double position) {
    runOnUiThread(() -> seekMedia(position));
  }

  @ReactMethod
  public void sendMessageToReceiver(String message) {
    runOnUiThread(() -> sendCustomMessage(message));
  }

  /**
   * Removing before setting leaves one callback on the namespace, even though the session
   * callbacks call this repeatedly. Nothing happens without a current session, and errors are only
   * logged.
   */
  public void setCustomChannel() {
    CastSession mSession = CastContext.getSharedInstance(Objects.requireNonNull(getCurrentActivity()))
            .getSessionManager().getCurrentCastSession();
    if (mSession != null) {
      try {
        mSession.removeMessageReceivedCallbacks(CUSTOM_CHANNEL_NAMESPACE);
        mSession.setMessageReceivedCallbacks(CUSTOM_CHANNEL_NAMESPACE, customChannel);
      } catch (Exception exception) {
        Log.d(LOG_TAG, "Failed to set up pin expiry channel", exception);
      }
    }
  }

  /**
   * Exposed to JavaScript and also called internally after session resume, startSession and
   * onHostResume.
   */
  @ReactMethod
  public void startMediaListener() {
    runOnUiThread(this::listenForMediaUpdates);
  }

  @ReactMethod
  public void stop() {
    runOnUiThread(this::stopMedia);
  }

  @ReactMethod
  public void toggleClosedCaptions(boolean show) {
  }

  @ReactMethod
  public void uncast() {
    runOnUiThread(this::endSession);
  }

  /**
   * JavaScript reaches this module under the name GoogleCastModule, the same string as LOG_TAG.
   */
  @Override
  public String getName() {
    return LOG_TAG;
  }
}
