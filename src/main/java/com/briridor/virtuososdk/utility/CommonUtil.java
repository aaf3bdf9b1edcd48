package com.briridor.virtuososdk.utility;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import app.sdk.SdkBootstrap;
import app.sdk.core.SdkFlags;
import app.sdk.core.data.model.RemoteConfig;
import app.media.MediaStorage;
import app.sdk.core.service.startup.StartupHelper;
import app.clock.Logger;
import app.clock.StorageManager;
import app.clock.NetworkConfig.BroadcastSender;
import app.clock.NetworkConfig;
import app.download.model.DownloadableAsset;
import com.briridor.common.comms.internal.ServerResponse;
import com.briridor.virtuososdk.client.IBackgroundProcessingManager;
import com.briridor.virtuososdk.client.IForegroundNotificationProvider;
import com.briridor.virtuososdk.client.ISettings;
import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.di.AppInfoModule;
import com.briridor.virtuososdk.di.SdkInjector;
import com.briridor.virtuososdk.di.SdkInjectorImpl;
import com.briridor.virtuososdk.di.SdkState;
import com.briridor.virtuososdk.diagnostics.ConnectivityMonitor;
import com.briridor.virtuososdk.diagnostics.NetworkInfoAdapter;
import com.briridor.virtuososdk.interfaces.toolkit.VirtuosoContentBox;
import com.briridor.virtuososdk.internal.impl.workmanager.WorkScheduler;
import com.briridor.virtuososdk.internal.interfaces.EngServerSettings;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.service.VirtuosoService;
import com.briridor.virtuososdk.service.VirtuosoServiceStarter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Miscellaneous static Utility helper methods for the SDK
 */
public final class CommonUtil
{
    static final private LooperThread looperThread = LooperThread.InstanceHolder.INSTANCE;
    static {
    	// Started during class initialisation without waiting for run() to create the Handler.
    	// postToInstance waits for it through ensureStarted when it is still null.
    	looperThread.start();
    }
    
    /** do not instantiate*/
    private CommonUtil() 
    { 
    	
    };
    
    /**
     * Represents the set of completion reasons possible for an asset.
     */
    public static final class CompletionReason
    {
        /** Download was completed */
	    public static final int COMPLETE = 0;
	    /** Download is blocked on cellular */
	    public static final int BLOCKED_CELL = 1;
	    /** Download is paused */
	    public static final int BLOCKED_PAUSED = 2;
	    /** Battery level blocks downloads */
	    public static final int BLOCKED_BATTERY = 3;
	    /** Headroom blocks downloads */
	    public static final int BLOCKED_HEADROOM = 4;
	    /** Storage is full or disabled*/
	    public static final int BLOCKED_STORAGE = 5;
	    /** HTTP error */
	    public static final int BLOCKED_ERROR_HTTP = 6;
	    /** Network error */
	    public static final int BLOCKED_ERROR_NETWORK = 7;
	    /** File error */
	    public static final int BLOCKED_ERROR_FILE = 8;
	    /** MIME error */
	    public static final int BLOCKED_ERROR_MIME = 9;
	    /** SIZE error */
	    public static final int BLOCKED_ERROR_SIZE = 10;
	    /** max errors exceeded*/
	    public static final int BLOCKED_ERROR_MAX_ERRORS = 12;
	    /** Expired complete reason code*/ 
	    public static final int BLOCKED_ERROR_EXPIRED = 13;
	    /** unknown complete reason code*/
	    public static final int BLOCKED_UNKNOWN = 14;
	    /** priority changed complete reason code*/
	    public static final int PRIORITY_CHANGE = 15;
	    /** asset file removed complete reason code*/
	    public static final int FILE_REMOVED = 16;
	    /** asset file expired complete reason code*/
	    public static final int FILE_EXPIRED = 17;
	    /** authentication blocked */
	    public static final int BLOCKED_AUTHENTICATION = 18;
	    /** max assets downloaded */
	    public static final int BLOCKED_MAX_DOWNLOADED_ASSETS = 19;
	    /** max account downloads */
	    public static final int BLOCKED_MAX_ACCOUNT_DOWNLOADS = 20;
	    /** max account specific asset downloads */
	    public static final int BLOCKED_MAX_ACCOUNT_ASSET_DOWNLOADS = 21;
	    /** Awaiting external permission before proceeding */
	    public static final int BLOCKED_AWAITING_PERMISSION = 22;
	    /** Blocked due to external policy */
	    public static final int BLOCKED_EXTERNAL_POLICY = 23;
	    /** Block due to too many asset copies for same source */
	    public static final int BLOCKED_ASSET_COPIES = 24;
	    /** Blocked due to filesystem unavailable */
	    public static final int BLOCKED_FILESYSTEM_UNAVAILABLE = 25;
	    /** Blocked due to filesystem permissions */
	    public static final int BLOCKED_FILE_PERMISSIONS = 26;
	    /** Blocked due to a temporary 404 error */
	    public static final int BLOCKED_TEMP_404 = 27;
	    
	    /** ERROR_RETRY_416 complete reason code*/
	    public static final int INTERNAL_ERROR_RETRY_416 = 513;
	    /** ERROR_SANITY_CHECK_FAILURE complete reason code*/
	    public static final int INTERNAL_ERROR_SANITY_CHECK_FAILURE = 514;
	    /** FILE_REMOVED_REMOTELY complete reason code*/
	    public static final int INTERNAL_FILE_REMOVED_REMOTELY = 515;
	    /** INTERNAL_THROUGHPUT_DROP complete reason code */
	    public static final int INTERNAL_ERROR_THROUGHPUT_DROP = 516;

		/** INTERNAL_FLUSHNG_DOWNLOADS complete reason code */
	    public static final int INTERNAL_FLUSHNG_DOWNLOADS = 517;
	    /** BLOCKED_ERROR_REPETITIVE_NETWORK complete reason code */
	    public static final int BLOCKED_ERROR_REPETITIVE_NETWORK = 518;
	    /** INTERNAL_RESET_DOWNLOADS complete reason code */
	    public static final int INTERNAL_RESET_DOWNLOADS = 519;
	    
	    /** INTERNAL_EXTERNAL_POLICY_ERROR complete reason code */
	    public static final int INTERNAL_EXTERNAL_POLICY_ERROR = 520;
        
	    /**
	     * Every constant above has a label here. 11, which no constant uses, and any other value
	     * throw IllegalArgumentException.
	     */
	    public static String describeCompletionReason(int completionReason)
	    {
	    	switch(completionReason)
	    	{
	    		case COMPLETE:
	    			return "COMPLETE"; 
	    	    case BLOCKED_CELL:
	    			return "BLOCKED_CELL"; 
	    	    case BLOCKED_PAUSED:
	    			return "BLOCKED_PAUSED"; 
	    	    case BLOCKED_BATTERY:
	    			return "BLOCKED_BATTERY"; 
	    	    case BLOCKED_HEADROOM:
	    			return "BLOCKED_HEADROOM"; 
	    	    case BLOCKED_STORAGE:
	    			return "BLOCKED_STORAGE"; 
	    	    case BLOCKED_ERROR_HTTP:
	    			return "BLOCKED_ERROR_HTTP"; 
	    	    case BLOCKED_ERROR_NETWORK:
	    			return "BLOCKED_ERROR_NETWORK"; 
	    	    case BLOCKED_ERROR_FILE:
	    			return "BLOCKED_ERROR_FILE"; 
	    	    case BLOCKED_ERROR_MIME:
	    			return "BLOCKED_ERROR_MIME"; 
	    	    case BLOCKED_ERROR_SIZE:
	    			return "BLOCKED_ERROR_SIZE"; 
	    	    case BLOCKED_ERROR_MAX_ERRORS:
	    			return "BLOCKED_ERROR_MAX_ERRORS"; 
	    	    case BLOCKED_ERROR_EXPIRED:
	                return "BLOCKED_ERROR_EXPIRED"; 
	    	    case BLOCKED_UNKNOWN:
	                return "BLOCKED_UNKNOWN"; 
	    	    case PRIORITY_CHANGE:
	                return "PRIORITY_CHANGE"; 
	    	    case FILE_REMOVED:
	                return "FILE_REMOVED"; 
	    	    case FILE_EXPIRED:
	                return "FILE_EXPIRED"; 
	    	    case INTERNAL_ERROR_RETRY_416:
	                return"INTERNAL_ERROR_RETRY_416"; 
	    	    case INTERNAL_ERROR_SANITY_CHECK_FAILURE:
	    			return "INTERNAL_ERROR_SANITY_CHECK_FAILURE";
	    	    case INTERNAL_FILE_REMOVED_REMOTELY:
	    			return "INTERNAL_FILE_REMOVED_REMOTELY";
	    	    case INTERNAL_ERROR_THROUGHPUT_DROP:
	                return "INTERNAL_ERROR_THROUGHPUT_DROP";
	    	    case INTERNAL_RESET_DOWNLOADS:
	                return "INTERNAL_RESET_DOWNLOADS";
	    	    case BLOCKED_AUTHENTICATION:
	    			return "BLOCKED_AUTHENTICATION";
	    	    case BLOCKED_TEMP_404:
	    	    	return "BLOCKED_TEMP_404";
	    	    case INTERNAL_FLUSHNG_DOWNLOADS:
	    	    	return "INTERNAL_FLUSHNG_DOWNLOADS";	 
	    	    case BLOCKED_ERROR_REPETITIVE_NETWORK:
	    	    	return "BLOCKED_ERROR_REPETITIVE_NETWORK";	
	    	    case BLOCKED_MAX_DOWNLOADED_ASSETS:
	    	    	return "BLOCKED_MAX_DOWNLOADED_ASSETS";
	    	    case BLOCKED_MAX_ACCOUNT_DOWNLOADS:
	    	    	return "BLOCKED_MAX_ACCOUNT_DOWNLOADS";
	    	    case BLOCKED_MAX_ACCOUNT_ASSET_DOWNLOADS:
	    	    	return "BLOCKED_MAX_ACCOUNT_ASSET_DOWNLOADS";
	    	    case BLOCKED_AWAITING_PERMISSION:
	    	    	return "BLOCKED_AWAITING_PERMISSION";
	    	    case BLOCKED_EXTERNAL_POLICY:
	    	    	return "BLOCKED_EXTERNAL_POLICY";
	    	    case INTERNAL_EXTERNAL_POLICY_ERROR:
	    	    	return "INTERNAL_EXTERNAL_POLICY_ERROR";
	    	    case BLOCKED_ASSET_COPIES:
	    	    	return "BLOCKED_ASSET_COPIES";
	    	    case BLOCKED_FILESYSTEM_UNAVAILABLE:
	    	    	return "BLOCKED_FILESYSTEM_UNAVAILABLE";
	    	    case BLOCKED_FILE_PERMISSIONS:
	    	    	return "BLOCKED_FILE_PERMISSIONS";
	    	    default:
	    	    	throw new IllegalArgumentException("not a valid completion reason : " + completionReason);
	    	}
	    	
	    }
	    
