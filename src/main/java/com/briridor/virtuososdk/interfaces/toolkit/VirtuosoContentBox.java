/*
 * Connects an app to a background service and fans the service's broadcasts out to four observer
 * lists: queue, engine, backplane and connectivity, each guarded by its own lock. The constructor
 * wires the injected helpers, starts the service and, once DRM startup completes, merges the
 * configured feature flags with the stored ones. onResume registers receivers and listeners, and
 * onPause undoes them and empties every observer list. Broadcasts go from the static
 * ClientMessageReceiver through the shared messageHandler to ClientMessageReceivedHandler, which
 * maps each action to observer callbacks. start4 re-applies credentials on a worker thread and
 * wipes local assets when the identity changes.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.briridor.common.comms.ServerComms;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.SdkStrings;
import com.briridor.virtuososdk.backplane.ScheduledRequestWorker;
import com.briridor.virtuososdk.client.BackplaneException;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetManager;
import com.briridor.virtuososdk.client.IIdentifier;
import com.briridor.virtuososdk.client.INetworkCapabilities;
import com.briridor.virtuososdk.client.IPushRegistrationObserver;
import com.briridor.virtuososdk.client.IServer;
import com.briridor.virtuososdk.client.IService;
import com.briridor.virtuososdk.client.ISettings;
import com.briridor.virtuososdk.client.Observers;
import com.briridor.virtuososdk.diagnostics.ConnectivityChecker;
import com.briridor.virtuososdk.diagnostics.ConnectivityMonitor;
import com.briridor.virtuososdk.diagnostics.StatusSource;
import com.briridor.virtuososdk.internal.impl.AssetListAdapter;
import com.briridor.virtuososdk.internal.impl.BroadcastReceiverMessageHandler;
import com.briridor.virtuososdk.internal.impl.LicenseManagerProvider;
import com.briridor.virtuososdk.internal.impl.SettingsConfig;
import com.briridor.virtuososdk.internal.impl.workmanager.WorkScheduler;
import com.briridor.virtuososdk.internal.interfaces.EngQueue;
import com.briridor.virtuososdk.internal.interfaces.EngServerSettings;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.service.VirtuosoServiceStarter;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.MultiDeleteHelper;
import com.briridor.virtuososdk.utility.ServiceClock;

import app.media.core.DrmManager;
import app.drm.DrmStatus;
import app.clock.DeviceIdProvider;
import app.clock.Logger;
import app.clock.NetworkConfig;
import app.storage.EventStore;
import app.download.model.PushRegistrar;
import app.download.model.PushSessionState;
import app.download.model.StartupListener;
import app.media.MediaStorage;
import app.net.tls.TlsUtils;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VirtuosoContentBox {

    /**
     * Static so the static receivers, getAuthority and startInstance can reach it. Each
     * construction overwrites it with the application context rather than the passed context, so
     * no Activity is held here.
     */
    public static Context appContext = null;

    /**
     * One dispatcher shared by every instance and by ClientMessageReceiver. Each instance adds its
     * own ClientMessageReceivedHandler to it in registerIntentFilters and removes it in
     * unregisterReceivers.
     */
    private static final BroadcastReceiverMessageHandler messageHandler = new BroadcastReceiverMessageHandler();
    /**
     * Last status from an ENGINE_STATUS_UPDATE broadcast. It is -1 until the first one arrives
     * and, being static, is shared across instances.
     */
    private static int engineStatus = -1;
    /**
     * Copied from the SDK settings in the constructor. While it is false, startInstance neither
     * creates nor binds a ProxyServiceConnector.
     */
    private static boolean loggingEnabled = false;
    /**
     * Created lazily by startInstance and dropped by clearInstance. Both are static synchronized,
     * so bind and unbind are serialized on the class object.
     */
    private static ProxyServiceConnector sharedInstance;

    /**
     * Holds the persisted feature flags, the last registered keys and the cell quota counter. Like
     * the other package-private fields it is never assigned in this class and is first read after
     * injectContentBox(this).
     */
    SettingsRegistry settingsStore;

    EngSettings settings;

    ServiceClock networkInfo;

    EngineAssetManager assetManager;

    VirtuosoServer backplaneManager;

    StatusSource batteryMonitor;

    /**
     * Receives connectivityListener only through addConnectivityObserver, and loses it in onPause.
     */
    ConnectivityMonitor connectivityHelper;

    /**
     * Must be non-empty after injection or the constructor throws. It prefixes every action this
     * instance listens for and the flush content URI.
     */
    String authority;

    /**
     * Started in onResume, stopped in onPause, and told by connectivityListener whether the
     * network is usable.
     */
    PushSessionState networkMonitor;

    /**
     * Cleared in reconfigureBackplane when credentials, user or URL change.
     */
    EventStore downloadEngine;

    /**
     * Each lock guards one observer list. The lists are copy-on-write, so the locks make the
     * contains-then-add check atomic and keep notifications from interleaving with list changes.
     */
    private final Object backplaneLock = new Object();
    private final Object engineLock = new Object();
    private final Object queueLock = new Object();
    private final Object connectivityLock = new Object();
    private List<Observers.IQueueObserver> queueObservers = new CopyOnWriteArrayList<>();
    private List<Observers.IEngineObserver> engineObservers = new CopyOnWriteArrayList<>();
    private List<Observers.IBackplaneObserver> backplaneObservers = new CopyOnWriteArrayList<>();
    private List<Observers.IConnectivityObserver> connectivityObservers = new CopyOnWriteArrayList<>();

    /**
     * Time of the last service start. It is set to 0 after SEVICE_STARTUP_FAILED, so the next
     * onResume sees more than two minutes elapsed and starts the service again.
     */
    private long startTime = 0;
    private ClientMessageReceivedHandler messageReceivedHandler;
    /**
     * Built in the constructor, registered through registerIntentFilters from onResume, and
     * unregistered in onPause.
     */
    private VirtuosoQueueContentObserver queueContentObserver;
    /**
     * Set to null when a DESTINATION_PATH_CHANGED broadcast arrives; no other assignment appears
     * in this class.
     */
    private TlsUtils cachedDestinationPath;

    /**
     * Every callback is empty. The listener is added to batteryMonitor in onResume and removed in
     * onPause.
     */
    private ConnectivityChecker.StatusListener powerListener = new ConnectivityChecker.StatusListener() {
        @Override
        public void onPowerConnected() {
            // no-op
        }

        @Override
        public void onPowerDisconnected() {
            // no-op
        }

        @Override
        public void onBatteryLevelChanged(int level) {
            // no-op
        }
    };

    /**
     * Attached to connectivityHelper only when the first connectivity observer is added, and
     * detached in onPause. networkMonitor availability is therefore updated only while that
     * attachment holds.
     */
    private ConnectivityMonitor.ConnectivityListener connectivityListener = new ConnectivityMonitor.ConnectivityListener() {
        // Per-listener memory of the last reported state. Because it starts false, a first
        // DISCONNECTED event is reported as a plain change (2) and a first CONNECTED as a connect
        // (0).
        private boolean previousStateConnected = false;
        @Override
        public void onConnectivityChange(ConnectivityMonitor.NetworkStatus status, boolean isDataSaverOn) {
            // Only CONNECTED and DISCONNECTED reach observers. Intermediate states such as
            // CONNECTING skip the callback but still update networkMonitor below.
            NetworkInfo.State state = status.getState();
            if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.DISCONNECTED) {
                int callbackType;
                int networkType = status.getType();
                boolean isCellular = (networkType == ConnectivityManager.TYPE_MOBILE);
                boolean isWifi = (networkType == ConnectivityManager.TYPE_WIFI);
                boolean isVpn = (networkType == ConnectivityManager.TYPE_VPN);
                // Validated here means the reported status is both connected and available.
                boolean isValidated = status.isConnected() && status.isAvailable();
                ToolkitNetworkCapabilities networkCapabilities = new ToolkitNetworkCapabilities(isCellular, isWifi, isVpn, isValidated);
                // Codes match notifyConnectivityObservers: 0 connected, 1 disconnected, 2 changed.
                // Trace: CONNECTED while the flag is true gives 2; DISCONNECTED after a connect
                // gives 1 and clears the flag.
                if ((state == NetworkInfo.State.CONNECTED && previousStateConnected) || (state == NetworkInfo.State.DISCONNECTED && !previousStateConnected)) {
                    // no state change
                    callbackType = 2;
                } else if (state == NetworkInfo.State.CONNECTED) {
                    previousStateConnected = true;
                    callbackType = 0;
                } else {
                    previousStateConnected = false;
                    callbackType = 1;
                }
                notifyConnectivityObservers(callbackType, networkCapabilities);
            }
            // Runs for every status, including the states skipped above. Data saver forces
            // unavailable even when the network itself is available.
            networkMonitor.setAvailable(!isDataSaverOn && status.isAvailable());
        }

    };


    /**
     * Order matters here: context and injection come before any field is read, network config
     * comes before the DRM startup callback uses settings, and the service is started before the
     * handlers exist. Broadcast receivers are not registered until onResume.
     */
    public VirtuosoContentBox(Context context) {
        Log.w("cncsdk.init", "VirtuosoSDK version: " + context.getString(SdkStrings.version_name) + " build date: " + context.getString(SdkStrings.build_date));
        appContext = context.getApplicationContext();
        CommonUtil.setAppContext(appContext);
        // authority, settings, assetManager and the other package-private fields have no
        // assignment in this class and are first read after this call, so it must stay ahead of
        // them.
        CommonUtil.getDiComponent().injectContentBox(this);
        int featureFlags = 0;
        boolean backplaneDisabled = false;
        try {
            // Any failure reading the SDK settings becomes a RuntimeException, so construction
            // fails instead of running with default flags.
            final CommonUtil.SdkSettings sdkSettings = CommonUtil.getSdkSettings();
            loggingEnabled = sdkSettings.clientHttpServiceEnabled;
            // Bit 0 comes from queueBlockOnErrorEnabled and bit 1 (added below) from
            // backplaneDisabled. For example, both true gives 3.
            featureFlags |= (sdkSettings.queueBlockOnErrorEnabled ? 1 : 0);
            backplaneDisabled = sdkSettings.backplaneDisabled;
        } catch (Exception e) {
            throw new RuntimeException("cannot retrieve authority", e);
        }

        if (backplaneDisabled) {
            featureFlags |= (1 << 1);
        }

        // Checked after injection. An empty authority would corrupt every listened action and the
        // flush URI, so construction stops here.
        if (TextUtils.isEmpty(authority)) {
            throw new RuntimeException("cannot retrieve authority. was the metadata for com.briridor.virtuososdk.client.pckg specified in the manifest under application?");
        }

        NetworkConfig.updateNetworkSettings(new SettingsConfig(settings));
        // Installs a default factory only when none is set, so a factory configured earlier is
        // kept.
        if (NetworkConfig.getFactory() == null) {
            NetworkConfig.updateFactory(new LicenseManagerProvider());
        }
        NetworkConfig.updateClientSettings(new AssetListAdapter(assetManager));

        // Effectively-final copy needed by the anonymous StartupListener.
        final int startupFeatureFlags = featureFlags;
        // The listener runs when DRM startup completes, possibly after the constructor has
        // returned. It reconciles the configured flags with the persisted ones.
        DrmManager.initialize(appContext, new StartupListener() {
            @Override
            public void startupComplete() {
                backplaneManager.getInternalSettings().setServerUrl(DeviceIdProvider.INSTANCE.getDeviceId(appContext));

                //set destination path
                String basePath = settingsStore.getPath(appContext, settings);
                if (Logger.isLoggable(Log.DEBUG)) {
                    Logger.debug("Base Destination Path set to " + basePath);
                }

                // initialise any feature flags
                int defaultFlags = startupFeatureFlags;
                // With no stored value, the configured flags are written unchanged through
                // setFeatureFlags.
                if (TextUtils.isEmpty(settingsStore.getValue("sdkfeatureflags"))) {
                    setFeatureFlags(defaultFlags);
                } else {
                    String flagsString = settingsStore.getValue("sdkfeatureflags");
                    int savedFlags = 0;
                    // The value cannot be empty here, because the branch above handled that case.
                    // A non-numeric stored value makes Integer.parseInt throw
                    // NumberFormatException.
                    if (!TextUtils.isEmpty(flagsString))
                        savedFlags = Integer.parseInt(flagsString);
                    //existing value
                    if (savedFlags != defaultFlags) {
                        // flags to drop from the saved value
                        int clearSavedFlags = 0;
                        // Saved bit 1 is dropped when the configuration no longer sets it, or when
                        // saved bit 2 is also set. The constructor never produces bit 2, so it can
                        // only come from the stored value.
                        if (((defaultFlags & (1 << 1)) == 0 && (savedFlags & (1 << 1)) > 0) ||
                                ((savedFlags & (1 << 1)) > 0 && (savedFlags & (1 << 2)) > 0)) {
                            clearSavedFlags = (1 << 1);
                        }
                        // Saved bit 0 is dropped when the configuration clears it, so turning
                        // queueBlockOnErrorEnabled off takes effect on the next start.
                        if ((defaultFlags & (1 << 0)) == 0 && ((savedFlags & (1 << 0)) > 0)) {
                            clearSavedFlags |= (1 << 0);
                        }
                        // flags to drop from the configured value
                        int clearDefaultFlags = 0;
                        // A saved bit 2 also removes configured bit 1.
                        if ((defaultFlags & (1 << 1)) > 0 && (savedFlags & (1 << 2)) > 0) {
                            clearDefaultFlags = (1 << 1);
                        }
                        // Worked example: configured 2 and saved 6 give clearSaved 2 and
                        // clearDefault 2, so (2 & ~2) | (6 & ~2) = 4. Configured 1 and saved 3
                        // clear saved bit 1, giving 1 | 1 = 1.
                        setFeatureFlags((defaultFlags & ~clearDefaultFlags) | (savedFlags & ~clearSavedFlags));
                    }
                }
            }
        });

        if (Logger.isLoggable(Log.DEBUG)) {
            ComponentName vsc = new ComponentName(appContext, VirtuosoService.class);
            Logger.debug("Component Logging");
            Logger.debug("Component CN " + vsc.getClassName());
            Logger.debug("Component PN " + vsc.getPackageName());
            Logger.debug("Component SCN " + vsc.getShortClassName());
        }

        // Starts the service now. onResume starts it again only if more than two minutes have
        // passed since startTime.
        VirtuosoServiceStarter.startService(appContext);
        startTime = System.currentTimeMillis();

        // The handler filters on authority + ".", so it needs the injected authority.
        messageReceivedHandler = new ClientMessageReceivedHandler(authority);
        final Handler queueHandler = new Handler(Looper.getMainLooper());

        // Uses the main-looper handler, so queue change callbacks run on the main thread.
        queueContentObserver = new VirtuosoQueueContentObserver(queueHandler);

        // Launch reporting is deferred 15 s (15 * 1000 ms) on the main looper. The Runnable
        // captures the constructor's context argument.
        queueHandler.postDelayed(new Runnable(){
            @Override
            public void run() {
                Common.AppLaunchReporter.reportLaunchIfNeeded(context.getApplicationContext());
            }
        }, 15 * 1000L);

        // Announces startup with an action prefixed by the app package name.
        NetworkConfig.BroadcastSender.broadcastAction(appContext.getPackageName() + ".action.VIRTUOSO_STARTED");
    }

    /**
     * Returns the host name from NetworkConfig. When it is null, startInstance is triggered but
     * this caller still gets null.
     */
    public static String getAuthority() {
        String result = NetworkConfig.fetchHostName();
        if (result == null) {
            startInstance();
        }
        return result;
    }

    /**
     * Turns any change under the queue content URI into a queueUpdated call on each queue
     * observer; the Uri itself is ignored.
     */
    private class VirtuosoQueueContentObserver extends ContentObserver {

        VirtuosoQueueContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Routes the one-argument form to the two-argument one, so both platform entry points
            // behave alike.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            synchronized (queueLock) {  // notify observers
                for (final Observers.IQueueObserver observer : queueObservers) {
                    observer.queueUpdated();
                }
            }
        }

        void register() {
            // notifyForDescendants is true, so changes to rows below the queue URI also fire. The
            // cast requires assetManager.getQueue() to return an EngQueue, or it throws
            // ClassCastException.
            appContext.getContentResolver()
                    .registerContentObserver(((EngQueue) assetManager.getQueue()).getContentUri(), true, this);
        }

        void unregister() {
            appContext.getContentResolver().unregisterContentObserver(this);
        }
    }

    /**
     * Parses service broadcasts for this authority and turns each into observer callbacks; unknown
     * actions are logged and dropped.
     */
    private final class ClientMessageReceivedHandler extends BroadcastReceiverMessageHandler.BaseBroadcastHandler {

        final String mActionPrefix;
        final String mAuthority;

        ClientMessageReceivedHandler(String authority) {
            // Registers with ClientMessageReceiver, the static receiver in this file that forwards
            // into messageHandler.
            super(appContext, ClientMessageReceiver.class);
            // Example: authority "a.b" gives prefix "a.b.". Actions that do not start with it,
            // such as those of another authority, are rejected below.
            this.mActionPrefix = authority + ".";
            this.mAuthority = authority;
        }

        @Override
        public void handleMessage(Context context, Intent intent) {
            if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
                String messageType;
                String action = intent.getAction();
                if (!action.startsWith(mActionPrefix)) {
                    Logger.error(ClientMessageReceivedHandler.class.getName(), "invalid broadcast received");
                    return;
                }
                Bundle b = intent.getExtras();
                // A missing extras bundle becomes an empty one, so the getInt, getBoolean and
                // getParcelable calls below return 0, false or null instead of throwing.
                if (b == null) {
                    b = new Bundle();
                }
                int reasonCode = 0;
                boolean bHasReason = false;
                // notification actions are relative to the authority, all others to the action prefix
                if (action.endsWith(".NOTIFICATION_DOWNLOAD_COMPLETE") ||
                        action.endsWith(".NOTIFICATION_DOWNLOAD_START") ||
                        action.endsWith(".NOTIFICATION_DOWNLOAD_UPDATE") ||
                        action.endsWith(".NOTIFICATION_DOWNLOAD_STOPPED") ||
                        action.endsWith(".NOTIFICATION_DOWNLOADS_PAUSED") ||
                        action.endsWith(".NOTIFICATION_MANIFEST_PARSE_FAILED") ||
                        action.endsWith(".PROXY_PORT_UPDATE")) {
                    // The stop reason is read only for these actions. bHasReason separates a
                    // missing key from a code of 0.
                    if (b.containsKey("notification_download_stop_reason")) {
                        reasonCode = b.getInt("notification_download_stop_reason");
                        bHasReason = true;
                    }
                    // Stripping only the authority keeps the leading dot:
                    // "a.b.NOTIFICATION_DOWNLOAD_START" becomes ".NOTIFICATION_DOWNLOAD_START",
                    // which is why those comparisons below start with a dot.
                    // "a.b.virtuoso.intent.action.REMOTE_KILL" becomes
                    // "virtuoso.intent.action.REMOTE_KILL".
                    messageType = action.substring(mAuthority.length());
                } else {
                    messageType = action.substring(mActionPrefix.length());
                }

                if (messageType.equals("virtuoso.intent.action.SETTING_CHANGED")) {
                    int flags = b.getInt("flags");
                    // A flags value of 0 or below is not forwarded.
                    if (flags > 0) {
                        synchronized (engineLock) {
                            for (final Observers.IEngineObserver observer : engineObservers) {
                                observer.settingChanged(flags);
                            }
                        }
                    }
                } else if (messageType.equals("virtuoso.intent.action.SETTINGS_ERROR")) {
                    int flags = b.getInt("flags");
                    if (flags > 0) {
                        synchronized (engineLock) {
                            for (final Observers.IEngineObserver observer : engineObservers) {
                                observer.settingsError(flags);
                            }
                        }
                    }

                } else if (messageType.equals("virtuoso.intent.action.DESTINATION_PATH_CHANGED")) {
                    // Re-resolves the base path for the log and drops cachedDestinationPath.
                    String basePath = settingsStore.getPath(appContext, settings);
                    if (Logger.isLoggable(Log.DEBUG)) {
                        Logger.debug("Base Destination Path set to " + basePath);
                    }
                    cachedDestinationPath = null;
                } else if (messageType.equals("virtuoso.intent.action.BACKPLANE_UPDATED")) {

                    int flags = b.getInt("flags");
                    if (flags > 0) {
                        // Any bit from 0x01 through 0x80 triggers a callback, that is, any set bit
                        // in the low byte. 0x21 notifies, but 0x100 alone does not even though it
                        // passes flags > 0. Observers receive the full flags value, high bits
                        // included.
                        boolean notify = (flags & 0x20) > 0;
                        notify |= (flags & 0x08) > 0;
                        notify |= (flags & 0x04) > 0;
                        notify |= (flags & 0x02) > 0;
                        notify |= (flags & 0x01) > 0;
                        notify |= (flags & 0x80) > 0;
                        notify |= (flags & 0x40) > 0;
                        notify |= (flags & 0x10) > 0;
                        if (notify) {
                            synchronized (engineLock) {
                                for (final Observers.IEngineObserver observer : engineObservers) {
                                    observer.backplaneUpdated(b.getInt("flags"));
                                }
                            }
                        }
                    }

                } else if (messageType.equals("virtuoso.intent.action.ASSET_DELETED")) {
                    // engineLock is held across the multi-delete lookup as well, so delete
                    // callbacks are serialized with other engine notifications.
                    synchronized (engineLock) {
                        String aId = b.getString("assetId");
                        String uuid = b.getString("uuid");
                        // A completed multi-delete reports the resolved asset id with a null
                        // second argument. When no multi-delete applies, observers get the
                        // broadcast's uuid and assetId. Any other status produces no callback.
                        MultiDeleteHelper.MultiDeleteResult result = MultiDeleteHelper.resolveMultiDelete(context, uuid);
                        switch (result.status) {
                            case MULTIDELETE_COMPLETE:
                                for (final Observers.IEngineObserver observer : engineObservers) {
                                    observer.assetDeleted(result.assetId,null);
                                }
                                break;
                            case NO_PENDING_MULTIDELETES:
                            case ASSET_ID_NOT_MULTIDELETE:
                                for (final Observers.IEngineObserver observer : engineObservers) {
                                    observer.assetDeleted(uuid,aId);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else if (messageType.equals("virtuoso.intent.action.ASSET_EXPIRED")) {
                    synchronized (engineLock) {
                        IIdentifier file;
                        // An _id extra is looked up in the asset manager; otherwise the asset
                        // comes as a parcelable. In either case a null result means no callback.
                        if (b.containsKey("_id")) {
                            file = assetManager.get(b.getInt("_id"));
                        } else {
                            file = (IIdentifier) b.getParcelable("notification_file");
                        }
                        if (file != null) {
                            for (final Observers.IEngineObserver observer : engineObservers) {
                                observer.assetExpired(file);
                            }
                        }
                    }
                } else if (messageType.equals("virtuoso.intent.action.ASSET_LICENSE_UPDATE")) {
                    // Here the lookup happens before engineLock is taken, unlike ASSET_EXPIRED.
                    IIdentifier file;
                    if (b.containsKey("_id")) {
                        file = assetManager.get(b.getInt("_id"));
                    } else {
                        file = (IIdentifier) b.getParcelable("notification_file");
                    }
                    boolean failed = b.getBoolean("did_fail");
                    if (file != null) {
                        synchronized (engineLock) {
                            for (final Observers.IEngineObserver aEngineObserver : engineObservers) {
                                // Each observer is wrapped, so one that throws cannot stop the
                                // rest from being told; the exception is only logged at debug
                                // level.
                                try {
                                    aEngineObserver.assetLicenseRetrieved(file, failed);
                                } catch (Exception e) {
                                    if (Logger.isLoggable(Log.DEBUG)) {
                                        Logger.debug("Exception thrown in EngineObserver::assetLicenseRetrieved " + e.getMessage());
                                    }
                                }
                            }
                        }

                    }
                } else if (messageType.equals(".NOTIFICATION_DOWNLOAD_COMPLETE")) {
                    // The file is null if the extra is missing and is passed on unchecked.
                    IAsset file = (IAsset) b.getParcelable("notification_file");
                    synchronized (queueLock) {
                        for (final Observers.IQueueObserver observer : queueObservers) {
                            observer.downloadComplete(file);
                        }
                    }
                } else if (messageType.equals(".NOTIFICATION_DOWNLOAD_START")) {
                    IAsset file = (IAsset) b.getParcelable("notification_file");
                    synchronized (queueLock) {
                        for (final Observers.IQueueObserver observer : queueObservers) {
                            observer.downloadStarted(file);
                        }
                    }
                } else if (messageType.equals(".NOTIFICATION_DOWNLOAD_STOPPED")) {
                    // Only a stop with both an asset and an explicit reason code can become
                    // downloadError. The listed codes notify; every other code, and a stop without
                    // a reason, is dropped silently.
                    IAsset file = (IAsset) b.getParcelable("notification_file");
                    if (file != null && bHasReason) {
                        boolean notify = true;
                        switch (reasonCode) {
                            case 6:
                            case 8:
                            case 9:
                            case 10:
                            case 12:
                            case 14:
                            case 19:
                            case 20:
                            case 21:
                            case 22:
                            case 23:
                            case 24:
                            case 27:
                                // notify
                                break;
                            default:
                                notify = false;
                        }
                        if (notify) {
                            synchronized (queueLock) {
                                for (final Observers.IQueueObserver observer : queueObservers) {
                                    observer.downloadError(file);
                                }
                            }
                        }
                    }
                } else if (messageType.equals(".NOTIFICATION_DOWNLOAD_UPDATE")) {
                    IAsset file = (IAsset) b.getParcelable("notification_file");
                    synchronized (queueLock) {
                        for (final Observers.IQueueObserver observer : queueObservers) {
                            observer.downloadProgress(file);
                        }
                    }
                } else if (messageType.equals(".NOTIFICATION_DOWNLOADS_PAUSED")) {
                    if (Logger.isLoggable(Log.VERBOSE)) {
                        Logger.verbose("Intent notification downloads paused");
                    }
                } else if (messageType.equals(".NOTIFICATION_MANIFEST_PARSE_FAILED")) {
                    // Here the extra is a String rather than a parcelable, and the copy-on-write
                    // list is iterated without taking queueLock.
                    String file = b.getString("notification_file", null);
                    if (file != null) {
                        for (final Observers.IQueueObserver observer : queueObservers) {
                            observer.manifestParseFailed(file);
                        }
                    }
                } else if (messageType.equals("virtuoso.intent.action.ENGINE_STATUS_UPDATE")) {
                    // Observers are notified even when the status has not changed; a repeat only
                    // logs a warning.
                    if (b.containsKey("engineStatus")) {
                        int receivedEngineStatus = b.getInt("engineStatus");
                        if (Logger.isLoggable(Log.DEBUG)) {
                            Logger.debug("Received status " + receivedEngineStatus + " current Status " + VirtuosoContentBox.engineStatus);
                        }
                        synchronized (engineLock) {
                            if (VirtuosoContentBox.engineStatus != receivedEngineStatus)
                                VirtuosoContentBox.engineStatus = receivedEngineStatus;
                            else
                                Logger.warn("!!!!Received status change for same state!!!!");
                            for (final Observers.IEngineObserver observer : engineObservers) {
                                if (Logger.isLoggable(Log.DEBUG)) {
                                    Logger.debug("downloadEngineStatusDidChange sent to observer");
                                }
                                observer.downloadEngineStatusDidChange(VirtuosoContentBox.engineStatus);
                            }
                        }
                    }

                } else if (messageType.equals("virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE")
                           || messageType.equals("virtuoso.intent.action.DEVICE_UNREGISTRATION")
                           || messageType.equals("virtuoso.intent.action.BACKPLANE_VALIDATION_COMPLETE")
                           || messageType.equals("virtuoso.intent.action.BACKPLANE_DEVICE_NICKNAME_COMPLETE")
                           || messageType.equals("virtuoso.intent.action.BACKPLANE_DEVICE_ENABLE_DOWNLOAD_COMPLETE")
                           || messageType.equals("virtuoso.intent.action.ACTION_BACKPLANE_DEVICE_UNREGISTERED")
                           || messageType.equals("virtuoso.intent.action.DEVICE_REGISTRATION")) {
                    // failure_reason_code is read every time but mapped into reason only when
                    // did_fail is true; on success, reason stays 0.
                    int failureCode = b.getInt("failure_reason_code");
                    int reason = 0;
                    if (b.getBoolean("did_fail")) {
                        reason = CommonUtil.fromBackplaneResultOrdinal(failureCode);
                    }
                    // The callback type extra, not the action name, tells observers which request
                    // finished, so all these actions share one path.
                    int callbackType = b.getInt("backplane_callback_type");

                    String details = b.getString("failure_reason", null);

                    synchronized (backplaneLock) {
                        for (final Observers.IBackplaneObserver observer : backplaneObservers) {
                            observer.requestComplete(callbackType, reason, details);
                        }
                    }

                    // A sync that ends with failure code 5 also passes the license failure reason
                    // to a new WorkScheduler.
                    if (messageType.equals("virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE") &&
                            failureCode == 5) {
                        int licenseReason = b.getInt("license_failure_reason");
                        WorkScheduler scheduler = new WorkScheduler();
                        scheduler.handleLicenseError(licenseReason);
                    }
                } else if (messageType.equals("virtuoso.intent.action.REMOTE_KILL")) {
                    // Every backplane observer first gets callback type 1, and only then do all
                    // get type 0, both with reason 0 and no details.
                    synchronized (backplaneLock) {
                        for (final Observers.IBackplaneObserver observer : backplaneObservers) {
                            observer.requestComplete(1, 0, null);
                        }
                        for (final Observers.IBackplaneObserver observer : backplaneObservers) {
                            observer.requestComplete(0, 0, null);
                        }
                    }
                } else if (messageType.equals("virtuoso.intent.action.SEVICE_STARTUP_FAILED")) {
                    // Zeroing startTime makes the next onResume restart the service, since now - 0
                    // exceeds two minutes.
                    startTime = 0;
                    // Without a failure_reason extra, observers are not told.
                    if (b.containsKey("failure_reason")) {
                        String fatalErrorReason = b.getString("failure_reason");
                        synchronized (engineLock) {
                            for (final Observers.IEngineObserver observer : engineObservers) {
                                if (Logger.isLoggable(Log.DEBUG)) {
                                    Logger.debug("engineDidNotStart sent to observer");
                                }
                                observer.engineDidNotStart(fatalErrorReason);
                            }
                        }
                    }
                } else if (messageType.equals(".PROXY_PORT_UPDATE")) {
                    synchronized (engineLock) {
                        for (final Observers.IEngineObserver observer : engineObservers) {
                            if (Logger.isLoggable(Log.DEBUG)) {
                                Logger.debug("proxy port changed sent to observer");
                            }
                            observer.proxyPortUpdated();
                        }
                    }
                } else {
                    // Logs the prefix plus the stripped type, which for notification actions shows
                    // two dots in a row.
                    Logger.warn(ClientMessageReceivedHandler.class.getName(), "Unhandled action " + mActionPrefix + messageType);
                }
            } else {
                if (Logger.isLoggable(Log.DEBUG)) {
                    Logger.debug(ClientMessageReceivedHandler.class.getName(), "no action");
                }
            }
        }

    }

    /**
     * Static, so the system can instantiate it without an outer instance. It holds no state and
     * forwards to the shared messageHandler.
     */
    public static final class ClientMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                if (Logger.isLoggable(Log.DEBUG)) {
                    Logger.debug("received message, intent is null - returning");
                }
                return;
            }

            if (Logger.isLoggable(Log.VERBOSE)) {
                Logger.verbose("received message");
            }
            // goAsync() returns a PendingResult that must be finished. It is passed on so the
            // shared handler can complete the broadcast after onReceive returns.
            messageHandler.onReceive(context, intent, goAsync());
        }
    }

    /**
     * Compares the new keys, user and URL with what is stored, wipes local state if anything
     * changed, stores the new endpoints and starts the backplane. It can block up to 3 s waiting
     * for a flush, which is why start4 runs it on its own thread.
     */
    private void reconfigureBackplane(String publicKey, String privateKey, String userId, URL backplaneUrl, String externalId, final IPushRegistrationObserver registrationObserver) {
        int backplaneStatus = backplaneManager.getVersion();

        final String currentUser = backplaneManager.getInternalSettings().getHost();
        String currentUrl = backplaneManager.getInternalSettings().getServerUrl() != null ? backplaneManager.getInternalSettings().getServerUrl().toString() : null;
        boolean changed;
        boolean persistIds;
        boolean unregister;
        boolean storeIds = false;

        if (backplaneStatus != 0) {
            String currentPublicKey = backplaneManager.getInternalSettings().getServerId();
            String currentPrivateKey = backplaneManager.getInternalSettings().getServerToken();

            // Status 4 resets stored credentials and forces unregister. Licenses are also
            // forgotten when a new DrmStatus license error carries a non-zero code.
            if (backplaneStatus == 4) {
                backplaneManager.getInternalSettings().resetCredentials();
                if (DrmStatus.newLicenseError().getCode() != 0) {
                    backplaneManager.getInternalSettings().forgetLicenses();
                }
                unregister = true;
            } else {
                unregister = false;
            }

            //need to check if the public key changed
            changed = !TextUtils.isEmpty(currentPublicKey) && (TextUtils.isEmpty(publicKey) || !publicKey.equals(currentPublicKey));
            //need to check if the private key changed
            if (!TextUtils.isEmpty(currentPrivateKey) && (TextUtils.isEmpty(privateKey) || !privateKey.equals(currentPrivateKey))) {
                // changed is true when a stored public or private key exists and the new one is
                // empty or different. Only a private-key difference forces persistIds; otherwise
                // persistIds follows changed. With no stored keys, nothing here counts as a
                // change.
                changed = true;
                persistIds = true;
            } else {
                persistIds = changed;
            }
        } else {
            // With status 0 the comparison uses lpublic and lprivate from the settings store. With
            // neither stored there is no change, but the keys will be persisted. Example: stored
            // P/Q and new P/Q give changed false and persistIds false; a new private key R makes
            // both true. unregister is always true here.
            String lastPublicKey = settingsStore.getValue("lpublic");
            String lastPrivateKey = settingsStore.getValue("lprivate");

            if (TextUtils.isEmpty(lastPublicKey) && TextUtils.isEmpty(lastPrivateKey)) {
                changed = false;
                persistIds = true;
            } else {
                changed = TextUtils.isEmpty(publicKey) || !publicKey.equals(lastPublicKey);
                if (!TextUtils.isEmpty(privateKey) && privateKey.equals(lastPrivateKey)) {
                    persistIds = changed;
                } else {
                    changed = true;
                    persistIds = true;
                }
            }
            unregister = true;
        }
        // A different or empty user id counts as a change only when a user is already stored. A
        // null new URL never counts as a URL change.
        if (!TextUtils.isEmpty(currentUser)) {
            if (TextUtils.isEmpty(userId) || !userId.equals(currentUser)) {
                //user changed
                changed = true;
            }
        }

        if (!TextUtils.isEmpty(currentUrl)) {
            if (backplaneUrl != null && !currentUrl.equals(backplaneUrl.toString())) {
                //backplane url changed
                changed = true;
            }
        }

        // Status 1 with nothing changed returns before the endpoints are rewritten, and
        // registrationObserver is then not registered for push.
        if (backplaneStatus == 1 && !changed) {
            return; //nothing to do if not changing!
        }

        // On a change: reset the quota counter, clear events, delete all assets, wait for the
        // flush, send pending log events, reset internal settings with retry limit -2, clear
        // downloadEngine, and force unregister.
        if (changed) {
            //reset quota
            settingsStore.setValue("cell_quota_used", "0");
            backplaneManager.getInternalSettings().clearEvents();

            final Object waitObject = new Object();

            Handler status_handler = new Handler(Looper.getMainLooper());
            // Watches the flush_complete URI. Every onChange variant ends in the two-argument
            // form, which wakes the thread waiting on waitObject; delivery runs on the main looper
            // while this worker thread waits.
            ContentObserver status_observer = new ContentObserver(status_handler) {
                @Override
                public boolean deliverSelfNotifications() {
                    return super.deliverSelfNotifications();
                }

                @Override
                public void onChange(boolean selfChange) {
                    this.onChange(selfChange, null);
                }

                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    synchronized (waitObject) {
                        waitObject.notify();
                    }
                }

                @Override
                public void onChange(boolean selfChange, Collection<Uri> uris, int flags) {
                    onChange(selfChange, null);
                }

                @Override
                public void onChange(boolean selfChange, Uri uri, int flags) {
                    onChange(selfChange, null);
                }

            };

            // wait for the flush to complete
            VirtuosoContentBox.appContext.getContentResolver().registerContentObserver(Uri.parse("content://" + authority + "/downloads/flush_complete"), true, status_observer);

            // The flush observer was registered just before this delete, so the flush notification
            // it causes can reach waitObject.
            this.assetManager.deleteAllAssets(true, false);

            synchronized (waitObject) {
                try {
                    // Waits at most 3000 ms. A timeout or an interrupt simply continues; an
                    // interrupt only prints its stack trace.
                    waitObject.wait(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            VirtuosoContentBox.appContext.getContentResolver().unregisterContentObserver(status_observer);

            ServerComms.sendPendingLogEvents(VirtuosoContentBox.appContext);

            backplaneManager.getInternalSettings().reset().setRetryLimit(-2);

            downloadEngine.clear();

            unregister = true;
        }

        // add new credentials to the store
        backplaneManager.getInternalSettings().setEndpoints(backplaneUrl, externalId, userId, privateKey, publicKey);

        // storeIds is set only if startBackplane returns without BackplaneException. A failed
        // start therefore keeps the previous lprivate/lpublic, and the next call compares against
        // them again.
        try {
            backplaneManager.startBackplane(unregister);
            storeIds = persistIds;
        } catch (BackplaneException e) {
            Logger.error("Exception on Start", e);
        }

        // only store the keys once registration was started successfully
        if (storeIds) {
            settingsStore.setValue("lprivate", privateKey);
            settingsStore.setValue("lpublic", publicKey);
        }

        // Push registration is requested whether or not the backplane start succeeded.
        if (registrationObserver != null) {
            PushRegistrar.create(appContext).register(registrationObserver);
        }
    }

    /**
     * Subscribes messageReceivedHandler to the actions handled in handleMessage. An action added
     * there must also be listed here or it never arrives. Authority + ".NOTIFICATION_..." is the
     * same string as the prefix form.
     */
    private void registerIntentFilters() {
        Intent[] filter_array = new Intent[]{
                new Intent(messageReceivedHandler.mActionPrefix + "virtuoso.intent.action.SETTING_CHANGED"),
                new Intent(messageReceivedHandler.mActionPrefix + "virtuoso.intent.action.ASSET_EXPIRED"),
                new Intent(messageReceivedHandler.mActionPrefix + "virtuoso.intent.action.ASSET_DELETED"),
                new Intent(messageReceivedHandler.mActionPrefix + "virtuoso.intent.action.ENGINE_STATUS_UPDATE"),
                new Intent(messageReceivedHandler.mActionPrefix + "virtuoso.intent.action.DESTINATION_PATH_CHANGED"),
                new Intent(messageReceivedHandler.mActionPrefix + "virtuoso.intent.action.SETTINGS_ERROR"),
                new Intent(messageReceivedHandler.mActionPrefix + "virtuoso.intent.action.ASSET_LICENSE_UPDATE"),
                new Intent(messageReceivedHandler.mActionPrefix + "virtuoso.intent.action.BACKPLANE_UPDATED"),
                new Intent(messageReceivedHandler.mActionPrefix + "virtuoso.intent.action.BACKPLANE_SYNC_COMPLETE"),
                new Intent(messageReceivedHandler.mActionPrefix + "virtuoso.intent.action.REMOTE_KILL"),
                new Intent(messageReceivedHandler.mActionPrefix + "virtuoso.intent.action.DEVICE_UNREGISTRATION"),
                new Intent(messageReceivedHandler.mActionPrefix + "virtuoso.intent.action.DEVICE_REGISTRATION"),
                new Intent(messageReceivedHandler.mActionPrefix + "virtuoso.intent.action.BACKPLANE_VALIDATION_COMPLETE"),
                new Intent(messageReceivedHandler.mActionPrefix + "virtuoso.intent.action.BACKPLANE_DEVICE_NICKNAME_COMPLETE"),
                new Intent(messageReceivedHandler.mActionPrefix + "virtuoso.intent.action.BACKPLANE_DEVICE_ENABLE_DOWNLOAD_COMPLETE"),
                new Intent(messageReceivedHandler.mActionPrefix + "virtuoso.intent.action.ACTION_BACKPLANE_DEVICE_UNREGISTERED"),
                new Intent(messageReceivedHandler.mAuthority + ".NOTIFICATION_DOWNLOAD_COMPLETE"),
                new Intent(messageReceivedHandler.mAuthority + ".NOTIFICATION_DOWNLOAD_START"),
                new Intent(messageReceivedHandler.mAuthority + ".NOTIFICATION_DOWNLOAD_UPDATE"),
                new Intent(messageReceivedHandler.mAuthority + ".NOTIFICATION_DOWNLOAD_STOPPED"),
                new Intent(messageReceivedHandler.mAuthority + ".NOTIFICATION_DOWNLOADS_PAUSED"),
                new Intent(messageReceivedHandler.mAuthority + ".NOTIFICATION_MANIFEST_PARSE_FAILED"),
                new Intent(messageReceivedHandler.mAuthority + ".PROXY_PORT_UPDATE"),
                new Intent(messageReceivedHandler.mActionPrefix + "virtuoso.intent.action.SEVICE_STARTUP_FAILED")
        };
        // Registers the intents, then the handler with the shared dispatcher, then the content
        // observer; unregisterReceivers undoes the last two.
        messageReceivedHandler.registerIntent(filter_array);
        messageHandler.registerMessageHandler(messageReceivedHandler);
        queueContentObserver.register();
    }

    /**
     * Resets the SDK clock state when the device time or time zone changes; other actions are
     * ignored.
     */
    public final static class SystemBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                Logger.error("VirtuosoService-SystemApiReceiver onReceive(): null action");
                return;
            }
            if (action.equals(Intent.ACTION_TIME_CHANGED) ||
                    action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                if (Logger.isLoggable(Log.DEBUG)) {
                    Logger.debug("VirtuosoService-SystemApiReceiver got action [" + action + "]");
                }
                CommonUtil.handleTimeChange(context.getApplicationContext());
                CommonUtil.getSdkConfig().getCore().reset();
            }
        }
    }


    /**
     * Unbinds with the static appContext before dropping the reference, so the next startInstance
     * creates a fresh connector.
     */
    private static synchronized void clearInstance() {
        if (sharedInstance != null) {
            sharedInstance.unbind(appContext);
            sharedInstance = null;
        }
    }

    /**
     * Null is ignored, and removing an observer that is not in the list changes nothing. The other
     * three remove methods follow the same pattern.
     */
    private void removeBackplaneObserver(Observers.IBackplaneObserver backplaneObserver) {
        if (backplaneObserver == null)
            return;
        synchronized (backplaneLock) {
            backplaneObservers.remove(backplaneObserver);
        }
    }

    /**
     * Removing the last connectivity observer does not detach connectivityListener; only onPause
     * does.
     */
    private void removeConnectivityObserver(Observers.IConnectivityObserver connectivityObserver) {
        if (connectivityObserver == null)
            return;
        synchronized (connectivityLock) {
            connectivityObservers.remove(connectivityObserver);
        }
    }

    private void removeEngineObserver(Observers.IEngineObserver engineObserver) {
        if (engineObserver == null)
            return;
        synchronized (engineLock) {
            engineObservers.remove(engineObserver);
        }
    }

    private void removeQueueObserver(Observers.IQueueObserver queueObserver) {
        if (queueObserver == null)
            return;
        synchronized (queueLock) {
            queueObservers.remove(queueObserver);
        }
    }

    /**
     * Persists the flags as decimal text, then keeps the internal secure setting in step with bit
     * 1. Only a mismatch changes it. Bit 1 set gives setSecure(true). Bit 1 clear gives
     * setSecure(false) only when the retry limit is 0 or the settings are disabled; otherwise it
     * gives true. Example: flags 0, isSecure2 true and retry limit 0 give setSecure(false).
     */
    private void setFeatureFlags(int flags) {
        //set feature flags.
        settingsStore.setValue("sdkfeatureflags", flags + "");
        //check for no sync and validate.
        boolean sync = backplaneManager.getInternalSettings().isSecure2();
        if (sync != ((flags & (1 << 1)) == (1 << 1))) {
            boolean disabled = true;
            if ((flags & (1 << 1)) != (1 << 1)) {
                if (backplaneManager.getInternalSettings().getRetryLimit() == 0
                        || !backplaneManager.getInternalSettings().isEnabled())
                    disabled = false;
            }
            backplaneManager.getInternalSettings().setSecure(disabled);
        }
    }

    /**
     * The content observer may not be registered if onResume was not called, so a failure is only
     * logged. The handler removal runs regardless.
     */
    private void unregisterReceivers() {
        try {
            queueContentObserver.unregister();
        } catch (Exception e) {
            Logger.warn("Exception on unregister co. Was onResume called?", e);
        }
        messageHandler.unregisterMessageHandler(messageReceivedHandler);
    }


    /**
     * Null is ignored and duplicates are skipped, so the same observer registered twice gets one
     * callback per event. The other add methods follow the same pattern.
     */
    private void addBackplaneObserver(Observers.IBackplaneObserver backplaneObserver) {
        if (backplaneObserver == null)
            return;
        synchronized (backplaneLock) {
            if (!backplaneObservers.contains(backplaneObserver)) {
                backplaneObservers.add(backplaneObserver);
            }
        }
    }

    private void addConnectivityObserver(Observers.IConnectivityObserver connectivityObserver) {
        if (connectivityObserver == null)
            return;
        synchronized (connectivityLock) {
            if (!connectivityObservers.contains(connectivityObserver)) {
                connectivityObservers.add(connectivityObserver);
                // The first observer attaches connectivityListener and later ones reuse it. After
                // onPause clears the list, the next observer added attaches it again.
                if (connectivityObservers.size() == 1) { // first one
                    connectivityHelper.addListener(connectivityListener);
                }
            }
        }
    }

    private void addEngineObserver(Observers.IEngineObserver engineObserver) {
        if (engineObserver == null)
            return;
        synchronized (engineLock) {
            if (!engineObservers.contains(engineObserver)) {
                engineObservers.add(engineObserver);
            }
        }
    }

    private void addQueueObserver(Observers.IQueueObserver queueObserver) {
        if (queueObserver == null)
            return;
        synchronized (queueLock) {
            if (!queueObservers.contains(queueObserver))
                queueObservers.add(queueObserver);
        }
    }

    /**
     * Binds the shared connector only when loggingEnabled is set. bind runs on every call, even
     * when the connector already exists.
     */
    private static synchronized void startInstance() {
        if (loggingEnabled) {
            if (sharedInstance == null) {
                sharedInstance = new ProxyServiceConnector();
            }
            sharedInstance.bind(appContext);
        }
    }

    /**
     * Called from onPause, so every observer must be added again after onResume.
     */
    private void clearObservers() {
        synchronized (queueLock) {
            queueObservers.clear();
        }
        synchronized (engineLock) {
            engineObservers.clear();
        }
        synchronized (backplaneLock) {
            backplaneObservers.clear();
        }
        synchronized (connectivityLock) {
            connectivityObservers.clear();
        }
    }

    /**
     * Returns a new ServiceImpl on each call.
     */
    public IService getService() {
        return new ServiceImpl(appContext);
    }

    /**
     * Get the interface to manage context settings and properties.
     */
    public ISettings getSettings() {
        return settings;
    }

    public boolean isStorageReady() {
        // The network check takes isConnectionAllowed as its quota input.
        return CommonUtil.NetworkUtil.isNetworkOk(appContext, isConnectionAllowed());
    }

    /**
     * Detaches the battery and connectivity listeners (failures are logged or ignored),
     * unregisters receivers, empties every observer list, unbinds the shared connector and stops
     * networkMonitor.
     */
    public void onPause() {
        try {
            batteryMonitor.removeListener(powerListener);
        } catch (Exception e) {
            Logger.warn("Exception on unregister api. Was onResume called?", e);
        }
        try {
            connectivityHelper.removeListener(connectivityListener);
        } catch (Exception e) {
            // ignored
        }

        unregisterReceivers();
        clearObservers();
        clearInstance();

        networkMonitor.stop();
    }

    /**
     * Refreshes storage and settings, registers receivers, and restarts the service if its last
     * start was over two minutes (120000 ms) ago. It then binds the connector and posts a sync
     * request to the looper. It must be paired with onPause.
     */
    public void onResume() {
        MediaStorage.INSTANCE.refresh();
        networkMonitor.start();
        batteryMonitor.addListener(powerListener);
        settings.reload();
        ((EngServerSettings) backplaneManager.getSettings()).refresh();
        registerIntentFilters();
        if (System.currentTimeMillis() - startTime > 2 * 60 * 1000) {
            startTime = System.currentTimeMillis();
            VirtuosoServiceStarter.startService(appContext);
        }
        startInstance();

        CommonUtil.postToLooper(() -> ScheduledRequestWorker.requestSyncNowWithFlags(appContext, false, true, false));
    }

    /**
     * A negative threshold is always false and 0 is always true. Otherwise the result is true when
     * the monitor is active with level 10 or more; else the threshold, capped at 100, must not
     * exceed the level. Example: threshold 20 and level 15 give true if active, false if not.
     * Threshold 150 needs level 100.
     */
    public boolean isQuotaAvailable() {
        int quota = settings.getBatteryThreshold();
        int power = batteryMonitor.getStatus();
        if (quota < 0) {
            return false;
        } else if (quota == 0) {
            return true;
        } else {
            if (batteryMonitor.isActive() && power >= 10) {
                return true;
            }
        }
        return Math.min(100, quota) <= power;
    }

    /**
     * An object implementing several observer interfaces is removed from each matching list.
     */
    public void removeObserver(Observers.IObserver observer) {
        if (observer instanceof Observers.IQueueObserver) {
            removeQueueObserver((Observers.IQueueObserver) observer);
        }
        if (observer instanceof Observers.IEngineObserver) {
            removeEngineObserver((Observers.IEngineObserver) observer);
        }
        if (observer instanceof Observers.IBackplaneObserver) {
            removeBackplaneObserver((Observers.IBackplaneObserver) observer);
        }
        if (observer instanceof Observers.IConnectivityObserver) {
            removeConnectivityObserver((Observers.IConnectivityObserver) observer);
        }
    }

    /**
     * Only sets the internal retry limit to 4.
     */
    public void stopDownloads() {
        backplaneManager.getInternalSettings().setRetryLimit(4);
    }

    /**
     * Validates the URL and user id on the caller's thread, then runs reconfigureBackplane on a
     * new thread because it can block on the flush wait. Keys and external id may be empty.
     */
    public void start4(final URL backplaneUrl, final String userId, final String externalId, final String publicKey, final String privateKey, final IPushRegistrationObserver registrationObserver) {
        if (backplaneUrl == null) {
            throw new IllegalArgumentException("Startup requires a backplane URL");
        }
        if (TextUtils.isEmpty(userId)) {
            throw new IllegalArgumentException("Startup requires a user id");
        }
        new Thread(() -> VirtuosoContentBox.this.reconfigureBackplane(publicKey, privateKey, userId, backplaneUrl, externalId, registrationObserver)).start();
    }

    public double getSpeed() {
        return assetManager.getStorageUsed();
    }

    /**
     * Codes: 0 connected, 1 disconnected, 2 changed; any other code reaches no observer.
     */
    void notifyConnectivityObservers(int callback, INetworkCapabilities networkCapabilities) {
        synchronized (connectivityLock) {
            for (final Observers.IConnectivityObserver observer : connectivityObservers) {
                switch (callback) {
                    case 0:
                        observer.networkConnected(networkCapabilities);
                        break;
                    case 1:
                        observer.networkDisconnected(networkCapabilities);
                        break;
                    case 2:
                        observer.networkChanged(networkCapabilities);
                        break;
                }
            }
        }
    }
    /**
     * An object implementing several observer interfaces is added to each matching list.
     */
    public void addObserver(Observers.IObserver observer) {
        if (observer instanceof Observers.IQueueObserver) {
            addQueueObserver((Observers.IQueueObserver) observer);
        }
        if (observer instanceof Observers.IEngineObserver) {
            addEngineObserver((Observers.IEngineObserver) observer);
        }
        if (observer instanceof Observers.IBackplaneObserver) {
            addBackplaneObserver((Observers.IBackplaneObserver) observer);
        }
        if (observer instanceof Observers.IConnectivityObserver) {
            addConnectivityObserver((Observers.IConnectivityObserver) observer);
        }
    }


    public boolean isConnectionAllowed() {
        // The quota decision is delegated to CommonUtil using both settings objects.
        return CommonUtil.hasQuotaAvailable(settings, settingsStore);
    }

    /**
     * Check if storage permissions are present.
     *
     * This method is only relevant when the storage path is given in the external memory.
     *
     * @return <code>true</code> if we are allowed to write to this directory; else <code>false</code>
     */
    public boolean hasStoragePermission() {
        // When isAutoDownload is false, the permission is not checked and the result is true.
        return !settings.isAutoDownload() || ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED;
    }

    public boolean isReadyToStart() {

        // A null networkInfo counts as ready.
        if (networkInfo == null) {
            return true;
        }

        return CommonUtil.isStorageAvailable(networkInfo);
    }

    /**
     * Returns <code>true</code> while the downloaded asset count is below the
     * configured maximum and the current download is not blocked with status 13.
     *
     * @return a <code>boolean</code> value
     */
    public boolean isDownloadLimitReached() {
        // reached starts true and becomes false once the asset count reaches the maximum. With a
        // maximum of 0 or less, the count is never read. Example: a maximum of 5 with 5 assets
        // gives false.
        boolean reached = true;

        long iMaxDownloads = backplaneManager.getInternalSettings().getMaxPermittedDownloads();
        if (iMaxDownloads > 0) {
            long iDownloads = 0;
            Cursor c = null;
            try {
                c = assetManager.getAssetRepository().queryAll();
                // A failed query leaves the count at 0, so the result stays true.
                iDownloads = (long) c.getCount();
            } catch (Exception e) {
                Logger.warn("Query issue getting downloaded asset count", e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            if (iDownloads >= iMaxDownloads) {
                reached = false;
            }
        }

        // Even below the maximum, a current asset whose download attempts equal 13 makes the
        // result false.
        if (reached) {
            IIdentifier asset = assetManager.getQueue2().getCurrentIdentifier();
            if (asset != null && ((IAsset) asset).getDownloadAttempts() == 13) {
                return false;
            }
        }

        return reached;
    }

    public IAssetManager getAssetManager() {
        return assetManager;
    }

    public IServer getServer() {
        return backplaneManager;
    }

    public int runDiagnostics() {
        isQuotaAvailable();
        isStorageReady();
        isConnectionAllowed();
        isDownloadLimitReached();
        isReadyToStart();

        if (settings.isAutoDownload()) {
            TextUtils.isEmpty(CommonUtil.StoragePaths.getMediaPath(appContext, settings.getDestinationPath(), settings.isAutoDownload()));
            appContext.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        return 0;
    }
}
