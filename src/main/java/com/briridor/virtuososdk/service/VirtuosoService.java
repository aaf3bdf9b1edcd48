/*
 * Runs an Android service that owns the download engine and decides when the process holds
 * foreground status for downloading. Start intents set up foreground mode and the downloader.
 * Broadcasts from the client package reach ApiReceiverHandler or ServiceNotificationHandler
 * through ServiceMessageReceiver, and content URI changes reach the downloader through
 * DownloadContentObserver. Foreground status is reference counted in activeForegroundCount:
 * startForegroundService adds a hold, and leaveForeground drops one and calls stopForeground once
 * none is left, while foregroundActive marks whether the downloading side owns a hold. The
 * downloader is created and released under the single-permit downloaderLock, and a bound download
 * runs as a CompositeDownloadFuture guarded by taskLock that ItemBundleDownloader completes when
 * the queue empties or downloading stops.
 */
package com.briridor.virtuososdk.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.util.concurrent.ListenableFuture;
import com.briridor.common.comms.ServerComms;
import com.briridor.common.comms.data.DownloadSettingsRequestInfo;
import com.briridor.common.comms.internal.ServerResponse;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.VersionStrings;
import com.briridor.virtuososdk.ads.AdImpressionSender;
import com.briridor.virtuososdk.ads.AdRefreshWorker;
import com.briridor.virtuososdk.ads.vast.AdMediaFetcher;
import com.briridor.virtuososdk.autodownload.PlaylistWorker;
import com.briridor.virtuososdk.backplane.ScheduledRequestWorker;
import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IDownloadDevice;
import com.briridor.virtuososdk.client.IForegroundNotificationProvider;
import com.briridor.virtuososdk.client.builders.AssetParams;
import com.briridor.virtuososdk.database.impl.provider.AdVideoColumns;
import com.briridor.virtuososdk.diagnostics.BackplaneMonitor;
import com.briridor.virtuososdk.diagnostics.ConnectivityChecker;
import com.briridor.virtuososdk.diagnostics.ConnectivityMonitor;
import com.briridor.virtuososdk.diagnostics.NetworkInfoAdapter;
import com.briridor.virtuososdk.diagnostics.StatusSource;
import com.briridor.virtuososdk.download.DownloadEngine;
import com.briridor.virtuososdk.download.DownloadItemProvider;
import com.briridor.virtuososdk.download.FastPlayDownloadManager;
import com.briridor.virtuososdk.download.IntentBroadcaster;
import com.briridor.virtuososdk.drm.DrmRefreshWorker;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.impl.AssetListAdapter;
import com.briridor.virtuososdk.internal.impl.BroadcastReceiverMessageHandler;
import com.briridor.virtuososdk.internal.impl.LicenseManagerProvider;
import com.briridor.virtuososdk.internal.impl.SettingsConfig;
import com.briridor.virtuososdk.internal.impl.binding.CompositeDownloadFuture;
import com.briridor.virtuososdk.internal.impl.binding.ServiceBinder;
import com.briridor.virtuososdk.internal.impl.workmanager.WorkScheduler;
import com.briridor.virtuososdk.internal.interfaces.AssetCreator;
import com.briridor.virtuososdk.internal.interfaces.EngServerSettings;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;
import com.briridor.virtuososdk.internal.interfaces.EngineAssetManager;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;
import com.briridor.virtuososdk.internal.interfaces.download.AssetEventListener;
import com.briridor.virtuososdk.internal.interfaces.download.AsyncCallback;
import com.briridor.virtuososdk.internal.interfaces.download.CleanupListener;
import com.briridor.virtuososdk.internal.interfaces.download.DownloadController;
import com.briridor.virtuososdk.internal.interfaces.download.Lifecycle;
import com.briridor.virtuososdk.internal.interfaces.playlist.PlaylistController;
import com.briridor.virtuososdk.manager.AutoDeleteManager;
import com.briridor.virtuososdk.manager.ExpiryWorker;
import com.briridor.virtuososdk.manager.IntegrityScanThread;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.ServiceClock;
import com.shared.core.DrmInitializer;
import app.clock.Logger;
import app.clock.NetworkConfig;
import app.media.MediaStorage;
import app.download.model.PushSessionState;
import app.storage.EventStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Service hosting the download engine, backplane registration and the foreground
 * notification state of the SDK.
 */
public class VirtuosoService extends Service implements Lifecycle, AssetEventListener, EngServerSettings.SettingsListener {

	/**
	 * No code in this class assigns these collaborators before use, and storageMonitor,
	 * downloadEvents, deviceStateManager, dataUsageTracker and the monitors below are handled the
	 * same way; they are expected to be filled by the injectService call in onCreate, so nothing
	 * may read them earlier.
	 */
	AssetCreator manifestManager;
	EngSettings settings;
	EngServerSettings deviceRegistry;		
    /**
     * Set by createDownloader or by the rebuild callback in handleSettingChange, and set back to
     * null by releaseDownloader; readers elsewhere copy it into a local first, because another
     * thread can null it between a check and a call.
     */
    DownloadController downloader = null;
    /**
     * Wraps the current downloader and is replaced whenever the downloader is replaced, so it
     * never outlives the engine it was built on.
     */
    AsyncCallback fastPlayManager = null;	
	SettingsRegistry registry;
	PlaylistController workerHelper;
	/**
	 * Created in onCreate after injection, because its constructor passes the injected settings,
	 * registry, device manager and storage monitor to the base class.
	 */
	ItemBundleDownloader itemBundleDownloader;
	EngineAssetManager deviceManager;		
    
	/**
	 * An item bundle provider specific to the service. Besides providing the next item it
	 * moves the service into or out of the foreground as the queue empties or downloading
	 * becomes unavailable, and completes a pending background download task.
	 */
	class ItemBundleDownloader extends DownloadItemProvider
	{
		/**
		 * Must be built only after injectService has run, since the base class receives the
		 * service's injected fields at construction time.
		 */
		public ItemBundleDownloader()
		{
			super(VirtuosoService.this.getApplicationContext(), VirtuosoService.this.deviceManager, VirtuosoService.this.settings, VirtuosoService.this.registry, VirtuosoService.this.storageMonitor);
		}
		/**
		 * Takes the next bundle from the base class and, under taskLock, adjusts the foreground
		 * state in one of three cases: the queue is empty after this bundle, downloading is
		 * allowed (getRetryLimit() is 1 and isDownloadEnabled()), or downloading is not allowed.
		 * It returns null instead of the bundle only in the allowed case, when the foreground
		 * could not be taken and no bound download task is running, so the downloader stops rather
		 * than running unattended.
		 */
		@Override
		public Bundle getItemBundle() {
			final int apiVersion = Build.VERSION.SDK_INT;
			// The base call comes first; the branches below then read the inherited
			// noMoreItemsAfterItemBundle flag for the bundle just taken.
			Bundle ret = super.getItemBundle();
			boolean callStopFG = false;
			boolean successfulRelease = false;
			
			// Shares taskLock with startDownloadTask and moveDownloadToForeground, so the
			// decisions here about downloadTask do not interleave with its creation or completion
			// there.
			synchronized ((VirtuosoService.this.taskLock)) {
				if (noMoreItemsAfterItemBundle) {
					if (foregroundActive.get()) {
						if (apiVersion >= 21) {
							if (Logger.isLevelEnabled(Log.DEBUG)) {
								Logger.debug("-getItemBundle: in foreground check");										
							}
							clearNotification(); // No items in the download queue -- stop notification
							// The compareAndSet lets only one releaser drop the downloading side's
							// hold; a second thread that reaches this point finds the flag already
							// false and decrements nothing.
							successfulRelease = foregroundActive.compareAndSet(true, false);											
							if (successfulRelease) {
								// Worked counts: 1 becomes 0 and the foreground stops; 0 becomes
								// -1, is reset to 0 and the foreground still stops; 2 becomes 1
								// and the foreground stays for the other holder, such as
								// ApiReceiverHandler while it is in the middle of handling a
								// broadcast.
								int lockCount = activeForegroundCount.decrementAndGet();
								if (lockCount <= 0) {	
									activeForegroundCount.compareAndSet(-1, 0);
									callStopFG = true;	
								} else {
									if (Logger.isLevelEnabled(Log.DEBUG)){ 
										Logger.debug("-getItemBundle: not stopping foreground, activeForegroundCount: "+activeForegroundCount.get()); 
									}
								}															
							}
							// stopForeground(true) also removes the notification, so the decision
							// and the removal happen together under taskLock.
							if (callStopFG) {
								stopForeground(true);
								if (Logger.isLevelEnabled(Log.DEBUG)){ 
									Logger.debug("-getItemBundle: stop foreground"); 
								}
							}							
						}
					} else if (VirtuosoService.this.downloadTask != null){						
						// No items in the download queue and service executing only on bind - complete download
						VirtuosoService.this.downloadTask.complete(new ServiceBinder.BindResult(0, "Downloads complete")); 
					} else if (!foregroundModeAvailable.get()) {
		               	Logger.warn("No more items in item bundle was received when the service is not in foreground or background mode");              
					}					
				} else if (VirtuosoService.this.deviceRegistry.getRetryLimit() == 1
						&& VirtuosoService.this.deviceRegistry.isDownloadEnabled()) {
					// Downloading is allowed here, so while items remain the service tries to hold
					// the foreground for the downloader, or hands the download to background work
					// when it cannot.
					if (foregroundModeAvailable.get()) {
						// Below API 21 this class does not manage the foreground, and the bundle
						// passes through unchanged.
						if (apiVersion < 21) {
							return ret;
						}
						DownloadController current = VirtuosoService.this.downloader;
						// With background-on-pause enabled, a missing downloader or one whose
						// getErrorCount() is 2 leaves the foreground alone and still returns the
						// bundle.
						if ((current == null || current.getErrorCount() == 2) && VirtuosoService.this.settings.isBackgroundOnPauseEnabled()) {
							return ret;
						}
						// When the flag is already set, the downloading side already owns a hold,
						// so no second hold is taken.
						if (!foregroundActive.compareAndSet(false, true)) {
							return ret;
						}
						// With force false, startForeground is called only when the count was 0;
						// an existing hold elsewhere makes this return true without restarting the
						// foreground.
						if (startForegroundService(false)) {
							if (Logger.isLevelEnabled(Log.DEBUG)){ 
								Logger.debug("-getItemBundle: start foreground"); 
							}
							return ret;
						}
			        	if (Logger.isLevelEnabled(Log.DEBUG)){ 
			        		Logger.debug("-getItemBundle: foreground unavailable, overriding to null bundle"); 
			        	}				        								
						// A failed start has already dropped its own hold and cleared
						// foregroundModeAvailable inside startForegroundService; the flag is reset
						// here and the work is rescheduled as a background download, and the null
						// bundle below stops the current downloader.
						foregroundActive.compareAndSet(true, false);	// foreground mode not available                   
						WorkScheduler workScheduler = new WorkScheduler(true);
						workScheduler.scheduleDownloadInBackground();
					} else {
						// This is a background download, so process immediately and return valid bundle
						if (VirtuosoService.this.downloadTask != null)
						{
							// A bound background download is running (downloadTask set), so the
							// downloader may keep going without the foreground.
							if (Logger.isLevelEnabled(Log.DEBUG)) {
								Logger.debug("Background download starting downloader on item bundle");
							}
							return ret;
						}
		               	Logger.warn("Cancelling downloader being provided item bundle when the service is not in foreground or background mode");
					}
					// Reached only when the foreground start failed, or when no foreground mode
					// exists and no bound task is running.
					ret = null;
				} else {
					// downloading is not available
					if (foregroundActive.get()) {
						// Same release sequence as the empty-queue branch: clear the event notice,
						// give back the downloading side's hold once, and stop the foreground when
						// the count reaches zero; a bound task is instead completed with
						// "Downloads disabled".
						if (apiVersion >= 21) {
							if (Logger.isLevelEnabled(Log.DEBUG)){ 
								Logger.debug("-getItemBundle: download not available"); 
							}
							clearNotification();
							successfulRelease = foregroundActive.compareAndSet(true, false);
							if (successfulRelease) {
								int lockCount = activeForegroundCount.decrementAndGet();
								if (lockCount <= 0) {
									activeForegroundCount.compareAndSet(-1, 0);
									callStopFG = true;	
								} else {
									if (Logger.isLevelEnabled(Log.DEBUG)){ 
										Logger.debug("-getItemBundle: not stopping foreground, activeForegroundCount: "+activeForegroundCount.get()); 
									}
								}															
							}
							if (callStopFG) {
								stopForeground(true);
								if (Logger.isLevelEnabled(Log.DEBUG)){ 
									Logger.debug("-getItemBundle: stop foreground"); 
								}
							}
						}
					} else if (VirtuosoService.this.downloadTask != null){
						VirtuosoService.this.downloadTask.complete(new ServiceBinder.BindResult(0, "Downloads disabled"));						
					}									
				}	
				return ret;				
			}						
		}				
	}
	