	    /**
	     * Maps a blocked reason to a single flag value: 1, 2, 4, 8, 16 or 32. COMPLETE,
	     * BLOCKED_PAUSED and the unlisted error codes throw IllegalArgumentException, so only
	     * blocked reasons may be passed. INTERNAL_EXTERNAL_POLICY_ERROR shares 32 with the limit
	     * and policy reasons.
	     */
	    public static int toBlockedFlags(int completionReason)
        {
            switch(completionReason)
            {
            case BLOCKED_CELL:
            case BLOCKED_ERROR_REPETITIVE_NETWORK:
            case BLOCKED_ERROR_HTTP:
            case BLOCKED_ERROR_NETWORK:
            case BLOCKED_TEMP_404:
            	return 2;
            case INTERNAL_EXTERNAL_POLICY_ERROR:
           		return 32;
            case BLOCKED_BATTERY:
           		return 1;
            case BLOCKED_HEADROOM:
            case BLOCKED_STORAGE:
           		return 4;
	    	case BLOCKED_MAX_DOWNLOADED_ASSETS:
	    	case BLOCKED_MAX_ACCOUNT_DOWNLOADS:
	    	case BLOCKED_MAX_ACCOUNT_ASSET_DOWNLOADS:
	    	case BLOCKED_AWAITING_PERMISSION:
	    	case BLOCKED_EXTERNAL_POLICY:
	    	case BLOCKED_ASSET_COPIES:
           		return 32;
            case BLOCKED_FILESYSTEM_UNAVAILABLE:
           		return 8;
            case BLOCKED_FILE_PERMISSIONS:
            	return 16;
            default:
                throw new IllegalArgumentException("not a valid blocked completion reason : " + completionReason);
            
            }
            
        }
        
    }
    
    /**
     * The network state the download engine last saw: the status of the connectivity change and the Wi-Fi
     * manager to look at the Wi-Fi connection with.
     */
    public static final class NetworkState
    {
        private static volatile ConnectivityMonitor.NetworkStatus networkStatus;
        private static volatile WifiManager wifiManager;

        public static void setNetworkStatus(ConnectivityMonitor.NetworkStatus status)
        {
            networkStatus = status;
        }

        public static ConnectivityMonitor.NetworkStatus getNetworkStatus()
        {
            return networkStatus;
        }

        public static void setWifiManager(WifiManager manager)
        {
            wifiManager = manager;
        }

        public static WifiManager getWifiManager()
        {
            return wifiManager;
        }
    }

    /**
     * Helpers for inspecting and logging the network state
     */
    public static final class NetworkUtil 
    {
    	/**
         * Gets a human readable label for a wifi state value
         * @param state wifi state code
         * @return String representation of state
         */
        public static String wifiStateName(int state)
        {
            // WIFI_STATE_UNKNOWN and any unlisted code fall to the default label.
            switch(state)
            {
            case android.net.wifi.WifiManager.WIFI_STATE_DISABLED:
                return "WIFI_STATE_DISABLED";
            case android.net.wifi.WifiManager.WIFI_STATE_DISABLING:
                return "WIFI_STATE_DISABLING";
            case android.net.wifi.WifiManager.WIFI_STATE_ENABLED:
                return "WIFI_STATE_ENABLED";
            case android.net.wifi.WifiManager.WIFI_STATE_ENABLING:
                return "WIFI_STATE_ENABLING";
            default:
                return "WIFI_STATE_UNKNOWN";
            
            }
            
        }
        
        /**
         * Dumps network information to the logger
         * @param wm Android system level WIFI manager
         */
        public static void dumpWifiState(android.net.wifi.WifiManager wm)
        {
            try
            {
                // The null check comes first so the warning is logged even with DEBUG off. The
                // catch keeps a failing WifiManager call from escaping this logging helper.
                if (wm == null)
                {
                    Logger.warn("WifiManager is null: There is no WIFI");
                    return;
                }
                
                if (!Logger.isLoggable(Log.DEBUG)) return;
                
                Logger.debug("isWifiEnabled: " + wm.isWifiEnabled());
                Logger.debug("getWifiState: " + wifiStateName(wm.getWifiState()));
                Logger.debug("getConnectionInfo: " + wm.getConnectionInfo());
                
            }
            catch(Exception e)
            {
                Logger.error("Caught exception having a dump: " + e);
            }
            
        }
        
        /**
         * Dumps network information to the logger
         * @param networkInfo Virtuoso wrapped network status info
         */
        public static void dumpNetworkInfo(ConnectivityMonitor.NetworkStatus networkInfo)
        {
            if (networkInfo == null)
            {
                Logger.warn("NetworkInfo is null: There is no connection");
                return;
            }
            
            // Everything below runs only with DEBUG enabled; the braces are a plain scope.
            if (!Logger.isLoggable(Log.DEBUG)) return;
            {
                Logger.debug("isAvailable: " + networkInfo.isAvailable());
                Logger.debug("isConnected: " + networkInfo.isConnected());
                Logger.debug("isConnectedOrConnecting: " + networkInfo.isConnectedOrConnecting());
                Logger.debug("getState: " + networkInfo.getState());
                Logger.debug("getDetailedState: " + networkInfo.getDetailedState());
                Logger.debug("getTypeName: " + networkInfo.getTypeName());
                
            }
            
        }
        
        /* Check the network status */
        public static boolean isNetworkOk(Context context, boolean cellQuota)
        {
        	if (Logger.isLoggable(Log.VERBOSE)) Logger.trace("checking networkStatusOK");
        	ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        	NetworkInfo info = mgr.getActiveNetworkInfo();
        	if (info != null)
        	{
        		// A mobile network without cell quota is rejected even when available. Any other
        		// type answers with isAvailable(). No active network gives false.
        		if (info.getType() == ConnectivityManager.TYPE_MOBILE && cellQuota == false)
        		{
        			if (Logger.isLoggable(Log.DEBUG)) Logger.debug(" network not okay type is mobile but no cell quota ");
        			return false;
        		}
        		return info.isAvailable();
        	}
        	if (Logger.isLoggable(Log.DEBUG)) Logger.debug(" no network info");
        	return false;
        }

        /*
         * Check if connected to mobile network
         */
        public static boolean isMobileNetwork(Context context)
        {
        	ConnectivityManager cm =
        		(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        	if (cm == null) return false;
        	NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        	if (activeNetwork == null) return false;
        	return activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
        }
        
        /*
         * Check if connected to any network
         */
        public static boolean isNetworkConnected(Context context)
        {
        	ConnectivityManager cm = 
        		(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        	if (cm == null) return false;
        	NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        	if (activeNetwork == null) return false;
        	// A network that is still connecting counts as connected.
        	return activeNetwork.isConnectedOrConnecting();
        }

        /**
         * Log the current network state
         * @param context app context
         */
        public static void logNetworkState(Context context)
        {
            // A null context is logged and the method returns without logging anything else.
            if (context == null)
            {
                Logger.error("cannot log network invalid context of null");
                return;
            }
            
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null)
            {
                if (Logger.isLoggable(Log.DEBUG)) Logger.debug("cannot log network invalid ConnectivityManager of null");
                
            }
            else
            {
                // may not be available, but we have a connectivity manager
                ConnectivityMonitor.NetworkStatus networkInfo = NetworkInfoAdapter.wrap(cm.getActiveNetworkInfo());
                if (networkInfo == null)
                {
                    if (Logger.isLoggable(Log.DEBUG)) Logger.debug("cannot log network invalid NetworkInfo of null");
                    
                }
                else
                {
                    dumpNetworkInfo(networkInfo);
                }
                
            } 
            
            // regardless of connectivity manager and network info, log the wifi state
            
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            dumpWifiState(wm);
            
        }
    }
    
    /**
     * Convenience class for double comparisons
     */
    public static class DoubleUtil
    {
        public static boolean approxEquals(double d1, double d2)
        {
            // The exact test comes first because subtracting equal infinities gives NaN, which
            // fails the < test. The tolerance 0.00001 is absolute, not relative. NaN is never
            // equal to anything.
            if (d1 == d2) return true;
            if (Math.abs(d1 - d2) < .00001) return true;
            return false;
        }

        /**
         * d1 must exceed d2 by more than 0.00001, so greaterThan(1.000005, 1.0) is false. At a
         * difference of exactly the threshold, approxEquals, greaterThan and lessThan are all
         * false.
         */
        public static boolean greaterThan(double d1, double d2)
        {
            return greaterThanWithEpsilon(d1, d2, .00001);
        }

        public static boolean lessThan(double d1, double d2)
        {
            return lessThanWithEpsilon(d1, d2, .00001);
        }
        
        public static boolean greaterThanWithEpsilon(double d1, double d2, double threshold)
        {
            final boolean epsilon = (d1 - d2) > threshold;
            if (epsilon)
                return true;
            else
                return false;
        }
        
        public static boolean lessThanWithEpsilon(double d1, double d2, double threshold)
        {
            return (d2 - d1) > threshold;
        }
    }

    public static final class StoragePaths
    {
    	private static String cachedRootPath;
    	private static long lastNotifiedTime;

    	/**
    	 * For a primary path, the caller's rootPath is written into the shared MediaStorage
    	 * singleton before refresh(), so the mounted and writable checks apply to that root.
    	 * Otherwise the checks apply to whatever root the singleton already holds. Returns null
    	 * when either check fails, and the public getters turn that into "".
    	 */
    	private static File getStorageRoot(Context context, String rootPath, boolean isPrimaryPath, String emplacement)
    	{

    		MediaStorage virtuosoStorage = MediaStorage.INSTANCE;
    		if(isPrimaryPath)
    			virtuosoStorage.setPath(rootPath);
    		virtuosoStorage.refresh();

    		if(!virtuosoStorage.isMounted())
    		{
    			Logger.warn("Issue Retrieving ROOT path . media not mounted. ");
    			return null;
    		}
    		if(!virtuosoStorage.isWritable())
    		{
    			Logger.warn("Issue Retrieving ROOT path . media not writable. ");
    			return null;
    		}
    		if(Logger.isLoggable(Log.DEBUG))Logger.debug("Storage is okay");
    		return buildPath(context, rootPath, isPrimaryPath, emplacement);
    	}

    	private static void notifyStorageError(final Context context, final String savedPath)
    	{
    		// Throttle: a notification is queued only when the path differs from the last notified
    		// one, or when more than 360000 ms (6 minutes) have passed since the last one.
    		if(cachedRootPath == null || !cachedRootPath.contentEquals(savedPath) || System.currentTimeMillis() - lastNotifiedTime > 360000) {
    			cachedRootPath = savedPath;
    			lastNotifiedTime = System.currentTimeMillis();
    			// checkSelfPermission returning -1 is PackageManager.PERMISSION_DENIED. The flags
    			// sent, 16 when denied and 8 otherwise, equal toBlockedFlags for
    			// BLOCKED_FILE_PERMISSIONS and BLOCKED_FILESYSTEM_UNAVAILABLE.
    			FutureTask<Void> handler = new FutureTask<Void>(new Callable<Void>() {
    				@Override
    				public Void call() throws Exception {
    					// check if missing permission
    					if(ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == -1)
    					{
    						String pckg = CommonUtil.getClientPackage(context);
    						android.os.Bundle data = new android.os.Bundle();
    						data.putString("com.briridor.virtuososdk.client.pckg", pckg);
    						data.putInt("flags", 16);
    						BroadcastSender.sendBroadcast(pckg + ".virtuoso.intent.action.SETTINGS_ERROR", data, VirtuosoService.ServiceMessageReceiver.class, VirtuosoContentBox.ClientMessageReceiver.class);
    					}
    					else
    					{
    						String pckg = CommonUtil.getClientPackage(context);
    						android.os.Bundle data = new android.os.Bundle();
    						data.putString("com.briridor.virtuososdk.client.pckg", pckg);
    						data.putInt("flags", 8);
    						BroadcastSender.sendBroadcast(pckg + ".virtuoso.intent.action.SETTINGS_ERROR", data, VirtuosoService.ServiceMessageReceiver.class, VirtuosoContentBox.ClientMessageReceiver.class);
    					}
    					return null;
    				}
    			});
    			// Runs on the shared looper thread after 2000 ms. The FutureTask is used as a
    			// plain Runnable and nobody calls get(), so an exception from call() is captured
    			// in the task and never surfaces.
    			looperThread.handler.postDelayed(handler, 2000);
    		}
    	}

    	/**
    	 * Builds the path only and never consults MediaStorage, so it succeeds on unmounted media.
    	 * A primary path needs a non-empty rootPath. Otherwise the app-specific external files dir
    	 * is used, and null is returned when that is unavailable or throws. Example: rootPath
    	 * "/sdcard/x" with emplacement "virtuoso/media" gives File("/sdcard/x/virtuoso/media/").
    	 * java.io.File normalises that to "/sdcard/x/virtuoso/media", and the "virtuoso/media/"
    	 * form used by createMediaRoot collapses to the same path.
    	 */
    	private static File buildPath(Context context, String rootPath, boolean isPrimaryPath, String emplacement)
    	{
    		StringBuilder builder = new StringBuilder();
    		File file = null;
    		if(isPrimaryPath)
    		{
    			if(TextUtils.isEmpty(rootPath))
    			{
    				Logger.error("getExternalPath set for absolute path but is null");
    				return null;
    			}
    			if(!rootPath.endsWith("/"))
    			{
    				rootPath = rootPath + "/";
    			}
    			file = new File(rootPath);
    		}
    		else
    		{
    			if(context==null)
    			{
    				Logger.error("getExternalPath: context is null");
    				return null;
    			}
    			if(Logger.isLoggable(Log.DEBUG))Logger.debug("Trying to use external cache");
    			try {
    				file = context.getExternalFilesDir(null);
    				if(file == null)
    				{
    					if(Logger.isLoggable(Log.DEBUG))Logger.debug("getExternalFilesDir no access to root..");
    					return null;
    				}
    			} catch (Throwable e) {
    				Logger.error("getExternalFilesDir no access to root..", e);
    				return null;
    			}
    		}
    		builder.append(file.getAbsolutePath());
    		builder.append("/");
    		if(emplacement != null)
    		{
    			builder.append(emplacement).append("/");
    		}
    		String path = builder.toString();
    		if(Logger.isLoggable(Log.DEBUG))Logger.debug("Attempt to use path " + path);
    		return new File(path);
    	}

    	/**
    	 * Returns "" rather than null when storage is unmounted, unwritable or unresolvable, so
    	 * callers test for the empty string.
    	 */
    	public static String getMediaPath(Context context, String rootPath, boolean isPrimaryPath)
    	{
    		File f = getStorageRoot(context, rootPath, isPrimaryPath, "virtuoso/media");
    		if(f != null)
    			return f.getAbsolutePath();
    		return ""; 
    	}

    	public static String getVirtuosoPath(Context context, String rootPath, boolean isPrimaryPath)
    	{
    		File f = getStorageRoot(context, rootPath, isPrimaryPath, "virtuoso");
    		if(f != null)
    			return f.getAbsolutePath();
    		return "";
    	}

    	/**
    	 *  same as getVirtuosoPath: returns an empty string when not mounted etc
    	 */
    	public static String getVirtuosoPathOrEmpty(Context context, String rootPath, boolean isPrimaryPath)
    	{
    		File f = getStorageRoot(context, rootPath, isPrimaryPath, "virtuoso");
    		if(f != null)
    			return f.getAbsolutePath();
    		return "";
    	}

    	public static String getKeystorePath(Context context, String rootPath, boolean isPrimaryPath)
    	{
    		File f = getStorageRoot(context, rootPath, isPrimaryPath, "virtuoso/ks");
    		if(f != null)
    			return f.getAbsolutePath();
    		return ""; 
    	}

    	/**
    	 * A failed ensureDirectory is rechecked with exists(), so a directory that exists
    	 * afterwards still counts as success. Only failures on a primary path trigger
    	 * notifyStorageError. A directory that already exists returns true with no writability
    	 * check.
    	 */
    	public static boolean ensureRootExists(Context context, String rootPath, boolean isPrimaryPath)
    	{
    		File f = buildPath(context, rootPath, isPrimaryPath, "virtuoso");
    		if(f==null)
    		{
    			Logger.error("Retrieving ROOT path failed. ");
    			return false;
    		}
    		if(!f.exists())
    		{
    			if(!StorageManager.ensureDirectory(f))
    			{
    				boolean result = f.exists();
    				if(!result && isPrimaryPath)
    					notifyStorageError(context, rootPath);
    				return result;
    			}
    		}

    		return true;
    	}

    	/**
    	 * Same rules as ensureRootExists, but for the media directory, and a failure raises no
    	 * storage notification.
    	 */
    	public static boolean createMediaRoot(Context context, String rootPath, boolean isPrimaryPath)
    	{
    		//Determine the Media root path
    		File f = buildPath(context, rootPath, isPrimaryPath, "virtuoso/media/");
    		if(f==null)
    		{
    			Logger.warn("Could not create Media root with settingsPath " + rootPath + " and absolute " + isPrimaryPath + " as null path generated" );
    			return false;
    		}
    		if(Logger.isLoggable(Log.DEBUG))Logger.debug("Attempting to create Media root '%s' .", f.getAbsolutePath());

    		if(f.exists())
    		{
    			if(Logger.isLoggable(Log.DEBUG))Logger.debug("DIRECTORY Media Root exists");
    			return true;
    		}
    		if(!StorageManager.ensureDirectory(f))
    		{
    			Logger.error("Did not create directorys ");
    			boolean result = f.exists();
    			if(result)
    			{
    				if(Logger.isLoggable(Log.DEBUG))Logger.debug("DIRECTORY Media Root created");
    			}
    			return result;
    		}
    		else
    		{
    			if(Logger.isLoggable(Log.DEBUG))Logger.debug("DIRECTORY admedia root created okay");
    			return true;
    		}
    	}