	/**
	 * Refreshed and queried for available bytes by hasStorageSpace and handleTick, and refreshed
	 * again on the engine's onDestroy2 callback.
	 */
	ServiceClock storageMonitor;

	/**
	 * Read from the SDK settings in onCreate, which throws if it is empty; it prefixes every API
	 * broadcast action and serves as the content authority for DownloadContentObserver.
	 */
	String clientPackage;
		
	/**
	 * Taken from the BackplaneMonitor singleton in onCreate and set to null in releaseResources,
	 * after which listener calls on it would throw.
	 */
	private BackplaneMonitor backplaneMonitor = null;
	ConnectivityMonitor connectivityMonitor;
	DownloaderEventRelay downloaderListener;
	DownloadContentObserver contentObserver;
	StatusSource powerMonitor;			
	IntentBroadcaster downloadEvents;
	EventStore deviceStateManager;
	AdMediaFetcher vastAdManager;

	// Static Handler set
	private static Handler delayedHandler = null;
	/**
	 * Static and shared by every instance; ServiceMessageReceiver dispatches through it, and
	 * registerReceivers clears it and registers this instance's two handlers.
	 */
	private static final BroadcastReceiverMessageHandler receiverHandler = new BroadcastReceiverMessageHandler();

	// Download enabled flag of a registration waiting for the user to be set
	private static boolean pendingDownloadEnabled = false;

	/**
	 * Set in handleStart when a start intent shows that the service may run in the foreground or
	 * in legacy mode; cleared when startForeground throws and in onDestroy. Being static, it
	 * outlives a single service instance within the process.
	 */
	static final AtomicBoolean foregroundModeAvailable = new AtomicBoolean( false );
	/**
	 * Marks whether the downloading side owns one hold in activeForegroundCount; most paths flip
	 * it with compareAndSet before taking or dropping that hold, so the flag and the count change
	 * together.
	 */
	final static AtomicBoolean foregroundActive = new AtomicBoolean( false );
	
	// Number of holders of the foreground state
	static final AtomicInteger activeForegroundCount = new AtomicInteger(0);	

	// Binder for providing service communication	
	private final BackgroundDownloadBinder downloadBinder = new BackgroundDownloadBinder();
	
	/**
	 * Both handlers are built in onCreate before registerReceivers registers them with the shared
	 * receiverHandler.
	 */
	private ApiReceiverHandler apiHandler;
	private ServiceNotificationHandler notificationHandler;	
	
	/**
	 * Reset in onCreate, enabled or disabled on each connectivity change and stopped in
	 * releaseResources; getOffset2 supplies the current time in seconds for the cell quota
	 * computation.
	 */
	PushSessionState dataUsageTracker;			

	// Thread of an outstanding registration or unregistration request
	private volatile Thread registrationThread;
			
	//	The current notice to show
	Notification foregroundNotice = null;
	
	//	The notice building class (user provided)
	private IForegroundNotificationProvider notificationProvider = null;
		
	// The startup notification and the notification id that we are currently using as foreground
	private static Notification foregroundNotification = null;
	/**
	 * Holds -1 until postForegroundNotification records an id; updateForegroundNotification
	 * re-posts under this id, while startForegroundService passes 101 to startForeground.
	 */
	private static AtomicInteger foregroundNotificationId = new AtomicInteger(-1);
	
	// Lock object for download task
	private final Object taskLock = new Object();
	
	// Task to complete upon binding for download
	CompositeDownloadFuture downloadTask = null;
	
	// Messenger for observers of the manifest parser
	private Messenger parserMessenger;
	
	// Runs the completion listener of the download task
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	
	// Task to reset cellular download count
    private CellQuotaResetTask quotaResetTask;
    /**
     * A single permit taken with a timed tryAcquire by createDownloader and releaseDownloader (250
     * ms) and by handleSettingChange (500 ms), so none of them blocks indefinitely; on timeout the
     * first two skip their work, while handleSettingChange proceeds and releases only what it
     * acquired.
     */
    final Semaphore downloaderLock = new Semaphore (1);
	
	/**
	 * Copied from the autoDownloadEnabled setting; it gates playlist processing on Wi-Fi
	 * connectivity and the playlist resume on startup.
	 */
	private boolean playlistEnabled;

	/**
	 * Set by handleStart, and cleared in onDestroy and when startForeground fails; onBind reads it
	 * to decide whether to ask for a restart.
	 */
	private final AtomicBoolean serviceStarted = new AtomicBoolean(false);
	/**
	 * Wall-clock milliseconds of the last startup dispatch in handleStart; it limits the startup
	 * jobs to one run per hour for a running service.
	 */
	private Long lastStartupTime = 0L;
		
	// Manage ads operations based on configuration in client
	boolean adsEnabled = false;
	
	/**
	 * Bound to the main looper in onCreate; it carries delayed posts and is the Handler given to
	 * DownloadContentObserver, so observer callbacks run on the main thread.
	 */
	private Handler mainHandler = null;
	
	/**
	 * Create a registration request for a Backplane that will perform initial communications
	 * on a background thread.
	 * @param downloadEnabled True if downloads should be resumed after a successful registration
	 * @param user The user expected to be set before registering. If it is not set yet,
	 * registration waits for the user loaded observer.
	 */
	protected void registerBackplane(final boolean downloadEnabled, final String user) {
		// Only one registration or deregistration thread may be outstanding. The thread clears
		// this field as the first step of its run, so a new request is accepted as soon as the
		// previous thread starts running, not when it finishes.
		if (registrationThread != null) {
			Logger.warn("registration requst outstanding");
			return;		
		}
		
		// A value above zero skips registration: downloads are resumed if asked, a forced sync is
		// requested, and the client is sent a success broadcast with callback type 2, reason code
		// 0 and did_fail false.
		final int retryLimit = deviceRegistry.getConnectTimeout2();
		if (retryLimit > 0) {
			if (Logger.isLevelEnabled(Log.DEBUG)) { Logger.debug("client already registered"); }
			if (downloadEnabled) {
				try {
					if (Logger.isLevelEnabled(Log.DEBUG)) { Logger.debug("Backplane startup success with clean start - resuming downloads to reset state"); }
					downloadBinder.resumeDownloads();							
				} catch (RemoteException e) {
					Logger.warn("Resume downloads on clean restart threw exception.", e);
				}
			}
			syncBackplane(true, false);
			
			Bundle b = new Bundle();
			b.putString("com.briridor.virtuososdk.client.pckg", clientPackage);
			b.putInt("backplane_callback_type", 2);
			b.putInt("failure_reason_code", 0);
			b.putBoolean("did_fail", false);			
			NetworkConfig.BroadcastSender.sendBroadcast(clientPackage + ".virtuoso.intent.action.DEVICE_REGISTRATION", b, VirtuosoContentBox.ClientMessageReceiver.class);
			return;
		}
		// A value of 0 records an INSTALL wipe and any other value except -2 records a
		// REMOTE_WIPE; for example -1 records REMOTE_WIPE and -2 records nothing.
		if (retryLimit != -2) {
			deviceStateManager.recordWipe(retryLimit == 0 ? EventStore.WipeReason.INSTALL : EventStore.WipeReason.REMOTE_WIPE);
		}
		// Kept in a static field because onChanged reads it later, when the user loaded observer
		// fires on another call.
		VirtuosoService.pendingDownloadEnabled = downloadEnabled;
		// register with the settings registry
		deviceRegistry.addListener(this);			
				
		// Registers at once only when the registry's user equals the expected user; otherwise the
		// listener added above stays in place and onChanged registers as soon as any non-null user
		// appears. A null expected user never matches, so that case always waits for the observer.
		registrationThread = new Thread(new Runnable() {
			@Override public void run() {
				registrationThread = null;
				String nam = deviceRegistry.getUser();
				if (nam != null && nam.equals(user)) {
					deviceRegistry.addListener(null);
					registerDevice(downloadEnabled);
				} else {
					Logger.debug("User not set upon first attempt, waiting on observer");
				}
			}
		});
		registrationThread.start();				
	}
	
	/**
	 * Create an unregistration request that runs on a background thread.
	 */
	protected void deregisterBackplane() {
		// Shares the single outstanding-request guard with registerBackplane.
		if (registrationThread != null) {
			Logger.warn("registration requst outstanding");
			return;		
		}
		
		// Returns early when getRetryLimit() is zero or less, which the log treats as not
		// registered.
		if (deviceRegistry.getRetryLimit() <= 0) {
			Logger.debug("deregistering client not registered no point in going further");
			return;
		}
		registrationThread = new Thread(new Runnable() {
			@Override public void run() {
				registrationThread = null;
				// Pending log events are sent before the unregister request is made.
				ServerComms.sendPendingLogEvents(getApplicationContext());
				try {
					// The "UNREGISTER" sync lock keeps other scheduled requests out while the
					// unregister runs, and the finally block releases it under the same tag even
					// when unregisterDevice throws.
					ScheduledRequestWorker.acquireSyncLock(getApplicationContext(), "UNREGISTER"); 
				
					if (ServerComms.unregisterDevice(getApplicationContext(), false, VirtuosoContentBox.ClientMessageReceiver.class, ServiceMessageReceiver.class)) {		
						if (Logger.isLevelEnabled(Log.INFO)) {
							Logger.info("unregistration complete");
						}
					} else {
						Logger.warn("unregistration failure "); 
					}
				} finally {
					ScheduledRequestWorker.releaseSyncLock(getApplicationContext(), "UNREGISTER");
				}
			}
		});
		registrationThread.start();				
	}

	// Helper that schedules a tick for delayed handler
	private void scheduleTick(long time) {		
		// The service travels in msg.obj because delayedHandler is static; ServiceMessageHandler
		// routes message 1 to handleTick on that instance. delayedHandler is null before onCreate
		// and after releaseResources, so these tick helpers only work in between.
		Message msg = new Message();
		msg.what = 1;
		msg.obj = this;
		delayedHandler.sendMessageDelayed(msg, time);		
	}
	
	// Schedule a default time
	private void scheduleDefaultTick() {
		scheduleTick(5000L);
	}
	
	// Reschedule the time
	private void rescheduleTick(long time) {
		// Cancelling first means removeMessages(1) drops every pending tick, so only the new delay
		// remains.
		cancelTick();
		scheduleTick(time);
	}
	
	// Cancel the pending ticks
	private void cancelTick() {
		delayedHandler.removeMessages(1);
	}
	
	// True if external storage is mounted and the storage monitor reports more than 8e-3 MB
	private boolean hasStorageSpace(String path) {
        
        boolean hasSpace = false;
        
        final String diskStatus = Environment.getExternalStorageState();
        final boolean isMounted = (diskStatus.equals(Environment.MEDIA_MOUNTED));
        
        if (Logger.isLevelEnabled(Log.DEBUG)) { Logger.debug("diskStatus is "+diskStatus); }
        
        storageMonitor.refresh();
        
        // Both conditions must hold: an unmounted external storage gives false whatever the byte
        // count, and a mounted one needs more than 8e-3 MB available after a fresh refresh of the
        // storage monitor.
        hasSpace = isMounted && (CommonUtil.fromBytesToMb(storageMonitor.getAvailableBytes()) > 8e-3);

		return hasSpace;
	}    

    /**
     * Returning false tells Android not to call onRebind when clients bind again.
     */
    @Override	
	public boolean onUnbind (Intent intent){
    	return false;
    }
        