    	public static boolean createAdMediaRoot(Context context, String rootPath, boolean isPrimaryPath)
    	{
    		//Determine the Ad Media root path
    		File f = buildPath(context, rootPath, isPrimaryPath, "virtuoso/media/admedia/");
    		if(f==null)
    		{
    			Logger.warn("Could not create Ad Media root with settingsPath " + rootPath + " and absolute " + isPrimaryPath + " as null path generated" );
    			return false;
    		}
    		if(Logger.isLoggable(Log.DEBUG))Logger.debug("Attempting to create AdMedia root '%s' .", f.getAbsolutePath());

    		if(f.exists())
    		{
    			if(Logger.isLoggable(Log.DEBUG))Logger.debug("DIRECTORY AdMedia Root exists");
    			return true;
    		}
    		if(!StorageManager.ensureDirectory(f))
    		{
    			Logger.error("Did not create directorys ");
    			boolean result = f.exists();
    			if(result)
    			{
    				if(Logger.isLoggable(Log.DEBUG))Logger.debug("DIRECTORY AdMedia Root created");
    			}
    			return result;
    		}
    		else
    		{
    			if(Logger.isLoggable(Log.DEBUG))Logger.debug("DIRECTORY media root created okay");
    			return true;
    		}
    	}
    }
    
    /**
     * Convenience class that provides access to current file size.
     */
    public static final class FileSizeUtil
    {
        /**
         * A missing file gives 0.
         */
        static public long getFileSize(File file)
        {
            return file.exists() ? file.length() : 0;
        }
    }

    /**
     * The background download worker (WorkManager's unique work "download_work" of {@link WorkScheduler}), set up
     * when the service starts from the worker option and value of the client settings.
     */
    public static final class Workers
    {
        /**
         * Option 1 schedules the download worker, delayed as {@link WorkScheduler#scheduleDownload(boolean)} delays
         * it when the value is above 0; option 2 cancels the pending download worker, so downloads run in the
         * service only. Any other option (0 by default) leaves the worker as it is.
         */
        public static void configure(Context context, int option, int value)
        {
            switch (option) {
                case 1:
                    new WorkScheduler().scheduleDownload(value > 0);
                    break;
                case 2:
                    WorkManager.getInstance(context).cancelUniqueWork("download_work");
                    break;
                default:
                    break;
            }
        }
    }
    
    public static double fromBytesToMb(double bytes)
    {
    	// Negative inputs are sentinels. Anything whose int truncation is -1000 (from just above
    	// -1001 up to -1000) passes through as -1000; every other negative becomes -1. Example:
    	// 5242880 bytes gives 5.0 MB.
    	if(bytes<0) {
    		if((int) bytes == -1000) {
    			return -1000;
    		} else {
    			return -1;
    		}
    	}
    	else {
    		return bytes / 1024.0 / 1024.0;
    	}
    }

    /**
     * A double value that may be updated atomically.
     */
    public static class AtomicDouble extends Number {
		private static final long serialVersionUID = 3237917533316037535L;
		
		private AtomicLong bits;

		public AtomicDouble() {
		    this(0d);
		}

		public AtomicDouble(double initialValue) {
		    this(Double.doubleToRawLongBits(initialValue));
		}

		/**
		 * Raw long bits, not a numeric value. new AtomicDouble(5) picks this overload because long
		 * is more specific than double for an int argument. It stores the bit pattern 5, a tiny
		 * subnormal, not 5.0; pass 5d to get 5.0.
		 */
		public AtomicDouble(long rawBits) {
		    bits = new AtomicLong(rawBits);
		}
		
		/**
		 * Atomically adds the given value to the current value.
		 *
		 * @param delta the value to add
		 * @return the updated value
		 */
		public final double addAndGet(double delta) {
			// Compare-and-set retry loop. If another thread changes the value between get() and
			// compareAndSet, the sum is recomputed from the fresh value, so no concurrent addition
			// is lost.
			while (true) {
			    double current = get();
			    double next = current + delta;
			    if (compareAndSet(current, next))
					return next;
			}
		}
		
		/**
		 * Atomically sets the value to the given updated value
		 * if the current value {@code ==} the expected value.
		 *
		 * @param expect the expected value
		 * @param update the new value
		 * @return {@code true} if successful. False return indicates that
		 * the actual value was not equal to the expected value.
		 */
		public final boolean compareAndSet(double expect, double update) {
			// The comparison is on raw bit patterns, not on ==. So 0.0 and -0.0 do not match each
			// other, while a NaN matches a NaN with identical bits.
			return bits.compareAndSet(Double.doubleToRawLongBits(expect),
						      Double.doubleToRawLongBits(update));
		}
		
		public final double compareAndExchange(double expect, double update) {
			// The return value is read after the attempt, not captured by it. A write from another
			// thread in between can make it differ from both expect and update.
			bits.compareAndSet(Double.doubleToRawLongBits(expect),
			                   Double.doubleToRawLongBits(update));
			return get();
		}

		/**
		 * Gets the current value.
		 *
		 * @return the current value
		 */
		public final double get() {
			return Double.longBitsToDouble(bits.get());
		}

		@Override
		public double doubleValue() {
		    return get();
		}

	    /**
	     * Atomically sets to the given value.
	     *
	     * @param newValue the new value
	     */
	    public final void set(double newValue) {
	        bits.set(Double.doubleToRawLongBits(newValue));
	    }

	    /**
	     * Atomically sets to the given value.
	     *
	     * @param newValue the new value
	     * @return the new value
	     */
	    public final double getAndSet(double newValue) {
	    	// Retries until the swap lands on whatever value is current. The previous value is not
	    	// returned.
	    	while (!compareAndSet(get(), newValue)) {
		    }
	    	return newValue;
 		}
		
		@Override
		public float floatValue() {
			return (float) get();
		}

		/**
		 * Sets the bits.
		 *
		 * @param bits the raw long bits
		 */
		public final void setRawBits(long bits) {
			this.bits.set(bits);
		}

		@Override
		public int intValue() {
			// Truncates toward zero, e.g. -2.7 gives -2; longValue does the same.
			return (int) get();
		}

		@Override
		public long longValue() {
			return (long) get();
		}

		@Override
		public String toString() {
		    return Double.toString(get());
		}
    }
    
    /**
     * Check the current status of external (shared storage), if it is mounted and has free space
     * @param clock source of the available space
     */
    public static boolean isStorageAvailable(ServiceClock clock)
    {
    	clock.refresh();
    	String diskStatus = Environment.getExternalStorageState();
    	if (Logger.isLoggable(Log.DEBUG)) Logger.debug("com.briridor.virtuososdk.disk.check diskStatus is " + diskStatus);
    	if (diskStatus.equals(Environment.MEDIA_MOUNTED))
    	{
    		// 0.008 MB is 8388.608 bytes, so at least 8389 bytes must be available. The negative
    		// sentinels from fromBytesToMb always fail. Any state other than MEDIA_MOUNTED,
    		// read-only media included, returns false.
    		if(fromBytesToMb(clock.getAvailableBytes()) > 0.008)
    			return true;
    	}    	
    	return false;
    }
    
    /// <summary>
    /// Get quota available in bytes
    /// </summary>
    /// <param name="settings">settings registry holding the used cell quota</param>
    /// <returns></returns>
	public static double getAvailableQuota(SettingsRegistry settings, ISettings clientSettings) {
		// Everything here is in bytes despite the quotaMB name: getQuotaBytes converts the MB
		// limit, and the used value is subtracted from it directly. Example: a 100 MB limit is
		// 104857600; with 104000000 used, 857600 remains, which is under 1048576 and is reported
		// as 0. A negative limit gives -1 and so 0, and hasQuotaAvailable answers that case before
		// calling here.
		double quotaMB = getQuotaBytes(clientSettings);
		double quotaAvailable = quotaMB - getUsedCellQuota(settings);
		// treat anything below one megabyte as no quota left
		if (Double.compare(quotaAvailable, 1.048576E6) < 0) {
			quotaAvailable = 0;
		}
		return quotaAvailable;
	}

    /// <summary>
    /// read the used cell quota, initialising it to 0 if unset
    /// </summary>
    /// <param name="settings">settings register</param>
    /// <returns>used cell quota</returns>
    public static double getUsedCellQuota(SettingsRegistry settings)
    {
    	// Side effect: a missing or empty entry is written back as "0". A non-numeric stored value
    	// makes Double.parseDouble throw NumberFormatException.
    	String required = settings.getValue("cell_quota_used");
    	if(TextUtils.isEmpty(required))
    	{
    		settings.setValue("cell_quota_used", "0");
    		return 0d;
    	}
    	
    	return (double)Double.parseDouble(required);
    }

	 /**
     * 
     * @param clientSettings source settings
     * @return the storage limit converted to bytes
     */
    public static double getQuotaBytes(ISettings clientSettings)
    {
    	return toBytes(clientSettings.getStorageLimit());
    }
	
	
	
    /// <summary>
    /// check if quota is available
    /// </summary>
    /// <returns>true if settings not set or used is still less than quota</returns>
	public static boolean hasQuotaAvailable(ISettings clientSettings, SettingsRegistry registry)
	{
		long storageLimit = clientSettings.getStorageLimit();
        if(storageLimit<0)
        	return true;
		return getAvailableQuota(registry, clientSettings) > 0;
	}

	/**
	 * Whether downloads are enabled by these settings: the client settings decide.
	 * @param settings the server settings
	 * @param clientSettings the client settings
	 * @return true when the client settings enable downloads
	 */
	public static boolean isEnabledFor(EngServerSettings settings, ISettings clientSettings)
	{
		return clientSettings.isEnabled();
	}

	/**
	 * Whether an asset may be downloaded over the current network. Off a mobile network (or with no context to
	 * tell) it may; on a mobile network only when the client settings allow cellular downloads, are not wifi-only
	 * and the cell quota has room.
	 * @param asset the asset to download
	 * @param settings the server settings
	 * @param clientSettings the client settings
	 * @return false when the download is blocked on cellular
	 */
	public static boolean checkDownloadAllowed(DownloadableAsset asset, EngServerSettings settings, EngSettings clientSettings)
	{
		Context context = getAppContext();
		if (context == null || !NetworkUtil.isMobileNetwork(context))
			return true;
		if (clientSettings.isWifiOnly() || !clientSettings.isCellularAllowed())
		{
			if (Logger.isLoggable(Log.DEBUG)) Logger.debug("download of " + asset.getKey() + " blocked on cellular by settings");
			return false;
		}
		return hasQuotaAvailable(clientSettings, getSdkConfig().getManager());
	}

	/**
	 * Whether the download of an asset needs the backplane's permission: it does unless the backplane is disabled
	 * ({@link EngServerSettings#isSecure2()}).
	 * @param asset the asset to download
	 * @param settings the server settings
	 * @param clientSettings the client settings
	 * @return true when the backplane is asked before the download
	 */
	public static boolean requiresPermission(DownloadableAsset asset, EngServerSettings settings, EngSettings clientSettings)
	{
		return !settings.isSecure2();
	}

	/**
	 * Whether a download is blocked: downloads are disabled by the settings or not allowed on the current network.
	 * @param asset the asset to download
	 * @param settings the server settings
	 * @param clientSettings the client settings
	 * @return true when the asset may not be downloaded now
	 */
	public static boolean isDownloadBlocked(DownloadableAsset asset, EngServerSettings settings, EngSettings clientSettings)
	{
		return !isEnabledFor(settings, clientSettings) || !checkDownloadAllowed(asset, settings, clientSettings);
	}

	/**
	 * Convert from mb to bytes
	 * @return size in bytes. Could be -1 if invalid...
	 */
	public static long toBytes(long megabytes)
	{
		// Negative input maps to the -1 sentinel. Example: 5 MB gives 5242880. The long product
		// holds only up to Long.MAX_VALUE / 1048576, about 8.8e12 MB.
		if(megabytes < 0)
			return -1;
		return megabytes*1024*1024;
	}

	/**
	 * Check the response code of the connection for a 401 error
	 * @param connection the connection to check
	 * @return 14 if the response is unauthorized and the settings require it, otherwise -1
	 */
    public static int checkUnauthorized(HttpURLConnection connection)
    {
        try 
        {
			// getResponseCode connects if needed. An IOException there is swallowed and becomes
			// -1. 14 is returned only for a 401 when settings exist and isRoaming() is true.
			if(connection.getResponseCode() == 401)
			{
				ISettings settings = CommonUtil.getSdkConfig().getSettings();
				if(settings != null 
						&& settings.isRoaming()) 
				{
					return 14;
				}
			} 
		} 
        catch (IOException e) 
        {
        	//ignore
		}
   
        return -1;
    }

    /**
     * Load a class by name, trying the package qualified forms of the name
     * @param className name of the class to load
     * @return the class
     * @throws ClassNotFoundException if the class is not found possibly due to a lack of premissions
     */
    public static Class<?> loadClass(Context context, String className) throws ClassNotFoundException
    {
    	// we assume that if we have class name FQN its friendly and sensible to do the right thing wrt permissions
    	// if the call fails it will get tried again after assume it is like all and prepend the context
    	// and as a last resort reverts back to non-context for backward compatibility
    	
    	String contextName = context.getPackageName();
    	// Lookup order. First, a name starting with "." gets the package prefix, e.g. ".Foo" in
    	// package p.q becomes "p.q.Foo". Then the name as it now stands is tried. Then, unless it
    	// starts with the package, "package/name" is tried. Finally the last tried name is tried
    	// once more, and its ClassNotFoundException is what escapes. forName runs with initialize
    	// false, so static initialisers do not run here.
    	try
    	{
    	   	   if (className.startsWith("."))
	    		   {
        		  Logger.verbose("Package name is: "+contextName);
        		  className = contextName + className;
        		  Logger.verbose("FQN: "+className);
        		  return Class.forName(className, false, context.getClassLoader());
	    		   } 	   
        	}
        	catch (ClassNotFoundException e)
        	{
        		
        	}
    	
    	
    	// Also reached after a failed "." lookup, with className already prefixed.
    	try
    	{
    		if (Logger.isLoggable(Log.DEBUG)) Logger.debug("Do not need packaged name FQN: " + className);
    		return Class.forName(className, false, context.getClassLoader());
    	}
    	
    	catch (ClassNotFoundException e)
    	{
    		if(!className.startsWith(contextName))
    		{
    			// if load fails ths try a packaged context
    			className = contextName + "/" + className;
        		if (Logger.isLoggable(Log.DEBUG)) Logger.debug("FQN: " + className);
        		try
        		{
        			return Class.forName(className, false, context.getClassLoader());
        		}
        		catch(ClassNotFoundException e1)
        		{
        			// carry on
        		}
        		
    		}
    		
    		return Class.forName(className, false, context.getClassLoader());
	
    	}
    	
    }

    /**
     * Create string descriptor for a playlist
     * @param playlistFolder The playlist folder on media root
     * @param playlistPath Path for the playlist 
     * @param asset the asset id
     * @param playlistType Playlist type
     * @param altHlsPlaylist use the alternative HLS playlist name
     * @return The path for the playlist
     */
    public static String buildPlaylistPath(String playlistFolder, String playlistPath, String asset, int playlistType, boolean altHlsPlaylist)
    {
    	// Exactly one "/" joins folder and path, and type 1 leaves the path without a trailing
    	// slash. Example: folder "/media", path "asset1", type 6, altHlsPlaylist false gives
    	// "/media/asset1/master_manifest.m3u8"; type 8 gives "/media/asset1/playlist.mpd". A null
    	// folder becomes "", then "/" unless the path starts with "/", so null folder, path "a",
    	// type 8 gives "/a/playlist.mpd". Only one trailing slash is trimmed from the folder.
    	String playlist = ""; 
    	
    	if(playlistPath == null) {
			Logger.error("createPlaylistFile : filePath is null setting as EMPTY but playlist will be INVALID! ");
			playlistPath = "";
    	}
    	
    	if(playlistFolder == null) {
			playlistFolder = "";
    	}
    	
    	if(!playlistPath.endsWith("/") && 1 != playlistType) {
    		playlistPath += "/";
    	}
    	if(!playlistFolder.endsWith("/") && !playlistPath.startsWith("/")) {
    		playlistFolder += "/";
    	}
    	if( playlistFolder.endsWith("/") && playlistPath.startsWith("/")) {
    		playlistFolder = playlistFolder.substring(0, playlistFolder.lastIndexOf("/"));
    	}

    	if(6 == playlistType && !altHlsPlaylist) {
    		playlist = playlistPath + "master_manifest.m3u8";
    	}
    	else if(8 == playlistType)	{
    		playlist = playlistPath + "playlist.mpd";
    	} 
    	else if(6 == playlistType && altHlsPlaylist) {
    		playlist = playlistPath + "playlist.m3u8";
    	} else {
    		playlist = playlistPath;
    	}
    	playlist = playlistFolder + playlist;
    	
    	return playlist;
    }
    
    /**
     * Check if the result is a success or a transient/recoverable error.
     * @param result the result to check
     * @return true if this is a success or a recoverable error.
     */
    static public boolean isRecoverableResult(ServerResponse result)
    {
        // The recoverable codes are 0, -61, -62 and -64. -63, which normalizeResultCode keeps, is
        // not among them.
        int code = result.getResponse().code();
        return code == 0 
                    || code == -61 
                    || code == -62 
                    || code == -64;  
    }

    /**
     * Load and cache the client package 
     * @param context 
     * @return the clients package
     */
    static final private AtomicReference<String> cachedClientPackage = new AtomicReference<>("");
    public static String getClientPackage(Context context)
    {
        String rc = cachedClientPackage.get();
        // "" means not loaded yet. compareAndSet compares references and matches here because both
        // "" literals are the same interned string. A null meta-data value gets stored too, and
        // since isEmpty treats null like "", the lookup then repeats on every call.
        if(TextUtils.isEmpty(rc))
        {
            try {
                rc = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("com.briridor.virtuososdk.client.pckg");
                cachedClientPackage.compareAndSet("", rc);
            } catch (PackageManager.NameNotFoundException e) {
                if(Logger.isLoggable(Log.VERBOSE)) Logger.trace("This exception was handled gracefully.  It is logged here for tracking purposes.", e);
            }
        }
        
        return rc;

    }

    /**
     * The app context.  This context is used as a fixed base context to locate app appropriate components internally (notification provider etc)
     * @return the set application context.
     */
    static public Context getAppContext() { return appContext; }
    static public void setAppContext(Context context) { appContext = context; }
    static private Context appContext;

    /**
     * Set up the SDK components that depend on the application context.
     * @param context the application context
     */
    public static void initializeSdk(Context context)
    {
        // The first context wins. Later calls keep the stored app context but still run the init
        // steps with the context passed in.
        if (appContext == null)
            setAppContext(context);
        StartupHelper.init(context);
        SdkFlags.initRequired = false;
        SdkBootstrap.init(context);
    }

    /**
     * The system time or time zone changed: the trusted clock keeps its network and server offsets, rebases them
     * on the new system time and syncs again when it can.
     * @param context the application context, kept as the app context when none is set yet
     */
    public static void handleTimeChange(Context context)
    {
        if (appContext == null)
            setAppContext(context);
        getSdkConfig().getCore().pause();
    }

    /**
     * Initialise WorkManager unless the application supplies its own configuration.
     * @param context the application context
     */
    public static void initializeWorkManager(Context context)
    {
        try {
            // When the Application implements Configuration.Provider, its own configuration is
            // used and initialize is not called. WorkManager.initialize throws
            // IllegalStateException when WorkManager is already initialised; that is logged and
            // ignored. The log level is DEBUG when loggable, else INFO, else WARN.
            if (context.getApplicationContext() instanceof Configuration.Provider) {
                Logger.info("Application using WorkManager Configuration Provider. Not initializing in SDK initializeWorkManager");
                return;
            }
            String processName = NetworkConfig.ProcessInfo.getMainProcessName(context);
            Configuration.Builder builder = new Configuration.Builder();
            builder.setDefaultProcessName(processName);
            int level = Logger.isLoggable(Log.INFO) ? Log.INFO : Log.WARN;
            builder.setMinimumLoggingLevel(Logger.isLoggable(Log.DEBUG) ? Log.DEBUG : level);
            WorkManager.initialize(context, builder.build());
        } catch (IllegalStateException e) {
            Logger.warn("Initialize failed on work manager" + e.getMessage());
        }
    }