    /**
     * Picks the binder from the intent action: the parser action gets one Messenger over the
     * manifest manager's handler, created on the first bind and reused after that, and the
     * downloader action gets downloadBinder. Only bindings with any other action also check the
     * started state and schedule expiry work.
     */
    @Override	
	public IBinder onBind(Intent intent) {
    	     	
    	// Used to bind is either parser or downloads
    	String iAction = intent.getAction () ;
    	// A missing action is treated as empty and falls through to the default path.
    	if(iAction == null) {
    		Logger.warn("Service binding without a specified intent");              
    		iAction = "";
    	}
    	
    	if (iAction.equals ("com.briridor.virtuososdk.intent.action.OBSERVE_PARSER")) {
    		if (parserMessenger == null) {
    			parserMessenger = new Messenger (manifestManager.getHandler());
    		} 
    		return parserMessenger.getBinder ();
    	} else if (iAction.equals ("com.briridor.virtuososdk.intent.action.RUN_DOWNLOADER")) {
    		return downloadBinder ;
    	}

    	// A bind without a start leaves the service without foreground setup; after 5 s, if still
    	// no start has arrived, a restart broadcast is sent to the service starter class found for
    	// this context.
    	if (!serviceStarted.get()){
    		// bound without having been started, so ask for a restart if still not started after a delay
    		mainHandler.postDelayed( new Runnable() {
				
				@Override
				public void run() {
					if (!serviceStarted.get()) {
						if (Logger.isLevelEnabled(Log.DEBUG)) {
				    		Logger.debug("Sending restart service intent from onBind");	
				    	}
				    	NetworkConfig.BroadcastSender.broadcastAction("virtuoso.intent.action.RESTART_SERVICE", CommonUtil.findServiceStarterClass(VirtuosoService.this.getApplicationContext()));
					}					
				}
			}, 5000L);
    	}
    	
		// Expiry scheduling runs on its own thread so that onBind returns without waiting for it.
		final Context context = getApplicationContext();
		Runnable task = new Runnable() {
			@Override
			public void run() {
				ExpiryWorker.scheduleExpiry(context);
			}
		};
		new Thread(task).start();
		
		// return a download binder by default.
        return downloadBinder ;
    }
    
    /**
     * The order matters: SDK init, member injection, then the network settings that read the
     * injected settings. The item provider, handlers and receivers all use injected members, so
     * they come after. The DRM initializer's callback adds the relay listeners once DRM setup has
     * completed.
     */
    @Override
    public void onCreate() {
    	super.onCreate ();
    	if (Logger.isLevelEnabled(Log.VERBOSE)) { Logger.verbose("In VirtuosoService onCreate"); }
    	// Written with android.util.Log at warning level, so the version line appears whatever the
    	// Logger level is.
    	Log.w("cncsdk.init", "VirtuosoSDK Service version: " + getString(VersionStrings.version) + " build date: " + getString(VersionStrings.build_date));
    	mainHandler = new Handler(this.getMainLooper());
    	Context ctx = getApplicationContext();

    	// initialize the SDK
    	CommonUtil.initializeSdk(ctx);
    	
    	// inject the service members, then set up the network settings
    	CommonUtil.getDiComponent().injectService(this);
    	NetworkConfig.updateNetworkSettings(new SettingsConfig(settings));
    	NetworkConfig.updateFactory(new LicenseManagerProvider());
		NetworkConfig.updateClientSettings(new AssetListAdapter(deviceManager));
		MediaStorage.instance.initialize();
		
    	// monitor tool
    	backplaneMonitor = BackplaneMonitor.getInstance();    	
    	// Create the drm manager
    	final VirtuosoService service = this;
    	// The lambda captures ctx and the service so that restartAfterStartupCallback can run
    	// whenever DrmInitializer signals completion.
    	DrmInitializer.initialize(ctx, () -> service.restartAfterStartupCallback(ctx) );
    	
    	dataUsageTracker.reset();
    	
    	// create the receiver handlers
    	apiHandler = new ApiReceiverHandler();
    	notificationHandler = new ServiceNotificationHandler();
    	
    	// create and set up the external service api.
    	downloadBinder.setService(this);
    	
		// get the client package
		CommonUtil.SdkSettings config = CommonUtil.getSdkSettings();
		clientPackage = config.clientPackage;

		adsEnabled = config.adSupportEnabled;
		playlistEnabled = config.autoDownloadEnabled;
		
		// Without a client package every action in registerReceivers would lose its prefix, so
		// startup aborts with a RuntimeException instead.
		if (TextUtils.isEmpty(clientPackage)){
			throw new RuntimeException("cannot retrieve client. was the metadata for com.briridor.virtuososdk.client.pckg specified in the manifest under application?");
		}
		    	
		// kick off the connectivity checks etc.
		updateNetworkInfo();
    	// This service receives the engine's lifecycle callbacks (onStart2, onStop, onDestroy2)
    	// and asset events (onEvent) through downloadEvents.
    	downloadEvents.setLifecycleListener(this);
		downloadEvents.setAssetEventListener(this);
      
		// set up the download item manager and its default timed delay
		itemBundleDownloader = new ItemBundleDownloader();	
		// A new Handler() binds to the looper of the calling thread, which for onCreate is the
		// main thread; the static field is replaced on each onCreate.
		delayedHandler = new ServiceMessageHandler();
		// register receivers
		registerReceivers();	
		
		// check the private intent filter
		checkPrivateIntentFilter();
		
		// In a thread, refresh cookies and the scheduled workers
		new Thread(() -> service.refreshOnStartup()).start();
	}
    
    /**
     * A private service instance must not declare the public service start action; exits the process if it does.
     */
    private void checkPrivateIntentFilter(){
    	// On its own thread, and only when the service is not exported: it queries the services
    	// that answer Common.serviceStartAction, and if any of them belongs to this package the
    	// whole process exits with System.exit(0).
    	Runnable checkTask = new Runnable() {			
			@Override
			public void run() {
				if (!CommonUtil.isServiceExported(getApplicationContext())){
					Intent i = new Intent();
					i.setAction(Common.serviceStartAction);
					PackageManager pm = getApplicationContext().getPackageManager();
					List<ResolveInfo> l =  pm.queryIntentServices(i, 0);
					for(ResolveInfo r : l){
						String pckg = r.serviceInfo.packageName;
						if (pckg != null && pckg.equals(getApplicationContext().getPackageName())){
							if (Logger.isLevelEnabled(Log.INFO)) { Logger.info("Illegal: private virtuoso must not declare intent filter action + : " + Common.serviceStartAction); }
							// not much point in allowing this service to continue. Developer needs to remove the filter
							System.exit(0);
						}
					}
				}
			}
		};
		new Thread(checkTask).start();   	
    }
    
    // Resets the cellular quota now if the last reset is at least a week old, otherwise schedules the reset
    private void scheduleCellQuotaReset(){
    	
    	// One task instance is kept, so removeCallbacks and postDelayed always refer to the same
    	// Runnable.
    	if (quotaResetTask == null) {	
    		quotaResetTask = new CellQuotaResetTask();
    	}
    	
    	// Both times are in seconds and 604800 is one week. Example: time 1,000,000 with resetTime
    	// 300,000 gives 395,200 ≥ 300,000, so the reset runs now; with resetTime 500,000 the reset
    	// is posted after (500,000 + 604,800 − 1,000,000) = 104,800 s, that is 104,800,000 ms. A
    	// stored 0 resets immediately once time reaches 604,800.
    	long time = dataUsageTracker.getOffset2();
    	// The last time it was set, or 0
    	long resetTime = settings.getCellQuotaResetTime();
    	
    	 // If 7 days ago was greater then the resetTime, set up the reset immediately.
        if ((time - 604800L) >= resetTime) {
        	// resetCellQuota also posts the next reset one week later.
        	resetCellQuota(quotaResetTask, true);
        } else {
        	mainHandler.removeCallbacks(quotaResetTask);
        	mainHandler.postDelayed(quotaResetTask, (resetTime+604800L-time)*1000L);
        }		
	}
            
    /**
     * Update the connectivity log object on the network info.   
     */
	private void updateNetworkInfo() {
    	
    	// Runs on a new thread; a null ConnectivityManager skips the update, and the wrap result
    	// is not kept here.
    	Runnable networkInfoTask = new Runnable() {
			
			@Override
			public void run() {
				ConnectivityManager conn = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				if (conn == null) {
					return;
				}
				NetworkInfoAdapter.wrap(conn.getActiveNetworkInfo());
			}
		};
		// execute on a spawned thread
		new Thread(networkInfoTask).start();		
	}
		
	/**
	 * Register the intents handled by the service receivers
	 */
	private void registerReceivers() {
		
		if (Logger.isLevelEnabled(Log.DEBUG)) { Logger.debug("Register Receivers"); }
		// Called from onCreate and again from the downloader rebuild callback in
		// handleSettingChange; the shared static handler is cleared before this instance's
		// handlers and actions are registered.
		BroadcastReceiverMessageHandler handler = receiverHandler;
		handler.clear();
		
		notificationHandler.registerIntent(new Intent("virtuoso.intent.action.SERVICE_NOTIFICATION_UPDATE"));			
		// Every API action carries the client package as a prefix, which ApiReceiverHandler checks
		// and strips along with the following dot; the notification update action is not prefixed.
		apiHandler.registerIntent(
				new Intent(clientPackage + ".virtuoso.intent.action.SETTING_CHANGED"),
				new Intent(clientPackage + ".virtuoso.intent.action.BACKPLANE_UPDATED"),
				new Intent(clientPackage + ".virtuoso.intent.action.ASSET_DELETED"),
				new Intent(clientPackage + ".virtuoso.intent.action.ASSET_EXPIRED"),
				new Intent(clientPackage + ".virtuoso.intent.action.DISABLE_DOWNLOAD_REQUEST"),
				new Intent(clientPackage + ".virtuoso.intent.action.ENABLE_DOWNLOAD_REQUEST"),			
				new Intent(clientPackage + ".virtuoso.intent.action.NAME_CHANGE_REQUEST"),
				new Intent(clientPackage + ".virtuoso.intent.action.BACKPLANE_DEREGISTER_REQUEST"),
				new Intent(clientPackage + ".virtuoso.intent.action.BACKPLANE_STARTUP_REQUEST"),
				new Intent(clientPackage + ".virtuoso.intent.action.ACTION_DEREGISTER_DEVICE_REQUEST"),
				new Intent(clientPackage + ".virtuoso.intent.action.ACTION_HTTP_SERVER_DOWNLOADED_FILE"),
				new Intent(clientPackage + ".virtuoso.intent.action.EXTERNAL_ID_CHANGE_REQUEST"),
				new Intent(clientPackage + ".virtuoso.intent.action.DEVICE_UNREGISTRATION")
				);
		handler.registerMessageHandler(apiHandler, notificationHandler);
		Logger.log("Register Receivers complete");
	}
	
    @Override
    public void onLowMemory() {
    	Logger.warn("Service: OnLowMemory()");
    	super.onLowMemory ();
    }

    @Override
    public void onRebind (Intent intent) {
    	if (Logger.isLevelEnabled(Log.VERBOSE)) { Logger.verbose("onRebind"); }
    	super.onRebind (intent) ;    	
    }
    