    /**
     * Create the ILicenseManager if defined by the client.
     * @param context
     * @return the license manager or null
     */
    static private String licenseManagerKey = "com.briridor.virtuososdk.license.manager.impl";
    static final private AtomicReference<String> cachedLicenseManagerName = new AtomicReference<>("");
    static final private AtomicReference<Class<? extends ILicenseManager>> cachedLicenseManagerClass = new AtomicReference<>(null);
    static final private AtomicBoolean licenseManagerResolved = new AtomicBoolean(false);
    /**
     * Creates a new instance on every call. newInstance needs an accessible no-arg constructor,
     * and any failure gives null.
     */
    static public ILicenseManager getLicenseManager(Context context)
    {
    	ILicenseManager manager = null;
    	Class<? extends ILicenseManager> managerClass = resolveLicenseManagerClass(context);
    	if (managerClass != null) {
    		try {
    			manager = managerClass.newInstance();
    		}
    		catch(Exception e){
    			if(Logger.isLoggable(Log.DEBUG)) Logger.debug("getLicenseManager exception was handled. Logged here for tracking purposes.", e);
    		}
    	}
    	return manager;
    }
    
    /**
     * Three-state cache. Once licenseManagerResolved is true, the cached class is returned,
     * possibly null, and nothing is retried. A missing manifest entry, or a class that fails to
     * load or is not an ILicenseManager, stays null for the life of the process. Concurrent first
     * callers may both load; compareAndSet keeps the first class. The notification provider and
     * background manager lookups follow the same pattern.
     */
    static public Class<? extends ILicenseManager> resolveLicenseManagerClass(Context context)
    {
    	if(licenseManagerResolved.get()) return cachedLicenseManagerClass.get();

    	Class<? extends ILicenseManager> clazz = null;
    	
    	String impl = cachedLicenseManagerName.get();
    	if(TextUtils.isEmpty(impl))
    	{
    		impl = getSdkSettings().licenseManagerImpl;
    		if(impl != null)
    			cachedLicenseManagerName.compareAndSet("", impl);
    		else {
    			if(Logger.isLoggable(android.util.Log.DEBUG)) Logger.debug("getLicenseManager was null. Handled gracefully.  It is logged here for tracking purposes.");
    			licenseManagerResolved.compareAndSet(false, true);
    		}
    	}

    	if(!TextUtils.isEmpty(impl)) {
    		try {
    			Class<?> clz = loadClass(context, impl);
    			clazz = clz.asSubclass(ILicenseManager.class);
    			cachedLicenseManagerClass.compareAndSet(null,clazz);
    		}
    		catch(Exception e){
    			if(Logger.isLoggable(android.util.Log.DEBUG)) Logger.debug("getLicenseManager exception was handled gracefully and is reported for tracking.", e);
    		}
    		licenseManagerResolved.compareAndSet(false, true);
    	}
    	
    	return clazz;

    }
    
    /**
     * Create the ForegroundNotificationProvider if defined by the client.
     * @param context
     * @return the notification provider or null
     */
    static private String notificationProviderKey = "com.briridor.virtuososdk.notification.provider.impl";
    static final private AtomicReference<String> cachedNotificationProviderName = new AtomicReference<>("");
    static final private AtomicReference<Class<? extends IForegroundNotificationProvider>> cachedNotificationProviderClass = new AtomicReference<>(null);
    static final private AtomicBoolean notificationProviderResolved = new AtomicBoolean(false);
    /**
     * Also calls initialize(context) on each new instance, and a failure there yields null too.
     * The error is logged only when DEBUG logging is enabled.
     */
    static public IForegroundNotificationProvider getNotificationProvider(Context context)
    {
    	IForegroundNotificationProvider provider = null;
    	Class<? extends IForegroundNotificationProvider> providerClass = resolveNotificationProviderClass(context);
    	if (providerClass != null) {
    		try {
				provider = providerClass.newInstance();
				provider.initialize(context);
    		} catch (Exception e) {
    			if(Logger.isLoggable(android.util.Log.DEBUG)) Logger.error("Exception was encountered while trying to fetch the notification provider for the application. The downloader service will not work without the Notification Provider being defined.", e);
    			provider = null;
    		}
    	}
    	return provider;
    	
    }
    static public Class<? extends IForegroundNotificationProvider> resolveNotificationProviderClass(Context context)
    {
    	if(notificationProviderResolved.get()) return cachedNotificationProviderClass.get();

    	Class<? extends IForegroundNotificationProvider> clazz = null;
    	
    	String impl = cachedNotificationProviderName.get();
    	if(TextUtils.isEmpty(impl))
    	{
    		impl = getSdkSettings().notificationProviderImpl;
    		if(impl != null)
    			cachedNotificationProviderName.compareAndSet("", impl);
    		else {
    			if(Logger.isLoggable(android.util.Log.DEBUG)) Logger.debug("notification provider was null. Handled gracefully.  It is logged here for tracking purposes.");
    			notificationProviderResolved.compareAndSet(false, true);
    		}
    	}

    	if(!TextUtils.isEmpty(impl)) {
    		try {
    			Class<?> clz = loadClass(context, impl);
    			clazz = clz.asSubclass(IForegroundNotificationProvider.class);
    			cachedNotificationProviderClass.compareAndSet(null,clazz);
    		}
    		catch(Exception e){
    			if(Logger.isLoggable(android.util.Log.DEBUG)) Logger.debug("notification provider exception was handled gracefully and is reported for tracking.", e);
    		}
    		notificationProviderResolved.compareAndSet(false, true);
    	}
    	
    	return clazz;
    }

    static private SdkSettings sdkSettings = null;
    /**
     * Built once on first use. The lock is the looperThread object, shared with getSdkConfig,
     * getDiComponent and LooperThread.start.
     */
    static public SdkSettings getSdkSettings() {
    	if(sdkSettings == null) {
    		synchronized(looperThread) {
        		if(sdkSettings == null)
        			sdkSettings = new SdkSettings();
    		}
    	}
    	return sdkSettings;
    }
    
    static public class SdkSettings {
    	
    	/**
    	 * Needs setAppContext to have run first, because it reads the app's manifest meta-data
    	 * through getAppContext(). Unset booleans default to false, except clienthttpservice,
    	 * which defaults to true. A missing package fails with RuntimeException.
    	 */
    	public SdkSettings() {
    		try {
    		    Bundle metaData = CommonUtil.getAppContext().getPackageManager().getApplicationInfo(getAppContext().getPackageName(), PackageManager.GET_META_DATA).metaData;
                clientPackage = metaData.getString("com.briridor.virtuososdk.client.pckg");
                adSupportEnabled = metaData.getBoolean("com.briridor.virtuososdk.adsupport.enabled", false);
                autoDownloadEnabled = metaData.getBoolean("com.briridor.virtuososdk.autodownload.enabled", false);
				licenseManagerImpl = metaData.getString(licenseManagerKey);
				backgroundManagerImpl = metaData.getString(backgroundManagerKey);
				notificationProviderImpl = metaData.getString(notificationProviderKey);
				persistentCookieManagerDisabled = metaData.getBoolean("com.briridor.virtuososdk.persistentcookiemanager.disabled", false);
				clientHttpServiceEnabled = metaData.getBoolean("com.briridor.virtuososdk.clienthttpservice.enabled", true);
				backplaneDisabled = metaData.getBoolean("com.briridor.virtuososdk.backplane.disabled");
				queueBlockOnErrorEnabled = metaData.getBoolean("com.briridor.virtuososdk.queue.blockonerror.enabled");
                duplicateAssetAllowed =  metaData.getBoolean("com.briridor.virtuososdk.asset.duplicate_allowed", false);
				androidOLicenseAllowed = metaData.getBoolean("com.briridor.virtuososdk.client.drm.android_o_license_allowed", false);
				enabled = metaData.getBoolean("com.briridor.virtuososdk.enabled", true);
				drmEnabled = metaData.getBoolean("com.briridor.virtuososdk.drm.enabled", true);
            } catch (PackageManager.NameNotFoundException e) {
	                Logger.error("Could not get manifest details to start SDK "+e.getMessage());
	                throw new RuntimeException("Cannot retrieve SDK authority", e);
			}
		}
    	
    	
    	public String licenseManagerImpl;
    	public String backgroundManagerImpl;
    	public String notificationProviderImpl;
    	public String clientPackage;
    	public boolean adSupportEnabled;
    	public boolean autoDownloadEnabled;
    	public boolean persistentCookieManagerDisabled;
    	public boolean clientHttpServiceEnabled;
    	public boolean backplaneDisabled;
    	public boolean queueBlockOnErrorEnabled;
    	public boolean duplicateAssetAllowed; // default to false
		public boolean androidOLicenseAllowed; // default to false
		public boolean enabled; // default to true
		public boolean drmEnabled; // default to true
    }
    
    static public SdkState getSdkConfig() {
    	if(sdkConfig == null) {
    		synchronized(looperThread) {
    			if(sdkConfig == null)
    				sdkConfig = new SdkState();
    		}
    	}
    	return sdkConfig;
    }
    static private SdkState sdkConfig = null;
    
    static public SdkInjector getDiComponent() {
    	if(diComponent == null) {
    		synchronized(looperThread) {
    			if(diComponent == null) {
    				Context context = getAppContext();
    				// Without an app context nothing is cached and null is returned, so the next
    				// call tries again.
    				if(context != null) {
	    				SdkInjectorImpl.Builder builder = SdkInjectorImpl.builder();
						builder.setHolder(new AppInfoModule(context));
						diComponent = builder.build();
    				} else {
    				    Logger.error("Cannot construct DI Component as applicationContext is not available");
    				}
    			}
    		}
    	}
    	return diComponent;
    }
    static private SdkInjector diComponent = null;
    
    /**
     * Create the background processing manager if defined by the client.
     * @param context
     * @return IBackgroundProcessingManager object or null
     */
    static private String backgroundManagerKey = "com.briridor.virtuososdk.background.manager.impl";
    static final private AtomicReference<String> cachedBackgroundManagerName = new AtomicReference<>("");
    static final private AtomicReference<Class<? extends IBackgroundProcessingManager>> cachedBackgroundManagerClass = new AtomicReference<>(null);
    static final private AtomicBoolean backgroundManagerResolved = new AtomicBoolean(false);
    static public IBackgroundProcessingManager getBackgroundProcessingManager(Context context)
    {
    	IBackgroundProcessingManager manager = null;
    	Class<? extends IBackgroundProcessingManager> managerClass = resolveBackgroundManagerClass(context);
    	if (managerClass != null) {
    		try {
    			manager = managerClass.newInstance();
    			
    		}
    		catch(Exception e){
    			if(Logger.isLoggable(Log.DEBUG)) Logger.debug("getBackgroundProcessing exception was handled. Logged here for tracking purposes.", e);
    		}
    	}
    	return manager;
    }
    static public Class<? extends IBackgroundProcessingManager> resolveBackgroundManagerClass(Context context)
    {
    	if(backgroundManagerResolved.get()) return cachedBackgroundManagerClass.get();

    	Class<? extends IBackgroundProcessingManager> clazz = null;
    	
    	String impl = cachedBackgroundManagerName.get();
    	if(TextUtils.isEmpty(impl))
    	{
    		impl = getSdkSettings().backgroundManagerImpl;
    		if(impl != null)
    			cachedBackgroundManagerName.compareAndSet("", impl);
    		else {
    			if(Logger.isLoggable(Log.DEBUG)) Logger.debug("getBackgroundProcessingManager was null. Handled gracefully.  It is logged here for tracking purposes.");
    			backgroundManagerResolved.compareAndSet(false, true);
    		}
    	}

    	if(!TextUtils.isEmpty(impl)) {
    		try {
    			Class<?> clz = loadClass(context, impl);
    			clazz = clz.asSubclass(IBackgroundProcessingManager.class);
    			cachedBackgroundManagerClass.compareAndSet(null,clazz);
    		}
    		catch(Exception e){
    			if(Logger.isLoggable(Log.DEBUG)) Logger.debug("getBackgroundProcessingManager exception was handled gracefully and is reported for tracking.", e);
    		}
    		backgroundManagerResolved.compareAndSet(false, true);
    	}
    	
    	return clazz;
    }

    static public boolean isBackplaneDisabled(Context context) {
    	return getSdkSettings().backplaneDisabled;
    }

    // cached persistent cookie manager state, -1 unknown, 0 enabled, 1 disabled
    static private int backgroundState = -1;
    static public boolean isCookieManagerDisabled(Context context) {
    	if(backgroundState>=0) {
    		return backgroundState == 1;
    	}
    	backgroundState = getSdkSettings().persistentCookieManagerDisabled?1:0;
    	return backgroundState == 1;
    }    
    /**
     * Output shape with the default key: {"woop":[{"k1":"v1"},{"k2":"null"}]}. Each entry becomes
     * its own one-key object. Every value is written as a quoted toString(), and a null value
     * becomes the text "null". A null or empty bundle gives null.
     */
    public static String bundleToJson(android.os.Bundle data, String primaryKey) {
        String result = null;
        if(TextUtils.isEmpty(primaryKey))
        	primaryKey = "woop";
        if(data != null && !data.isEmpty()) {
	        Set<String> keys = data.keySet();
	        StringBuilder sb = new StringBuilder();
	        if(!keys.isEmpty())
	        	sb.append("{\"" + primaryKey + "\":[");
	        boolean first = true;
	        for (String key : keys) {
	          if(!first) {
	        	  sb.append(",");
	          } else {
	        	    first = false;
	          }
	          Object value = data.get(key);
		      String sValue = value == null?null:value.toString();
	          sb.append("{\"").append(key).append("\":\"").append(sValue).append("\"}");
	        }
	        if(sb.length()>0)
	        	sb.append("]}");
	        result = sb.toString();
        }
        
        return result;
    }

    
    /**
     * Inverse of bundleToJson. Every value comes back as a String, e.g. an int 5 returns as "5".
     * "null" in any letter case becomes a null value, so a real string "null" does not survive the
     * round trip. Empty data, a missing primaryKey array or malformed JSON give null.
     */
    public static android.os.Bundle jsonToBundle(String data, String primaryKey) {
    	
    	
        if(TextUtils.isEmpty(data))return null;
        if(TextUtils.isEmpty(primaryKey))
        	primaryKey = "woop";
        android.os.Bundle bundle = null;
        try {
            JSONObject jObject = new JSONObject(data);
            JSONArray jArray = jObject.getJSONArray(primaryKey);
            android.os.Bundle result = new android.os.Bundle();
            for (int i = 0; i < jArray.length(); i++)
            {
                JSONObject oneObject = jArray.getJSONObject(i);
                // copy each key of the object into the bundle
                Iterator<String> iter = oneObject.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = oneObject.optString(key);
                    if(value!=null&&"null".equalsIgnoreCase(value)) {
                        value = null;
                    }
                    result.putString(key, value);
                }
            }
            bundle = result;
            
        } catch (JSONException e) {

			Logger.error(CommonUtil.class.getName(), "Invalid JSON object for conversion", e);
        }
        return bundle;
        
    }    
    
    private static class LooperThread extends Thread
    {
    	private final AtomicBoolean started = new AtomicBoolean(false);
    	
    	private Handler handler;
    	
    	private CnCReentrantLock lock = new CnCReentrantLock();
    	private CnCReentrantLock.PredicateCondition ready = lock.condition(new CnCReentrantLock.Predicate(){

            @Override
            public boolean test(Object object) {
                return handler != null;
            }});
    	
    	private static class InstanceHolder {
    		static final LooperThread INSTANCE = new LooperThread();
    	}
	    	
    	private void lockLooper() {
    		lock.lock();
    	}
    	
    	private boolean postRunnable(Runnable runnable) {
    		return handler.post(runnable);
    	}
    	private boolean postRunnableDelayed(Runnable runnable, long delay) {
    		return handler.postDelayed(runnable, delay);
    	}
    	
    	private void unlockLooper() {
    		lock.unlock();
    	}
    	
    	
    	/**
    	 * A negative delay posts at once; zero or more goes through postDelayed. While handler is
    	 * still null, the caller blocks in ensureStarted until run() has created it.
    	 */
    	public static void postToInstance(Runnable runnable, long delay) {
    		LooperThread instance = InstanceHolder.INSTANCE;
    		if(instance.handler == null) {
    			instance.ensureStarted();
    		}
    		if(delay<0) {
    			instance.postRunnable(runnable);
    		} else {
    			instance.postRunnableDelayed(runnable, delay);
    		}
    	}
    
    	/**
    	 * The lock is held across start() and await. run() has to take the same lock before it
    	 * sets handler and signals. start() is a no-op if the thread is already running. An
    	 * InterruptedException is printed and swallowed.
    	 */
    	private void ensureStarted() {
    		try{
    			lockLooper();
			    start();    
    			ready.await();
    			
	    	} catch (InterruptedException e) {
				
				e.printStackTrace();
	    	} finally {
	    		unlockLooper();
	    	}
    	}

    	@Override
    	public void run() {
    		try {
    			Looper.prepare();
    			try {
    				lock.lock();
    				// new Handler() binds to the looper prepared on this thread just above, so
    				// Looper.prepare must stay first.
    				handler = new Handler();
    			} finally {
    				// signalAll sits in finally, so threads blocked in ensureStarted are signalled
    				// even if Handler construction throws. The ready condition is met once handler
    				// is non-null.
    				ready.signalAll();
    				lock.unlock();
    			}
    			Looper.loop();
    		} catch (Throwable t) {
    			Logger.error("Looper died", t);
    		}
    		if(Logger.isLoggable(Log.VERBOSE))
    			Logger.trace("Looper finished");    
    	}
    	
    	/**
    	 * Thread.start throws IllegalThreadStateException on a second call, so the flag turns
    	 * every later call (class initialisation, ensureStarted) into a no-op. This method
    	 * synchronizes on the thread object, the same monitor that getSdkSettings, getSdkConfig
    	 * and getDiComponent lock.
    	 */
    	@Override
    	public synchronized void start() {
    		if(started.compareAndSet(false, true))
    			super.start();
    	}
    }
    
    public static void postToLooper(final Runnable runnable)
    {
        if(runnable != null)
        	LooperThread.postToInstance(runnable, -1);
    }
    public static void postToLooperDelayed(final Runnable runnable, long delay)
    {
        if(runnable != null)
        	LooperThread.postToInstance(runnable, delay);
    }

    /**
     * Call to determine if engineering supplied settings should be refreshed.
     * @param settings the engineering server settings
     * @param clientSettings the client settings
     * @return true if the settings are not secure and contain values that override the defaults.
     */
    static public boolean shouldRefreshSettings(EngServerSettings settings, ISettings clientSettings)
    {
    	// -1 on these three values means unset. Any value above it, or wifi-only client settings,
    	// calls for a refresh. Secure settings never do.
    	return !settings.isSecure2() 
	                && (settings.getMaxRetries()>-1
	                	|| settings.getRetryDelay()>-1
	                	|| settings.getConnectTimeout2()>-1
	                	|| clientSettings.isWifiOnly());    
    }