    /**
     * The legacy entry point and onStartCommand both delegate to handleStart, so the start logic
     * is the same on every API level.
     */
    @Override
    public void onStart(Intent intent, int startId) {
    	handleStart(intent);
    }
    
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
		handleStart(intent);
    	// START_STICKY lets the system recreate the service with a null intent, which handleStart
    	// turns into a restart broadcast.
    	return Service.START_STICKY;
    }

	/**
	 * Sets up the foreground mode and the downloader from a start intent, runs the startup jobs at
	 * most hourly, then reconciles the foreground holds with the downloader's getErrorCount()
	 * status.
	 */
	private void handleStart(Intent _intent) {
		boolean startForegroundSuccess;

		if( Logger.isLevelEnabled(Log.VERBOSE) ) { Logger.verbose("onStart(): Entering the onStart method"); }

		// A null intent comes from a sticky restart by the OS; the restart broadcast, carrying the
		// client package as authority, is sent only when a starter class exists for this context.
		if (_intent == null) {
			if( Logger.isLevelEnabled(Log.INFO) ) { Logger.info("c): Intent is null: not starting service"); }			
			// We only restart if our class can be found as a starter candidate (not private context).
			Class<? extends VirtuosoServiceStarter> cls = CommonUtil.findServiceStarterClass(getApplicationContext());
			if (cls != null) {
				if( Logger.isLevelEnabled(Log.DEBUG) ) { Logger.debug("Trying to restart the service with boot intent after restart by OS"); }
				Bundle e = new Bundle();
				e.putString("virtuoso.intent.extra.AUTHORITY", clientPackage);
				NetworkConfig.BroadcastSender.sendBroadcast("virtuoso.intent.action.RESTART_SERVICE", e, cls);
			}
			return;
		} 

		// Manifest parsing requests skip all the foreground, downloader and startup work below.
		if( _intent.getBooleanExtra( "manifest_parsing", false ) ) {
			handleManifestParsing(_intent);
			return;
		}

		// Every other start replaces the static startup notification with whatever this intent
		// carries, which can be null.
		foregroundNotification = ForegroundNotificationReceiver.getForegroundNotification(_intent);
		// getAndSet returns the previous value, so wasStarted is false on the first start after
		// onCreate or after a startForeground failure cleared the flag.
		boolean wasStarted = serviceStarted.getAndSet(true);
		final int apiVersion = Build.VERSION.SDK_INT;
		
		// With API 21+ and a notification, foreground mode becomes available and the downloading
		// side takes its flag; startForegroundService(true) then calls startForeground and adds a
		// hold even when the flag was already set.
		if (apiVersion >= 21 && (foregroundNotification != null)) {
			if (Logger.isLevelEnabled(Log.VERBOSE)) { Logger.verbose("+ onStart(): starting the Foreground service with notifications"); }
			if (foregroundModeAvailable.compareAndSet(false, true)) { 							
				Logger.debug("onStart(): service operating with foreground mode available");	
			}
			startForegroundSuccess = foregroundActive.compareAndSet(false, true); 

			//	Make sure that we are in foreground service mode for download			
			startForegroundService(true);
			if( Logger.isLevelEnabled(Log.DEBUG) ) { Logger.debug("- onStart(): started the Foreground service with notifications"); }
		} else {
			// Without a notification, API 26+ leaves foreground mode unavailable, while API 21–25
			// and older devices mark it available as legacy mode.
			if (apiVersion >= 26) {
				Logger.error("- onStart(): Called to start service, but mStartupForegroundNotice is null.  Can't call startForeground!");
			} else if (apiVersion >= 21) {
				Logger.warn("- onStart(): Could not start foreground service, mStartupForegroundNotice is null.");
				if (foregroundModeAvailable.compareAndSet(false, true)) {
					Logger.debug("onStart(): service operating in legacy mode as foreground");
				}	
			} else if (foregroundModeAvailable.compareAndSet(false, true)) {	
				Logger.debug("onStart(): service operating in legacy mode");					
			}
			// Set true in all of these branches, so the status checks below do not call
			// leaveForeground for a hold that was never taken.
			startForegroundSuccess = true;
		}
		
		// Uses id 101, the same id startForegroundService passes to startForeground.
		postForegroundNotification(101);
		
		// In foreground mode the downloader is created if missing, a pending bound task is
		// completed with status 8, fast play is reset, and downloader.clear() runs on a thread;
		// any exception there is ignored, including a null downloader when createDownloader could
		// not get the permit.
		if (foregroundModeAvailable.get()) {
			createDownloader();
			moveDownloadToForeground();
			AsyncCallback currentFastPlay = fastPlayManager;
			if (currentFastPlay != null) {
				currentFastPlay.reset();
			}
			Runnable runTask = new Runnable() {				
				@Override
				public void run() {	
					try {
						downloader.clear();
					} catch (Exception e) {}
				}
			};
			new Thread(runTask).start();	
		}
		
		// The startup jobs run on the first start and then at most once per hour (3,600,000 ms): a
		// start 30 minutes after the last run skips them, one 61 minutes after runs them again.
		if (!wasStarted || ((System.currentTimeMillis() - lastStartupTime) > 3600000L)) {

			lastStartupTime = System.currentTimeMillis();
			
			try {
				// kick off a cleanup of any items that have exceeded their expiry date/time
				Runnable expiryTask = new Runnable() {
					
					@Override
					public void run() {
						ExpiryWorker.enqueueInMultiProcess(getApplicationContext());
					}
				};
				new Thread(expiryTask).start();	
				
				Runnable settingsTask = new Runnable() {
					
					@Override
					public void run() {
						settings.reload();
						deviceRegistry.refresh();
					}
				};
				new Thread(settingsTask).start();	

				// The integrity scan and the auto delete manager are started 5 s later from the
				// main looper, each on its own thread.
				mainHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						new IntegrityScanThread(getApplicationContext(), clientPackage, settings, registry).start();
					}
				}, 5000L);

				mainHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						new AutoDeleteManager(getApplicationContext(), clientPackage, deviceRegistry, settings).start();
					}
				}, 5000L);
				
				manifestManager.setBackground(false);
				
				if (adsEnabled) {
					Runnable adImpressionTask = new Runnable() {			
						@Override
						public void run() {
							AdImpressionSender.queueImpressionsWorker(getApplicationContext(), true);
						}
					};
					new Thread(adImpressionTask).start();
				}
			} catch (IllegalThreadStateException e) {
				Logger.warn("State exception caught while trying to dispatch startup actions", e);
			} 
		}

		// A start intent without an action drops the downloading side's flag and one hold, and
		// returns before any status handling.
		if(_intent.getAction() == null) {
			foregroundActive.compareAndSet(true, false);
			leaveForeground();
			Logger.warn("onStart(): No Action: not starting service");
			return;
		}

		// -1 means no downloader exists, which sends control to the final else branch below.
		int status = -1;			
		if (downloader != null)
		{
			status = downloader.getErrorCount();
		}
		
		// Check status and update foreground state accordingly
		if( Logger.isLevelEnabled(Log.DEBUG) ) { Logger.debug("-onStart(): status is "+status); }							

		// In foreground mode with a downloader: statuses 0, 4 and 2 keep the foreground only when
		// this start took the hold freshly; status 1 with downloading allowed lets checkIdleBundle
		// decide; any other status with downloading allowed releases a hold; downloading not
		// allowed drops the flag and a hold.
		if( foregroundModeAvailable.get() && status >= 0) {
			
			if (status == 0 || status == 4 || status == 2) {
			
				if (status == 2) {
					if( Logger.isLevelEnabled(Log.DEBUG) ) { Logger.debug("-onStart(): run leaveForegroundOnPause"); }	
					// When foregroundActive was already set, the forced start above still added a
					// hold, and leaveForeground gives that extra hold back; for status 2 this
					// happens only when leaveForegroundOnPause did not already release one.
					if (!leaveForegroundOnPause() && !startForegroundSuccess) {
						leaveForeground();
					}
				} else if (!startForegroundSuccess) {
					leaveForeground();
				}	
		 	
			} else if (deviceRegistry.getRetryLimit() == 1 &&
					deviceRegistry.isDownloadEnabled()) {
				
				// Status 1 means the foreground decision is made by getItemBundle, run off this
				// thread by checkIdleBundle.
				if (status == 1) {
					if( Logger.isLevelEnabled(Log.DEBUG)){ Logger.debug("-onStart(): check getItemBundle on idle"); }
					// check Item Bundle in background thread
					checkIdleBundle();					
				} else if (leaveForeground() && Logger.isLevelEnabled(Log.DEBUG)) {
					Logger.debug("-onStart(): stop foreground");
				}
				
			} else {
				foregroundActive.compareAndSet(true, false); 	// download operation is not available
				if (leaveForeground() && Logger.isLevelEnabled(Log.DEBUG)) {
					Logger.debug("-onStart(): download disabled stop foreground");
				}
			}
		} else {
			// With no downloader or no foreground mode, one hold is dropped without calling
			// stopForeground, and -1 is clamped back to 0.
			foregroundActive.compareAndSet(true, false); 	// download operation is not available

			int fl = activeForegroundCount.decrementAndGet();
			if (fl <= 0) {
				activeForegroundCount.compareAndSet(-1, 0);
			} else {
				if( Logger.isLevelEnabled(Log.DEBUG) ) { Logger.debug("-onStart(): not stopping foreground, activeForegroundCount: "+activeForegroundCount.get()); }
			}
		}	
	}
	
	/**
	 * Calls getItemBundle on the looper used by CommonUtil.postToLooper purely for its effect on
	 * the foreground state; the bundle returned is only logged.
	 */
	private void checkIdleBundle() {		
		// check idle item bundle in background thread
		CommonUtil.postToLooper(new Runnable() {				
			@Override
			public void run() {
				try {
					Bundle bundle = itemBundleDownloader.getItemBundle();							
					if (Logger.isLevelEnabled(Log.DEBUG)){ 
						if (bundle != null) {
							Logger.debug("-onStart(): getItemBundle - not stop foreground"); 
						} else {
							Logger.debug("-onStart(): stop foreground on idle");
						}
					}							
				} catch (Exception e) {
					if (Logger.isLevelEnabled(Log.DEBUG)) {
						Logger.debug("Exception encountered while checking for next bundle",e);
					}
				}
			}
		});			
	}
	
	/*
	 * Re-posts the current notice (or the startup notification) while the service holds the foreground
	 * or a download task is active.
	 */
	private void updateForegroundNotification() {		
		// Prefers the event-specific notice over the startup notification.
		try {
			
			Notification notification = null;
			if (foregroundNotice != null) {
				notification = foregroundNotice;
			} else {
				notification = foregroundNotification;
			}
			
			NotificationManager notificationManager = (NotificationManager)
			this.getSystemService(Context.NOTIFICATION_SERVICE);
			// Re-posts only while a bound task exists or a foreground hold is held, so no
			// notification is posted after the foreground has stopped; any exception is logged
			// instead.
			if (notificationManager != null && notification != null && (downloadTask != null || activeForegroundCount.get() > 0)) {
				if (Logger.isLevelEnabled(Log.DEBUG)){
					Logger.debug("Updating notification in service");
				}
				notificationManager.notify(foregroundNotificationId.get(),notification);
			}
		} catch (Exception e2) {
			Logger.error("Failed to update the foreground notification in the Download service. Please check your notification is valid!");
		}
	}

	/**
	 * Dropping the event notice makes the next startForegroundService and
	 * updateForegroundNotification fall back to the startup notification.
	 */
	private void clearNotification() {
		foregroundNotice = null;
	}

	// Loads the notification provider if needed and hands it the startup notification once per notification id
	private void postForegroundNotification(final int notificationId) {
		// Runs on a new thread synchronized on the service. The provider is loaded once, and the
		// startup notification is handed to it only when the id differs from the one recorded.
		// Example: handleStart records 101, a later call with 101 does nothing, and a call with 7
		// hands it over again and records 7; onDestroy resets the id to -1.
		Runnable notificationTask = new Runnable() {
			@Override
			public void run() {
				synchronized (VirtuosoService.this) {
					if (notificationProvider == null) {
						notificationProvider = CommonUtil.getNotificationProvider(VirtuosoService.this);
					}
					if (notificationProvider != null && foregroundNotificationId.get() != notificationId) {
						if (foregroundNotification != null) {
							notificationProvider.setDefaultNotification(foregroundNotification);
						}
						foregroundNotificationId.set(notificationId);
					}
				}
			}
		};
		new Thread(notificationTask).start();
	}

	// Called once the DRM setup has completed
	private void restartAfterStartupCallback(Context context) {
		// A relay with a null controller forwards nothing to a downloader but still drives
		// backplane sync, data usage tracking and playlist processing; createDownloader's
		// registryLoaded callback later swaps in a relay bound to the engine. Nothing is added
		// when releaseResources has already nulled the connectivity monitor.
		if (connectivityMonitor != null) {
			try {
				downloaderListener = new DownloaderEventRelay(context, null);
				connectivityMonitor.addListener(downloaderListener);
				powerMonitor.addListener(downloaderListener);
				backplaneMonitor.addListener(downloaderListener);
				MediaStorage.instance.addListener(downloaderListener);
				scheduleCellQuotaReset();
				CommonUtil.Workers.configure(CommonUtil.getAppContext(), settings.getWorkerOption(), settings.getWorkerValue());
			} catch (Exception e) {
				Logger.debug("Catching exception upon startup callback: " + e.getMessage());
			}
		}
	}
        
	/**
	 * Settings listener callback registered by registerBackplane: once the registry has any
	 * non-null user, registration runs synchronously on the calling thread with the flag saved in
	 * pendingDownloadEnabled.
	 */
	@Override
	public void onChanged() {	
		String nam = deviceRegistry.getUser();
		Logger.debug("In user loaded observer");
		// if we have a valid user now we can register
		if (nam != null) {
			Logger.debug("User set, registering from observer");
			deviceRegistry.addListener(null);	
			registerDevice(pendingDownloadEnabled);
		}
	}
	
    // Helper to maintain singleton reference for delayedHandler
    private static class ServiceMessageHandler extends Handler 
    {
    	/**
    	 * Binds to the looper of the constructing thread, which is the main thread when onCreate
    	 * creates it.
    	 */
    	public ServiceMessageHandler ()
    	{
    		super();
    	}
		
		/**
		 * Message 1 is a storage tick; the target service comes from msg.obj, so the static
		 * handler keeps no field reference to an instance.
		 */
		@Override
		public void handleMessage (Message msg) {
			Object obj;
			switch (msg.what) {
			case 1:
				obj =  msg.obj;
				if (obj != null && obj instanceof VirtuosoService) {
					((VirtuosoService) obj).handleTick(msg);
				}
				break;
			default:
				Logger.error("c[] Wrong message "+msg.what);
				break;
			}
		}
    }

    /**
     * Clear handler state.
     */
    private void clearReceiverState () {
    	// Clears the shared receiver handler; cancelTick is wrapped because delayedHandler may
    	// already be null.
    	receiverHandler.clear();

    	try {
    		cancelTick();
    	} catch (Exception e) { }
    }
    
     /**
     *  Unregisters the current content observer.
     */
    private void unregisterContentObserver2 (){
    	// contentObserver may be null, for example after releaseDownloader, and the resulting
    	// exception is ignored.
    	try {
    		contentObserver.unregisterObservers();		
    	} catch (Exception e) {}
    }

    /**
     * Receivers and resources are released first, then the static foreground state is reset so
     * that a later instance in the same process starts with no holds and redoes the mode decision
     * in handleStart.
     */
    @Override
    public void onDestroy() {
    	if (Logger.isLevelEnabled(Log.VERBOSE)) { Logger.verbose("onDestroy(): Entering the onDestroy method"); }
    		
    	// unregister receivers
    	clearReceiverState();
    	
    	// release internal state/monitors
    	releaseResources();
    	
		// allow running in legacy mode if subsequently started.
		foregroundModeAvailable.set(false);
		
		// disable foreground states
		foregroundActive.set(false);
		// The count is zeroed without stopForeground because the service itself is being
		// destroyed.
		activeForegroundCount.set(0);
		foregroundNotification = null;
		foregroundNotificationId.set(-1);
				
		serviceStarted.set(false);

		super.onDestroy();
    }

	/**
	 * If releaseDownloader cannot get downloaderLock within 250 ms it leaves the downloader set;
	 * the monitors are still stopped and their references nulled.
	 */
	private void releaseResources() {		
		if (downloaderListener != null) {
			backplaneMonitor.removeListener(downloaderListener);
			MediaStorage.instance.removeListener(downloaderListener);
		}
		// stop the backplane monitor
		backplaneMonitor.stop();
 		// stop the connectivity monitor
		connectivityMonitor.release();
		// stop the power monitor
		powerMonitor.release();     
		// stop the downloader
		releaseDownloader();
		manifestManager.release();
		
		// null out some members that hold references
		backplaneMonitor = null;
		connectivityMonitor = null;
		powerMonitor = null;
		itemBundleDownloader = null;
		downloaderListener = null;
		
		// The pending quota task is removed before quotaResetTask is set to null, so no reset
		// fires on a destroyed service.
		mainHandler.removeCallbacks(quotaResetTask);
		// cleanup event relay
		downloadEvents.setAssetEventListener(null);
		downloadEvents.setLifecycleListener(null);
		cancelTick();
		// After this point the tick helpers throw until the next onCreate creates a new handler.
		delayedHandler = null;
		quotaResetTask = null;
		downloadBinder.setService(null);
		dataUsageTracker.stop();
	}
    
	/**
	 * Passes the monitor callbacks on to the downloader and reacts to connectivity changes
	 * (backplane sync and playlist processing).
	 */
	class DownloaderEventRelay implements ConnectivityChecker.PowerListener, ConnectivityMonitor.ConnectivityListener, BackplaneMonitor.StorageStateListener, MediaStorage.Listener {
		
		private final Context context;
		private final DownloadController listener;
		/**
		 * The controller may be null, as for the startup relay, so each forwarding method checks
		 * it before calling.
		 */
		DownloaderEventRelay(Context ctxt, DownloadController _listener) {
			super();
			this.context = ctxt.getApplicationContext();
			this.listener = _listener;
		}

		/**
		 * When a monitor reports okay, connectivity handling is re-run with the current status and
		 * a forced sync is retried if the registry holds "Fail" under "lsyncfail"; a missing
		 * monitor or status ends the call.
		 */
		@Override
		public void isOkay(boolean b) {
			if (Logger.isLevelEnabled(Log.VERBOSE)) { Logger.verbose("received is okay from monitor ["+(b?"true]": "false]")); }
			if (b) {
				ConnectivityMonitor conn = connectivityMonitor;
				if (conn == null) return;
				ConnectivityMonitor.NetworkStatus status = conn.getNetworkInfo(this.context);
				if (status == null) return;
				// The current availability is passed as the changed flag.
				this.onConnectivityChange(status, status.isAvailable());
				if ("Fail".equals(registry.getValue("lsyncfail"))) {
					if (Logger.isLevelEnabled(Log.INFO)) {
						Logger.info("retrying sync due to previous failure");
					}
					syncBackplane(true, true);
				}
			}						
		}

		@Override
		public void onBatteryLevelChanged(int data) {
			if (Logger.isLevelEnabled(Log.DEBUG)) { Logger.debug("sending onBatteryLevelChanged to downloader"); }
			if (this.listener != null) {
				listener.onBatteryLevelChanged(data);
			}
		}

		@Override
		public void onConnectivityChange(
				ConnectivityMonitor.NetworkStatus status,
				boolean changed) {
			
			// pass onto notice.  This is just a pass through
			if (Logger.isLevelEnabled(Log.VERBOSE)) {
				Logger.verbose("sending onConnectivityChange to downloader");
			}
			
			if (listener != null) {
				listener.onConnectivityChange(status, changed);			
			}
			
 			// Enabled only when changed is false and the network is available: changed false with
 			// an available network enables it, while changed true disables it.
 			dataUsageTracker.setEnabled(!changed && status != null && status.isAvailable());

			// sync the backplane if no sync has been recorded yet
			if (!changed && status != null && status.isAvailable() && 
					TextUtils.isEmpty(registry.getValue("lsyncfail")) &&
					deviceRegistry.getConnectTimeout2() == 3) {
				// Forces a sync when the network is up and unchanged, no "lsyncfail" value is
				// recorded and getConnectTimeout2() returns 3.
				syncBackplane(true, true);					
			} 
			
			// process playlists when connected over wifi
			if (playlistEnabled && status.isConnected()) {
				// Playlist processing starts only on a connected Wi-Fi network and only with auto
				// download enabled.
				if (status.getType() == ConnectivityManager.TYPE_WIFI){
					PlaylistWorker.startPlaylistProcessing(getApplicationContext(), false);						
				}							
			}
		}

		@Override
		public void onPowerConnected() {
			if (Logger.isLevelEnabled(Log.DEBUG)) { Logger.debug("sending onPowerConnected to downloader"); }
			if (this.listener != null) {
				listener.onPowerConnected();
			}
		}

		@Override
		public void onPowerDisconnected() {
			if (Logger.isLevelEnabled(Log.DEBUG)) { Logger.debug("sending onPowerDisconnected to downloader"); }
			if (this.listener != null) {
				listener.onPowerDisconnected();
			}
		}

		@Override
		public void onExternalStorageStateChange(String state) {
		}
	}
    
	/**
	 * Passes changed settings on to the downloader. A change of the content space limit
	 * recreates the downloader once the current one has been cleaned up.
	 **/
	private void handleSettingChange (Bundle b) {

    	// The flags bitmask from the extras selects which of the steps below run.
    	String packageName = b.getString("com.briridor.virtuososdk.client.pckg");
		int flags = b.getInt ("flags");
		
    	// Bit 0x4 restarts the weekly quota timer, and this happens even when no downloader
    	// exists.
    	if ((flags & 0x4) > 0) {
    		this.scheduleCellQuotaTimer(packageName);
    	}   	
    	
    	// Without a downloader none of the remaining bits has any effect.
    	if ( this.downloader == null )
    	{
    		return;
    	}
    	else
    	{	
	        boolean doInterruptOnSettingChange = false;
	      
	        // Any of the listed bits interrupts the downloader: 0x10 pauses it, otherwise the
	        // whole mask goes to setProgressInterval. Example: flags 0x12 pauses; flags 0x3 calls
	        // setProgressInterval(3).
	        if ((flags&0x2) > 0 ||
	        		(flags&0x1) > 0 ||
	        		(flags&0x8) > 0 ||
	        		(flags&0x10) > 0 ||
	        		(flags&0x8000) > 0 ||
	        		(flags&0x1000) > 0 ||
	        		(flags&0x100) > 0 ||
	        		(flags&0x200) > 0 ) {
	        	doInterruptOnSettingChange = true;		        	 
	        }
	        
	        if (doInterruptOnSettingChange) {
	        	if( Logger.isLevelEnabled(Log.DEBUG)){ Logger.debug("doInterruptOnSettingChange"); }
	            if( (flags & 0x10) > 0 ) {
	            	this.downloader.pause();
	            } else {
	            	this.downloader.setProgressInterval(flags);
	            }
	        }

	        // Bits 0x400, 0x2000 and 0x800 pass the current storage limit, storage reserve and
	        // quota limit to saveProgress.
	        if ((flags&0x400) > 0 ||
	        		(flags&0x2000) > 0 ||
	        		(flags&0x800) > 0) {
	        	this.downloader.saveProgress(settings.getStorageLimit(), settings.getStorageReserve(), settings.getQuotaLimit());
	        }
	        
	        boolean acquiredDownloadLock = false;
	        // Bit 0x200000 waits up to 500 ms for the permit, then installs a cleanup callback
	        // that rebuilds the engine when the current downloader calls cleanupComplete.
	        if ((flags&0x200000) > 0) {
	        	try {
	        		acquiredDownloadLock = downloaderLock.tryAcquire(500, TimeUnit.MILLISECONDS);
	        	} catch (InterruptedException e1) { } 
	        	// Waiting is bounded so that this thread is not blocked by a pending downloader release
	        	final boolean lockAcquired = acquiredDownloadLock;
	 
	        	// The rebuild swaps the relay listeners, ad fetcher, fast play manager, receivers
	        	// and content observers over to the new engine, so every monitor and URI change
	        	// reaches the new downloader instead of the old one.
	        	downloader.setCleanupCallback(new CleanupListener() {
					@Override
					public void cleanupComplete() {
						Context shuttingDown = getApplicationContext();
						try {
				        	connectivityMonitor.removeListener(downloaderListener);
				        	powerMonitor.removeListener(downloaderListener);
				        	backplaneMonitor.removeListener(downloaderListener);
				        	MediaStorage.instance.removeListener(downloaderListener);
				        	if (vastAdManager != null) {
				        		vastAdManager.release();
				        	}				        	
							downloader = new DownloadEngine( shuttingDown, clientPackage, downloadEvents, itemBundleDownloader, powerMonitor, settings, deviceRegistry, registry, deviceStateManager, deviceManager);
							fastPlayManager = new FastPlayDownloadManager(downloader);
							itemBundleDownloader.setFastPlayDownloadManager(fastPlayManager);
							downloaderListener = new DownloaderEventRelay( shuttingDown, downloader);
				            connectivityMonitor.addListener(downloaderListener);
				            powerMonitor.addListener(downloaderListener);
				            backplaneMonitor.addListener(downloaderListener);
				            MediaStorage.instance.addListener(downloaderListener);
							downloader.release2();
							clearReceiverState ();
				        	unregisterContentObserver2();							
				        	contentObserver = new DownloadContentObserver( shuttingDown, downloader, clientPackage, VirtuosoService.this);
							registerReceivers();
							contentObserver.registerObservers();
							if (adsEnabled) {
								vastAdManager = new AdMediaFetcher(downloader);
							}
						} catch ( NullPointerException e ) {
							if( Logger.isLevelEnabled(Log.DEBUG)){ Logger.debug("download restart occurred during service release, resulted in npe"); }
						} 
						// The permit is held from the tryAcquire above until this callback runs,
						// so createDownloader and releaseDownloader time out and skip their work
						// in the meantime.
						if(lockAcquired) {
							downloaderLock.release();
						}
	        	   	}					
				});										
			}
	    }    	
    }

	/**
	 * Handle a tick.
	 * @param m The message
	 **/
	private void handleTick (Message m) {
		// Without a storage monitor the tick is simply retried after 5 s.
		if (storageMonitor == null) {
			scheduleDefaultTick();
			return;
		}
		double bytesToDownload = 0;
		storageMonitor.refresh();
		bytesToDownload = storageMonitor.getAvailableBytes();

		// Ticks repeat every 5 s until the monitor reports free bytes and a downloader exists; the
		// downloader then gets stopDownload() and no further tick is scheduled.
		if (bytesToDownload > 0 && (downloader != null)) {
			downloader.stopDownload ();		
		} else {
			scheduleDefaultTick();
		}	
	}

	/**
	 * When cell is reset, save off the time and schedule the next reset in a week
	 **/
	private void resetCellQuota(CellQuotaResetTask cellQuotaResetTask, boolean informDownloadEngine) {
    	// The pending run is removed first so that only the post at the end remains, one week
    	// (604,800,000 ms) ahead.
    	mainHandler.removeCallbacks((cellQuotaResetTask));
    	settings.resetCellQuotaStartTime();
    	registry.setValue("cell_quota_used", "0");
        // inform the downloader check quota
    	if (informDownloadEngine) {
           	if (this.downloader != null) {
           		this.downloader.setProgressInterval(4);
           	}
    	}

        // setProgressInterval(4) above tells the downloader to check its quota again once the used
        // count is back to "0".
        mainHandler.postDelayed(cellQuotaResetTask, 604800000L);
	}

	/**
	 * Restarts the weekly cellular quota timer and informs the downloader
	 */
	public void scheduleCellQuotaTimer(String packageName) {
		// Restarts a full week from now without resetting the used count, unlike resetCellQuota.
		mainHandler.removeCallbacks(quotaResetTask);
		mainHandler.postDelayed(quotaResetTask, 604800000L);
		if (this.downloader != null) {
			this.downloader.setProgressInterval(4);
		}
	}
	
	/**
	 * The engine's lifecycle start callback begins the 5 s storage tick cycle.
	 */
	@Override
	public void onStart2() {
		scheduleDefaultTick();
	}

	/** 
	 * Refreshes cookies and reschedules the workers on service startup
	 */
	private void refreshOnStartup() {
		
		// Runs on the thread started at the end of onCreate; an exception ends the remaining steps
		// and is logged at debug level only.
		try {
	     	Context context = getApplicationContext();
	     	CommonUtil.initCookies(context);
	     	if (adsEnabled) {
		     	AdRefreshWorker.rescheduleAdRefresh(context);
		     	AdRefreshWorker.scheduleCleanup(context);
	     	}
	     	if (playlistEnabled) {
	     		workerHelper.resume();
	     	}
	     	// The DRM refresh is scheduled only on API 18 (JELLY_BEAN_MR2) and above.
	     	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
	     		DrmRefreshWorker.rescheduleRefresh(context);
	     	}
	 		ExpiryWorker.scheduleExpiry(getApplicationContext());
		}  catch( Exception e ) {
			if (Logger.isLevelEnabled(Log.DEBUG)) {
				Logger.debug("Exception caught and handled during service startup refresh of ads, drm, and fastplay." + e.getMessage());
			}
	     }
	}
	
	/**
	 * Passes itself to resetCellQuota so that the same instance is removed and posted again for
	 * the next week.
	 */
	private class CellQuotaResetTask implements Runnable {
		@Override
		public void run() {
			resetCellQuota(this, true);
		}
	}
       
    /**
     * Passes backplane updates on to the downloader
     * @param b The extras bundle from the intent
     */
    private void handleBackplaneUpdate (Bundle b) {

    	// Only the listed bits reach the downloader, and they are forwarded as the whole mask:
    	// flags 0x20 is forwarded, flags 0x1 alone is ignored.
    	int flags = b.getInt( "flags" );

    	if( downloader != null && (   ( flags & 0x20 ) > 0 ||
                                      ( flags & 0x10 ) > 0 ||
                                      ( flags & 0x40 ) > 0 ||
                                      ( flags & 0x80 ) > 0 ||
                                      ( flags & 0x200 ) > 0 ||
                                      ( flags & 0x800000 ) > 0 )) {
    		try {
    			downloader.setProgressInterval (flags) ;
    		}
    		catch( NullPointerException e ) { }
    	}
    	
    }
    
    /**
     * Get the current downloader reference
     * @return the downloader, or null if none exists
     */
    DownloadController getDownloadController()
    {
    	return downloader;
     }
    
    /**
     * Drops the downloader and its companions under the permit; without the permit within 250 ms
     * nothing is released.
     */
    void releaseDownloader()
    {
    	if (Logger.isLevelEnabled(Log.INFO)){
    		Logger.info("Releasing downloader");
    	}
		boolean acquiredDownloadLock = false;
    	try {
    		acquiredDownloadLock = downloaderLock.tryAcquire(250, TimeUnit.MILLISECONDS);
    	} catch (InterruptedException e1) { }    
    	
    	if (acquiredDownloadLock) {
			if (downloader != null) {
				// since this is called from a completion runnable running on the future
				// must be sure we don't try to complete it from the the same thread
				downloadTask = null;
				unregisterContentObserver2();
				if (vastAdManager != null) {
					vastAdManager.release();
				}
				// Removing the cleanup callback keeps a pending handleSettingChange rebuild from
				// firing for an engine that is being discarded.
				downloader.setCleanupCallback(null);
				downloader = null;
				fastPlayManager = null;
				contentObserver = null;
			}
			downloaderLock.release();
    	}
    }
    /**
     * Takes the foreground again when the app resumes, if foreground mode is left on pause.
     */
    void resumeForegroundOnResume () { 
    	// Applies only when background-on-pause is enabled, on API 21+, with a startup
    	// notification, and when the downloading side's flag flips from false to true.
    	if( settings.isBackgroundOnPauseEnabled() ) {
	    	final int apiVersion = Build.VERSION.SDK_INT;
	    	if (apiVersion >= 21) {	    	    	 
		    	 if (foregroundNotification != null) {
			    	 boolean hasForegroundLock = foregroundActive.compareAndSet(false, true);	    					
		    		 if (hasForegroundLock) { 							 
							if (startForegroundService(false)) {
								 if( Logger.isLevelEnabled(Log.DEBUG)){ Logger.debug("-resumeForegroundOnResume: start foreground"); }
							}
		    		 }
		    	 }
	    	}		
    	}
    }
    
    /**
     * Whether the service can take the foreground for downloading now: foreground mode is
     * available and a startup notification exists, and unless forced the foreground is not
     * already held.
     */
    boolean canEnterForeground(boolean force) {
    	// Example: with mode available and a notification present, force false returns false while
    	// foregroundActive is set, and force true returns true.
    	return foregroundModeAvailable.get() && foregroundNotification != null && (force || !foregroundActive.get());
    }

    /**
     * Takes the foreground for downloading: the downloader is created if missing and a pending
     * bound download task moves to the foreground.
     */
    void enterForeground() {
    	// When the flag was already set, no new hold is taken and the method goes straight to
    	// creating the downloader; a failed start undoes the flag and creates nothing.
    	if (foregroundActive.compareAndSet(false, true) && !startForegroundService(false)) {
    		foregroundActive.compareAndSet(true, false);
    		return;
    	}
    	createDownloader();
    	moveDownloadToForeground();
    }

    /**
     * Pauses downloading at the client's request: the downloader stops its current download and
     * reports the paused state.
     */
    void pauseDownloading() {
    	// The downloader is copied to a local so that a concurrent release cannot null it between
    	// the check and the call.
    	DownloadController current = downloader;
    	if (current != null) {
    		current.prepare();
    	}
    }

    /**
     * Leaves a pause that also gave up the foreground: the downloader is created if asked and
     * missing, and the foreground is taken again (forced if asked) while foreground mode is
     * available.
     */
    void resumeFromPause(boolean createIfMissing, boolean force) {
    	// A failed start undoes the flag; startForegroundService has already given back its own
    	// hold.
    	if (createIfMissing) {
    		createDownloader();
    	}
    	if (foregroundModeAvailable.get() && foregroundNotification != null && foregroundActive.compareAndSet(false, true)) {
    		if (!startForegroundService(force)) {
    			foregroundActive.compareAndSet(true, false);
    		}
    	}
    }

    /**
     * Leaves the foreground when the app pauses, if enabled in the settings.
     * @return true if the foreground state was released
     */
    boolean leaveForegroundOnPause(){
    	if ( Logger.isLevelEnabled ( Log.DEBUG ))  { Logger.debug("-leaveForegroundOnPause" ) ; }
		boolean res = false;
    	// Returns true whenever the downloading side's flag was released, even if other holds keep
    	// the foreground running.
    	if( settings.isBackgroundOnPauseEnabled() && foregroundActive.compareAndSet( true, false )) {
			res = true;
 			if (leaveForeground() && Logger.isLevelEnabled ( Log.DEBUG )) {
 				Logger.debug("-leaveForegroundOnPause: stop foreground" ) ;
 			}
    	}
		return res;
    }
    /**
     * Releases one hold on the foreground state and stops the foreground when none is left.
     * Only works with API >= 21.
     * @return true if the foreground was stopped
     */
    boolean leaveForeground(){
    	// Below API 21 nothing changes and false is returned. Counts: 1 becomes 0 and the
    	// foreground stops; 2 becomes 1 and it stays; 0 becomes -1, is clamped to 0 and the
    	// foreground stops.
    	final int apiVersion = Build.VERSION.SDK_INT;
    	if (apiVersion >= 21) {	    	    
    		int lockCount = activeForegroundCount.decrementAndGet();   			
 			if (lockCount <= 0) {
 				activeForegroundCount.compareAndSet(-1, 0);  				
 				if (Logger.isLevelEnabled(Log.DEBUG)) { Logger.debug("-leaveForeground: STOP FOREGROUND"); }
 				stopForeground(true);
 				return true;   				
			}
			if (Logger.isLevelEnabled(Log.DEBUG)) { Logger.debug("-leaveForeground: not stopping foreground, activeForegroundCount: " + activeForegroundCount.get()); }
    	}
    	return false;
    }

    /**
     * Takes one hold on the foreground state and starts the foreground when it is the first hold or forced.
     * @return true if the foreground was started or was already held
     */
    boolean startForegroundService(boolean force) {
    	// Every call adds a hold, whatever the outcome. startForeground runs only for the first
    	// hold or when forced, showing the event notice if one exists and otherwise the startup
    	// notification.
    	int previousCount = activeForegroundCount.getAndIncrement();
    	if (previousCount == 0 || force) {
    		try {
    			Notification notice = foregroundNotice;
    			startForeground(101, notice == null ? foregroundNotification : notice);
    			if (Logger.isLevelEnabled(Log.DEBUG)) { Logger.debug("-startForegroundService: success"); }
    			return true;
    		} catch (Exception e) {
    			// When startForeground throws, the hold is given back and the service falls out of
    			// foreground mode entirely: the notice is cleared, mode and started flags are
    			// reset, and the downloader is released unless a bound task still uses it.
    			if (Logger.isLevelEnabled(Log.DEBUG)) { Logger.debug("-startForegroundService: exit foreground on not allowed exception"); }
    			leaveForeground();
    			foregroundNotice = null;
    			foregroundModeAvailable.set(false);
    			serviceStarted.set(false);
    			if (downloadTask == null) {
    				releaseDownloader();
    			}
    			return false;
    		}
    	}
    	// Example: with a count of 2 and force false the count becomes 3 and true is returned
    	// without calling startForeground.
    	return previousCount > 0;
    }
        
    /**
     * Static and public so Android can instantiate it from the manifest; it passes goAsync's
     * PendingResult along with the intent to the shared handler filled by registerReceivers.
     */
    public static final class ServiceMessageReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {		    
    		if (Logger.isLevelEnabled(Log.VERBOSE)) { Logger.verbose("received message, handler is null = %s", receiverHandler == null); }
    		receiverHandler.onReceive(context, intent, goAsync());
    	}
    }
    
    /**
     * Receiver for the client using the service.
     */
    private final class ApiReceiverHandler extends BroadcastReceiverMessageHandler.BaseBroadcastHandler
    {
    	public ApiReceiverHandler() {
			super(CommonUtil.getAppContext(), ServiceMessageReceiver.class);
		}

		@Override
		public void handleMessage(Context c, Intent intent) {    		
			final String action = intent.getAction();
			// Only actions prefixed with the client package are handled; the strip removes the
			// prefix and the dot. Example: clientPackage "com.example.app" turns
			// "com.example.app.virtuoso.intent.action.SETTING_CHANGED" into
			// "virtuoso.intent.action.SETTING_CHANGED".
			if (action != null && action.startsWith(clientPackage)){
				String strip = action.substring(clientPackage.length()+1);
				if (Logger.isLevelEnabled(Log.DEBUG)) { Logger.debug("got action ["+ strip +"]"); }
    			boolean hasNWLock = false;
    			// While a startup notification exists, every action except the five listed holds
    			// the foreground during handling; the finally block gives the hold back.
    			if (VirtuosoService.foregroundNotification != null &&
    				!strip.equals("virtuoso.intent.action.ACTION_DEREGISTER_DEVICE_REQUEST") && 
    				!strip.equals("virtuoso.intent.action.DISABLE_DOWNLOAD_REQUEST") &&
    				!strip.equals("virtuoso.intent.action.ENABLE_DOWNLOAD_REQUEST") && 
    				!strip.equals("virtuoso.intent.action.NAME_CHANGE_REQUEST") &&
    				!strip.equals("virtuoso.intent.action.EXTERNAL_ID_CHANGE_REQUEST")) {
    				// On failure startForegroundService has already returned its hold.
    				hasNWLock = startForegroundService(false);
    				if (hasNWLock && Logger.isLevelEnabled(Log.DEBUG)) {
    					Logger.debug("+ApiReceiverHandler: start foreground");
    				}
    			}
    			
    			try {
		            if(strip.equals("virtuoso.intent.action.SETTING_CHANGED")) {
		            	Bundle b = intent.getExtras();
		            	handleSettingChange (b) ;
		            } else if( strip.equals( "virtuoso.intent.action.BACKPLANE_UPDATED" )) {
		            	Bundle extras = intent.getExtras();
		            	handleBackplaneUpdate ( extras );
		            } else if( strip.equals( "virtuoso.intent.action.ASSET_EXPIRED" )||
		            		   strip.equals ( "virtuoso.intent.action.ASSET_DELETED" ) ) {
		            	Bundle b = intent.getExtras();
		            	handleAssetExpired (b);
		            } else if (strip.equals("virtuoso.intent.action.BACKPLANE_DEREGISTER_REQUEST")) {
		            	deregisterBackplane();
		            	
		            } else if (strip.equals("virtuoso.intent.action.BACKPLANE_STARTUP_REQUEST")) {
		            	Bundle bun = intent.getExtras();
		            	boolean download_enabled = false;
		            	String usr = null;
		            	if (bun != null){
		            		download_enabled = bun.getBoolean("download_enabled");
		            		usr = bun.getString("user");
		            	}		            		
		            	registerBackplane(download_enabled, usr);		            	
		            } else if (strip.equals("virtuoso.intent.action.NAME_CHANGE_REQUEST")) {
		            	handleNameChange (intent.getExtras() );
		            } else if (strip.equals("virtuoso.intent.action.DISABLE_DOWNLOAD_REQUEST") ||
		            		   strip.equals("virtuoso.intent.action.ENABLE_DOWNLOAD_REQUEST")){
		            	handleDownloadSettingRequest(strip.equals("virtuoso.intent.action.ENABLE_DOWNLOAD_REQUEST"), intent.getExtras());
		            } else if (strip.equals("virtuoso.intent.action.ACTION_DEREGISTER_DEVICE_REQUEST")) {
		            	handleDeviceDeregistration(intent.getExtras());
		            } else if (strip.equals("virtuoso.intent.action.ACTION_HTTP_SERVER_DOWNLOADED_FILE")) {
		            	IAsset mfg = intent.getParcelableExtra("virtuoso_file_group");
		            	if (mfg != null) {
		            		DownloadController current = downloader;
		            		if (current != null) {
		            			current.onAssetUpdated(mfg, intent.getExtras());
		            		}
		            	}
		            } else if (strip.equals("virtuoso.intent.action.EXTERNAL_ID_CHANGE_REQUEST")){
		            	handleExternalIdChange(intent.getExtras());
		            } else if (strip.equals("virtuoso.intent.action.DEVICE_UNREGISTRATION")) {
		            	// Device unregistration clears the download queue before removing all
		            	// assets.
		            	deviceManager.getQueue2().clearQueue();
		            	deviceManager.removeAll(false, true);		            	
        			} else {
		        		Logger.warn("onReceive(): unknown action: " + strip);		            	
		            }
        		}
				catch (Exception e) {
					Logger.warn("Exception caught in ApiReceiver: " + e.getMessage());
				}
				finally {
					// Released only when startForegroundService returned true, which also covers
					// the case where the hold was added to an already running foreground.
					if (hasNWLock && leaveForeground() && Logger.isLevelEnabled(Log.DEBUG)) {
						Logger.debug("-ApiReceiverHandler: stop foreground");
					}
				}
			} else {
				Logger.error("onReceive(): null action");
			}
		}

    }
    
    /**
     * Requests the backplane to enable or disable downloads on a device
     * @param enable true to enable downloads
     * @param extras may hold the device to update; the local device is used otherwise
     */
	protected void handleDownloadSettingRequest(final boolean enable, final Bundle extras) {
		new Thread(new Runnable(){
			@Override
			public void run()  {				
				// The device comes from the extras when present; otherwise, or when its id is
				// empty, the local device id from the registry is used.
				String device = null;
				if (extras != null && extras.containsKey("backplane_device")){
					IDownloadDevice dev = extras.getParcelable("backplane_device");
					device = dev.getDeviceId();
				}

				if (TextUtils.isEmpty(device)){
					device = deviceRegistry.getDeviceId();
				}
				
				ArrayList<String> enableIds = new ArrayList<String>();
				ArrayList<String> disableIds = new ArrayList<String>();
				
				if (enable) {
					enableIds.add(device);
				} else  {
					disableIds.add(device);
				}
			
				ServerComms.sendDeviceRequest(getApplicationContext(), null, new DownloadSettingsRequestInfo(enableIds, disableIds), 1, VirtuosoContentBox.ClientMessageReceiver.class);
			}
		}).start();		
	}
	
	/**
	 * Stores the new external id as the server token, then forces a backplane sync so the change
	 * is sent.
	 */
	protected void handleExternalIdChange(Bundle bundle) {
		deviceRegistry.setServerToken(bundle.getString("external_device_id"));
		syncBackplane(true, false);
	}

    /**
     * Handle a name change request for the device 
     */
 	protected void handleNameChange (Bundle bundle) {
		// Without a "nickname" key nothing is sent. An empty nickname is replaced by the given
		// device's id, or by the local device id when no device is given; the request uses type 0
		// with empty enable and disable lists.
		if (bundle != null && bundle.containsKey("nickname")) {
			final String nickname = bundle.getString("nickname");
			final IDownloadDevice dev = bundle.getParcelable("backplane_device");
			new Thread(new Runnable(){
				@Override
				public void run()  {
					String update = nickname;
					if (dev != null) {
						if (TextUtils.isEmpty(update)) {
			    			update = dev.getDeviceId();
			    		}
					} else {
						if (TextUtils.isEmpty(update)) {
			    			update = deviceRegistry.getDeviceId();
			    		}
					}
					ServerComms.sendDeviceRequest(getApplicationContext(), update, new DownloadSettingsRequestInfo(null, null), 0, VirtuosoContentBox.ClientMessageReceiver.class);
				}
			}).start();
		}
	}
 	
 	/**
 	 * Handle device deregistration if requested by application.
 	 * @param bundle The bundle
 	 */
	protected void handleDeviceDeregistration (Bundle bundle) {
		// A missing bundle or device sends a null id to deregisterDevice.
		final IDownloadDevice dev = bundle == null ? null : bundle.getParcelable("backplane_device");
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String id = null;
				if (dev != null){
					id = dev.getDeviceId();
				}
				ServerComms.deregisterDevice(getApplicationContext(), id, VirtuosoContentBox.ClientMessageReceiver.class);
			}
		}).start();						
	}
	
	protected void handleAssetExpired (Bundle b) {
		if ( b != null && b.containsKey("_id") ) {			
			int _id = b.getInt("_id");			
			// When the storage check fails, the next tick is brought forward to 1 s.
			if (!hasStorageSpace(clientPackage)) {
				rescheduleTick(1000L);
			}
			DownloadController current = downloader;
			if (current != null) {
				current.setPriority2(_id);
			}
		} 		
	}
	
	private void handleManifestParsing(Intent _intent) {
		// Parameters create an asset; an intent without them calls setBackground(true) on the
		// manifest manager.
		AssetParams params = _intent.getParcelableExtra("asset_params");
		if (params != null) {
			manifestManager.createAsset(params);
		} else {
			manifestManager.setBackground(true);
		}
	}
 	
    /**
     * Register the device with the backplane
     */
	protected void registerDevice(boolean downloadEnabled) {
		// Runs on the caller's thread and makes the network call while holding the "REGISTER" sync
		// lock, which the finally block releases under the same tag.
		boolean registered = false;
		try {
	        
    		if (Logger.isLevelEnabled(Log.DEBUG))Logger.debug("Lock held for registration " + System.currentTimeMillis());
			// acquire the sync lock so that no other request runs at the same time
			ScheduledRequestWorker.acquireSyncLock(getApplicationContext(), "REGISTER");           	
           	
           	ServerResponse result = ServerComms.registerDevice(getApplicationContext(), VirtuosoContentBox.ClientMessageReceiver.class);
           	
           	// Success needs an OK request plus a response code of 0 inside the server error
           	// object; for example an OK request with code 5 counts as not registered and downloads
           	// are not resumed.
           	if (result != null && result.isRequestOk() && result.getServerError() != null && result.getServerError().getResponseData().getResponseCode() == 0) {
           		registered = true;
           		if (Logger.isLevelEnabled(Log.INFO)) {
           			Logger.info("registration complete");
           		}
           	} else {
           		registered = false;
           	}        	
		} finally {
			if (Logger.isLevelEnabled(Log.DEBUG)){ Logger.debug("Lock released for registration " + System.currentTimeMillis()); }
			ScheduledRequestWorker.releaseSyncLock(getApplicationContext(), "REGISTER");           	    		 
		}
        
		// Downloads are resumed only after the sync lock has been released.
		if (registered) {
			if (downloadEnabled) {
				try {
					if (Logger.isLevelEnabled(Log.DEBUG)) { Logger.debug("Backplane startup success with clean start - resuming downloads to reset state"); }
					downloadBinder.resumeDownloads();							
				} catch (RemoteException e) {
					Logger.warn("Resume downloads on clean restart threw exception.", e);
				} 
			}
		}
    }

	// Sends a sync request to the scheduler, retrying after a second if it is not accepted
    void syncBackplane(boolean force, boolean reminder) {
        // Each attempt runs on a new thread; a request the scheduler does not accept is retried
        // after 1 s through the main handler, so attempts repeat every second until one is
        // accepted.
        Logger.log("backplaneSync force: "+ force + " reminder: "+ reminder);
        Runnable syncRequestTask = new Runnable() {
			
			private void retrySync(boolean force, boolean reminder) {
				syncBackplane(force, reminder);
			}

			@Override
			public void run() {
				if (!ScheduledRequestWorker.requestSyncNowWithFlags(getApplicationContext(), force, reminder, false)) {
					mainHandler.postDelayed(() -> retrySync(force, reminder), 1000L);
				}
			}
		};
		new Thread(syncRequestTask).start();
    }

    /**
     *  Creates the downloader and registers its content observers.
     *  @return true if the downloader was created, or exists while the permit is not obtained
	 */
	boolean createDownloader() {
    	// Returns false when a downloader already exists, so startDownloadTask completes its task
    	// with "Download already created".
    	boolean acquiredDownloadLock = false;
    	try {
    		acquiredDownloadLock = downloaderLock.tryAcquire(250, TimeUnit.MILLISECONDS);
    	} catch (InterruptedException e1) { }
    	
    	// Without a permit within 250 ms nothing is created, and true is returned only if a downloader exists.
    	if (acquiredDownloadLock) {
			if (downloader != null) {
				downloaderLock.release();
				if (Logger.isLevelEnabled(Log.INFO)){
					Logger.info("Not creating downloader - already exists");
				}
				return false;
			}
			if (Logger.isLevelEnabled(Log.INFO)){
				Logger.info("Creating downloader");
			}

	    	final Context context = getApplicationContext();
	    	// The engine pulls its items from itemBundleDownloader; fast play, the optional ad
	    	// fetcher and the content observer are all built on this same engine.
	    	downloader = new DownloadEngine(context, clientPackage, downloadEvents, itemBundleDownloader, powerMonitor, settings, deviceRegistry, registry, deviceStateManager, deviceManager);	
	    	fastPlayManager = new FastPlayDownloadManager(downloader);
	    	itemBundleDownloader.setFastPlayDownloadManager(fastPlayManager);
			if (adsEnabled) {
				vastAdManager = new AdMediaFetcher(downloader);
			}

			contentObserver = new DownloadContentObserver( context, downloader, clientPackage, this);				

			// Once the registry has loaded, release2 is called on the downloader and the relay
			// listeners are swapped for one bound to it; the listener removes itself, so this
			// happens once per created downloader.
			registry.addRegistryListener(new SettingsRegistry.RegistryListener() {
				
				@Override
				public void registryLoaded() {
					try {
						downloader.release2();
						registry.removeRegistryListener(this);
						if (downloaderListener != null) {
							connectivityMonitor.removeListener(downloaderListener);
				        	powerMonitor.removeListener(downloaderListener);
				        	backplaneMonitor.removeListener(downloaderListener);
				        	MediaStorage.instance.removeListener(downloaderListener);
						}
						downloaderListener = new DownloaderEventRelay( context, downloader);	        	
			            connectivityMonitor.addListener(downloaderListener);
			            powerMonitor.addListener(downloaderListener);
			            backplaneMonitor.addListener(downloaderListener);
			            MediaStorage.instance.addListener(downloaderListener);					
					} catch (Exception e) {
					}							
				}
			});
			
        	// The observers are registered before the permit is released, so a concurrent
        	// releaseDownloader cannot remove them before they exist.
        	contentObserver.registerObservers();	         
	    	downloaderLock.release();
    	} else {
    		if (Logger.isLevelEnabled(Log.DEBUG)){
    			Logger.info("Not creating downloader, lock unavailable");
    		}
    		// Without the permit nothing is created, and the result only reports whether a
    		// downloader exists.
    		return downloader != null;
    	}
    	return true;		
	}
    
     /**
      * Completes a live bound task with status 8 after releasing its latches; the listener
      * installed in startDownloadTask sees status 8 and keeps the downloader running for
      * foreground use.
      */
     void moveDownloadToForeground(){
    	// transition to foreground service if currently pending on background activity task
    	if (foregroundModeAvailable.get()) {
	    	synchronized(taskLock) {
	    		CompositeDownloadFuture task = downloadTask;
				if (task != null && !task.isCancelled() && !downloadTask.isDone()) {
					downloadTask.releaseLatches();
	    			// complete the task, indicating a termination of background operation but the downloader is still alive
	    			downloadTask.complete(new ServiceBinder.BindResult(8, "Switch to foreground"));
	    	    }
	        }
    	}
    }

    /**
     * Creates the downloader for a bound download and returns a future completed when that
     * download ends. The downloader is released on completion unless the service switched to the foreground.
     */
    ListenableFuture<ServiceBinder.BindResult> startDownloadTask(int notificationId) {
    	CompositeDownloadFuture createdTask;
    	synchronized (taskLock) {
    		// A new future replaces any earlier downloadTask, under the same lock that
    		// getItemBundle uses.
    		downloadTask = CompositeDownloadFuture.create();
    		createdTask = downloadTask;
    		// On creation the notification is posted under the given id, fast play and the ad
    		// fetcher each receive a latch of the task, and the queue is checked so downloading
    		// starts.
    		if (createDownloader()) {
    			postForegroundNotification(notificationId);
    			fastPlayManager.onResult(downloadTask.newLatch());
    			if (adsEnabled) {
    				vastAdManager.requestRefreshWithCallback(downloadTask.newLatch());
    			}
    			downloader.checkQueue();
    		} else {
    			// Completes at once with 4 when foreground mode is available and 5 otherwise.
    			downloadTask.complete(new ServiceBinder.BindResult(foregroundModeAvailable.get() ? 4 : 5, "Download already created"));
    		}
    		// Runs on the single-thread executor once the task ends. Example:
    		// moveDownloadToForeground completes it with status 8, so the downloader is kept and
    		// only downloadTask is cleared; any other result or a cancel releases the downloader
    		// too.
    		downloadTask.addListener(new Runnable() {
    			@Override
    			public void run() {
    				try {
    					CompositeDownloadFuture task = downloadTask;
    					boolean switchedToForeground = false;
    					if (task != null) {
    						if (!task.isCancelled()) {
    							if (downloadTask.isDone()
    									&& ((ServiceBinder.BindResult) downloadTask.get()).status == 8) {
    								switchedToForeground = true;
    							}
    						} else if (Logger.isLevelEnabled(Log.DEBUG)) {
    							Logger.debug("Stopping downloader on future cancel");
    						}
    					}
    					if (!switchedToForeground) {
    						releaseDownloader();
    					}
    					downloadTask = null;
    				} catch (Exception e) {
    					Logger.warn("Exception caught completing download task: " + e.getMessage());
    					downloadTask = null;
    					releaseDownloader();
    				}
    			}
    		}, executor);
    	}
    	return createdTask;
    }

	/**
	 * The engine's lifecycle stop callback resets fast play.
	 */
	@Override
	public void onStop() {
		AsyncCallback currentFastPlay = fastPlayManager;
		if (currentFastPlay != null) {
			currentFastPlay.reset();
		}
	}

	/**
	 * The engine's lifecycle destroy callback refreshes the storage monitor.
	 */
	@Override
	public void onDestroy2() {
		storageMonitor.refresh();
	}

	/**
	 * The event is wrapped in an Intent so the provider can decide whether to rebuild the notice;
	 * a null notice falls back to the startup notification. Any Throwable from the provider is
	 * logged, and the notification is re-posted in every case.
	 */
	@Override
	public void onEvent(final String event, final Bundle bundle, final IAsset gps) {
		if (notificationProvider != null){
			try {
				Context context = CommonUtil.getAppContext();
				Intent i = new Intent();
				i.setAction(event);
				if (bundle != null) {
					i.putExtras(bundle);
				}
				if (notificationProvider.shouldUpdateNotification(context, i)){
		        	// regenerate the notification on event to enable context specific rendering of notifications. 
					foregroundNotice = notificationProvider.getForegroundNotification(CommonUtil.getAppContext(), gps, i);	
					if (foregroundNotice == null) {
						Logger.warn("service foreground notice is null, falling back to startup notice");
					}
				}
			} catch (Throwable e){
				Logger.warn("Exception caught in generating service foreground notification "+e.getMessage());
			}
		}	
		updateForegroundNotification();	
	}	
	
	private final class ServiceNotificationHandler extends BroadcastReceiverMessageHandler.BaseBroadcastHandler
	{

		public ServiceNotificationHandler() {
			super(CommonUtil.getAppContext(), ServiceMessageReceiver.class);
		} 
		@Override
		public void handleMessage(Context c, Intent intent) {
			final String action = intent.getAction();
			if (action != null){
				if (Logger.isLevelEnabled(Log.DEBUG)) { Logger.debug("VirtuosoService-ClientMessageReceiver got action ["+ action +"]"); }
    			if (action.equals("virtuoso.intent.action.SERVICE_NOTIFICATION_UPDATE")) {
			        // allow dynamic notice updates from intents for complex notices
    				Notification notice = ForegroundNotificationReceiver.getForegroundNotification(intent);
    				if (null != notice) {
    					if (notificationProvider != null) {
    						notificationProvider.setDefaultNotification(notice);
    					}
    					// The startup notification is replaced only when one is already set, and
    					// it is re-posted only while a hold exists; a service started without a
    					// notification therefore ignores the update except for the provider.
    					if (foregroundNotification != null) {
					        if (Build.VERSION.SDK_INT >= 26 && 
									notice.getChannelId() != null && 
									foregroundNotification != null && 
									!notice.getChannelId().equalsIgnoreCase(foregroundNotification.getChannelId()) &&
									 Logger.isLevelEnabled(Log.INFO)){
								Logger.info("ChannelId changed on notification from intent!");
							}
    						foregroundNotification = notice;
    						if (Logger.isLevelEnabled(Log.VERBOSE)){ Logger.verbose("Copying new notification"); }    					
    						if (activeForegroundCount.get() > 0) {
    					        updateForegroundNotification();
    						}    					
    					}					
				    }
    			} else {
    				Logger.warn("onReceive(): unknown action: " + action);
           		}  
			} else {
				Logger.error(" VirtuosoService-ClientMessageReceiver onReceive(): null action");
			}		
		}
	}

	/**
	 * Observes the download, queue and asset content URIs of the client authority and passes
	 * the changes on to the downloader.
	 */
	static class DownloadContentObserver extends ContentObserver {
		private final Context context;
		private final DownloadController downloader;
		private final String authority;
		private final VirtuosoService service;

		/**
		 * Uses the service's main handler, so it must be built after onCreate, and onChange runs
		 * on the main thread.
		 */
		public DownloadContentObserver(Context context, DownloadController downloader, String authority, VirtuosoService service) {
			super(service.mainHandler);
			this.context = context;
			this.downloader = downloader;
			this.authority = authority;
			this.service = service;
		}

		/**
		 * Each URI is observed together with its descendants, so paths such as dq/pause/<id> are
		 * delivered too.
		 */
		void registerObservers() {
			context.getContentResolver().registerContentObserver(Uri.parse("content://" + authority + "/downloads/flush"), true, this);
			context.getContentResolver().registerContentObserver(Uri.parse("content://" + authority + "/downloads/flush_complete"), true, this);
			context.getContentResolver().registerContentObserver(Uri.parse("content://" + authority + "/dq/removal"), true, this);
			context.getContentResolver().registerContentObserver(Uri.parse("content://" + authority + "/dq/pause"), true, this);
			context.getContentResolver().registerContentObserver(Uri.parse("content://" + authority + "/dq/cancelparse"), true, this);
			context.getContentResolver().registerContentObserver(Uri.parse("content://" + authority + "/dq/remoteremoval"), true, this);
			context.getContentResolver().registerContentObserver(Uri.parse("content://" + authority + "/dq/switch"), true, this);
			context.getContentResolver().registerContentObserver(Uri.parse("content://" + authority + "/queue/queuedAssets"), true, this);
			context.getContentResolver().registerContentObserver(Uri.parse("content://" + authority + "/assets/fastplay"), true, this);
			// The ad URI is observed only with ads enabled.
			if (service.adsEnabled) {
				context.getContentResolver().registerContentObserver(AdVideoColumns.AdVideoUris.getContentUri(authority), true, this);
			}
		}

		/**
		 * One call removes the registrations for every URI above.
		 */
		void unregisterObservers() {
			context.getContentResolver().unregisterContentObserver(this);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// Dispatches by the last path segment; a NullPointerException anywhere in the
			// dispatch, such as from a missing ad fetcher, is dropped.
			if (uri != null && !TextUtils.isEmpty(uri.getPath())) {
				try {
					String lastPathSegment = uri.getLastPathSegment();
					if (Logger.isLevelEnabled(Log.DEBUG)) {
						Logger.debug("Service Action Observer handling: " + lastPathSegment);
					}
					if (lastPathSegment.equals("flush")) {
						downloader.flush();
					} else if (lastPathSegment.equals("flush_complete")) {
						downloader.onFlushComplete();
						service.leaveForeground();
					} else if (lastPathSegment.equals("removal")) {
						downloader.handleRemoval(false);
					} else if (lastPathSegment.equals("remoteremoval")) {
						downloader.handleRemoval(true);
					} else if (lastPathSegment.equals("cancelparse")) {
						downloader.checkQueue();
					} else if (lastPathSegment.equals("switch")) {
						downloader.checkQueue();
					} else if (lastPathSegment.equals("queuedAssets")) {
						// queuedAssets triggers a queue check only when getErrorCount() is 2.
						if (downloader.getErrorCount() == 2) {
							downloader.checkQueue();
						}
					} else if (lastPathSegment.equals("fastplay")) {
						service.fastPlayManager.reset();
					} else if (lastPathSegment.equals("next")) {
						service.vastAdManager.requestRefresh();
					} else {
						// a pause request carries the item id as its last segment
						List<String> pathSegments = uri.getPathSegments();
						if (pathSegments.size() > 1 && pathSegments.get(pathSegments.size() - 2).equals("pause")) {
							try {
								int id = Integer.parseInt(lastPathSegment);
								downloader.pauseItem(id);
							} catch (Exception e) {
								Logger.warn("Exception handing pause item in content observer");
							}
						}
					}
				} catch (NullPointerException e) {
				}
			}
		}

		/**
		 * Forwards a null URI, which the check above ignores.
		 */
		@Override
		public void onChange(boolean selfChange) {
			onChange(selfChange, null);
		}
	}
}