    /**
     * Call to determine if the remote configuration should be applied.
     * @param config the remote configuration
     * @param settings the engineering server settings
     * @param clientSettings the client settings
     * @return true if the configuration is active, the settings are not secure and there are values to apply
     */
    static public boolean shouldApplyServerSettings(RemoteConfig config, EngServerSettings settings, ISettings clientSettings)
    {
    	// Needs an active config and non-secure settings, plus either a refresh condition or an
    	// override above -1.
    	return config.isActive()
    			&& !settings.isSecure2()
    			&& (shouldRefreshSettings(settings, clientSettings) || config.getOverride() > -1);
    }

    /**
     * Map a backplane result ordinal to a status value
     * @param ordinal the backplane result ordinal
     * @return the mapped status
     */
    public static int fromBackplaneResultOrdinal(int ordinal)
    {
    	if (Logger.isLoggable(Log.DEBUG)) Logger.debug("backplaneResultOrdinal " + ordinal);
    	// Any unlisted ordinal, including positive ones other than 5, maps to 1.
    	switch (ordinal)
    	{
    	case -11:
    		return 6;
    	case -3:
    		return 4;
    	case 0:
    		return 0;
    	case 5:
    		return 5;
    	case -6:
    		return 3;
    	case -5:
    		return 2;
    	default:
    		return 1;
    	}
    }

    /**
     * The completion reason to use next: BLOCKED_TEMP_404 after BLOCKED_UNKNOWN, otherwise BLOCKED_UNKNOWN
     */
    public static int nextCompletionReason(int reason)
    {
    	// Applied to its own result, it alternates 14, 27, 14, 27.
    	if (reason != CompletionReason.BLOCKED_UNKNOWN)
    		return CompletionReason.BLOCKED_UNKNOWN;
    	return CompletionReason.BLOCKED_TEMP_404;
    }

    /**
     * The completion reason for a segment response that checkUnauthorized refused: the reason that
     * follows its code (see nextCompletionReason)
     */
    public static int mapStatusCode(int code)
    {
    	return nextCompletionReason(code);
    }

    /**
     * Keep known result codes, map other positive codes to -300 and other negative codes to -1
     */
    public static int normalizeResultCode(int code)
    {
    	// Examples: 200 gives -300, -7 gives -1, -62 stays -62, and 0 and -300 stay as they are.
    	if (code != -300 && code != 0) {
    		switch (code) {
    		case -64:
    		case -63:
    		case -62:
    		case -61:
    			break;
    		default:
    			if (code > 0)
    				return -300;
    			code = -1;
    			break;
    		}
    	}
    	return code;
    }

	public static boolean isServiceExported(Context context)
	{
		boolean rc = false;
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
			if(Logger.isLoggable(Log.INFO)) Logger.info("Package name: " + info.packageName);
			// Only the first service whose name equals that class name is examined. If none
			// matches, or the package lookup fails, the result is false.
			for(ServiceInfo service : info.services)
			{
				// test for or our services
				if(TextUtils.equals(service.name, "com.briridor.virtuososdk.service.VirtuosoService"))
				{
					rc = service.exported;
					if(service.exported)
					{
						if(Logger.isLoggable(Log.INFO)) Logger.info("Exported: " + info.packageName);
					}
					else
					{
						if(Logger.isLoggable(Log.INFO)) Logger.info("Not Exported: " + info.packageName);
					}
					break;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			rc = false;
			Logger.error("cannot find own package", e);
		}
		return rc;
	}
	
	/**
	 * Test if a class fulfills the requirements of the {@link VirtuosoServiceStarter} interface
	 * @param clazz the class to test
	 * @return true if it is a ServiceStarter otherwise false
	 */
	static public boolean isServiceStarterClass(Class<?> clazz)
	{
		boolean result = false;
		if(clazz == null)
			return result;
		result = VirtuosoServiceStarter.class.isAssignableFrom(clazz);
		return result;
	}
	
	/**
	 * Needs the 8-4-4-4-12 hex form with hyphens, in either case, with no braces or whitespace. A
	 * null argument throws NullPointerException.
	 */
	static public boolean isUuid(String uuidStr)
	{
		return uuidStr.matches("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
	}
	/**
	 * Empty type that only hosts the anonymous findServiceStarter method below.
	 */
	static private abstract class ServiceStarterLookup<T>
	{
	}
	
	static private final AtomicReference<Class<? extends VirtuosoServiceStarter>> cachedServiceStarterClass = new AtomicReference<Class<? extends VirtuosoServiceStarter>>(null);
	
	/**
	 * Get the declared ServiceStarter for the application.
	 * @param context the application context
	 * @return the defined ServiceStarter, null if none found or if there is some other problem identifying the class.
	 */
	static public Class<? extends VirtuosoServiceStarter> findServiceStarterClass(final Context context)
	{
		// Only a found class is cached. A null result is not, so the receivers are scanned again
		// on every call until one is found. Receivers are checked in manifest order, and the first
		// assignable class wins.
		if(cachedServiceStarterClass.get() == null)
		{
			cachedServiceStarterClass.compareAndSet(null, (new ServiceStarterLookup<Class<? extends VirtuosoServiceStarter>>(){
	
				Class<? extends VirtuosoServiceStarter> findServiceStarter() {
					ActivityInfo[] infos = getReceivers(context);
					for(ActivityInfo info: infos)
					{
						try
						{
							// Per receiver, ClassNotFoundException and NoClassDefFoundError are
							// logged and the scan moves on.
							Class<?> clazz = CommonUtil.loadClass(context, info.name);
							if(Logger.isLoggable(Log.DEBUG))Logger.debug("checking %s ", info.name);
			            	if(isServiceStarterClass(clazz))
				     		{
			            		if(Logger.isLoggable(Log.DEBUG))Logger.debug("Found ServiceStarter for %s handled ", info.name);
				     			return clazz.asSubclass(VirtuosoServiceStarter.class);
				     		}
						}
						catch (ClassNotFoundException e) {
			            	if(Logger.isLoggable(Log.DEBUG))Logger.debug("ClassNotFoundException for %s handled ", info.name);
						} 
						catch (NoClassDefFoundError e) {
			            	if(Logger.isLoggable(Log.DEBUG))Logger.debug("NoClassDefFoundError for %s handled ", info.name);
						}
					}
					Logger.error("ServiceStarter Not Found");
					return null;
				}}).findServiceStarter());
		}

		return cachedServiceStarterClass.get();
	}
	
	static public ActivityInfo[] getReceivers(Context context)
	{
		PackageManager pm = context.getPackageManager();
		// Starts as an empty array, so a failed package lookup returns no receivers rather than
		// null.
		ActivityInfo ar[] = {};
		try {
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
			if(Logger.isLoggable(Log.INFO)){
				Logger.info("Package name: " + info.packageName);
				Logger.info("Context Package name: " + context.getPackageName());
			}
			ar = info.receivers;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error("cannot find own package", e);
		}
		return ar;
	}
	
	public static boolean isSuccess(int type) {
		return type == 0;
	}
	
	public static boolean isAppInBackground(Context context)
    {
        // Defaults to true, and any NullPointerException inside leaves it true. On API 20 and
        // below the answer is always false. Otherwise it is false only when a process with
        // IMPORTANCE_FOREGROUND lists this package.
        boolean result = true;
        try
        {
            ActivityManager m = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                return false;
            }
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = m.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo runningProcess : runningProcesses) {
                if (runningProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : runningProcess.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            result = false;
                        }
                    }
                }
            }
        } catch (NullPointerException e)
        {
            Logger.error("Exception determining if app is in background: " + e);
        }

        return result;
    }
	
	private static PersistentCookieStore cookieStore = null;
    
    public static void initCookies(Context context)
    {
    	if(!CommonUtil.isCookieManagerDisabled(context)) {
    	
	    	// see if we need persistent
	    	try
	        {
	            // Returns early only when this class's store exists and a default handler is
	            // installed. Otherwise the store and handler are built again.
	            if (cookieStore != null && CookieHandler.getDefault() != null)
	                return; // already running
	            
	            // Setup a default cookeHandler
	           CookieHandler curCookieHandler = CookieHandler.getDefault();
	            
	            CookieStore oldCookieStore = null;
	            if (curCookieHandler != null)
	            {
	            	if(curCookieHandler instanceof CookieManager)
	            		oldCookieStore = ((CookieManager) curCookieHandler).getCookieStore();
	            	else
	                    Logger.warn("Cannot extract cookie store from previous cookie manager as it is not derived from java.net.CookieManager");
	            }
	            
	            // The store of an existing java.net.CookieManager is passed along; cookies held by
	            // any other kind of handler are not.
	            cookieStore = PersistentCookieStore.getInstance(CommonUtil.getAppContext(), CommonUtil.getClientPackage(CommonUtil.getAppContext()), oldCookieStore);
	
	            // ACCEPT_ALL is the fallback. For an existing CookieManager, its private
	            // policyCallback field is read by reflection to keep its policy, and any failure
	            // there keeps ACCEPT_ALL. A SecurityException anywhere in this block leaves the
	            // default handler unchanged.
	            CookiePolicy cp = CookiePolicy.ACCEPT_ALL;
	            if(curCookieHandler != null && curCookieHandler instanceof CookieManager)
	            {
	            	try {
	            		Field callback = curCookieHandler.getClass().getDeclaredField("policyCallback");
	            		callback.setAccessible(true);
	            		cp = (CookiePolicy)callback.get(curCookieHandler);
	            	}
		            catch(Exception ex) {
		            	Logger.warn("Could not extract cookie policy from existing CookieManager");
		            }
	            }
	
	            // hook in the manager
	            CookieHandler.setDefault(new CookieManager(cookieStore, cp));
	    	}
	    	catch(SecurityException ex)
	        {
	            Logger.warn("Cookies unavailable due to security exception");
	        }
    	}
    }
}
