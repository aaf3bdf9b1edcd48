package com.briridor.virtuososdk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;

import app.info.VersionInfo;
import app.drm.DrmStatus;
import app.clock.Logger;
import app.events.Event;

import com.briridor.common.data.events.serialized.AppLaunchEventData;
import com.briridor.virtuososdk.backplane.data.AssetPermissionResponse;
import com.briridor.virtuososdk.internal.interfaces.EngServerSettings;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.SerializationUtil;

import java.io.Serializable;

/**
 * This class contains common definitions and classes used by the SDK. 
 * <p>
 * This class is {@code final} and cannot be extended.
 */

@SuppressWarnings("deprecation")
public final class Common extends DrmStatus {

    /**
     * This action can be used to start the SDK services.
     */
    public static final String serviceStartAction = "virtuososdk.intent.action.START_VIRTUOSO_SERVICE_" + VersionInfo.versionName;

    /**
     * Class containing operations for encoding and decoding
     * objects into Strings.
     */
    public static final class ObjectCodec
    {

        /**
         * Decodes a string produced by encode. Text starting with "{" is first tried as an asset
         * permission response body. If that constructor throws IllegalArgumentException, the text
         * falls through to the Base64 path. Null input returns null. The cast is unchecked, so the
         * caller's T must match the stored type.
         */
        public static <T> T decode(String object) {
            if (object == null) return null;
            if (object.startsWith("{"))
            {
                try {
                    return (T)new AssetPermissionResponse(object);
                } catch(IllegalArgumentException e) {

                    Logger.debug("Failed to read asset permission response which appeared to be json: " + e.getMessage());
                }
            }
            // Decoded without line wrapping, to match encode.
            return (T) SerializationUtil.deserialize(Base64.decode(object, Base64.NO_WRAP));
        }

        /**
         * Inverse of decode. An asset permission response is stored as its raw response body,
         * which decode tries as JSON when it starts with "{". Anything else is serialized and
         * Base64 encoded without line wrapping. Null input returns null.
         */
        public static String encode(Serializable object)
        {
            if (object == null) return null;
            if (object instanceof AssetPermissionResponse)
            {
                return ((AssetPermissionResponse)object).getResponseBody();
            }

            return Base64.encodeToString(SerializationUtil.serialize(object), Base64.NO_WRAP);
        }

    }

    /**
     * Ids of the strings the launch report reads (pinned to these values in res/values/public.xml): the SDK build
     * as "a/b/c", the SDK name and the platform name.
     */
    public static final class resources {
        public static final int buildFormat = 0x7f110207;
        public static final int sdkName = 0x7f110208;
        public static final int platformName = 0x7f110209;
    }

    /*
     * Class to report application launches.
     */
    public static final class AppLaunchReporter {

        /**
         * Process-wide flags. launchReported marks the first handled launch in this process.
         * appLaunched stops reportLaunchIfNeeded from starting further checks.
         */
        protected static boolean launchReported  = false;
        protected static boolean appLaunched     = false;

        /**
         * Records an app launch event, then clears the server session and stores the current time
         * through setTimeout. It returns without recording when server settings are disabled or
         * have no host. In the no-host case appLaunched stays false, so a later call tries again.
         */
        private static void reportLaunch(Context context) {

            EngServerSettings serverSettings = CommonUtil.getSdkConfig().getServerInfo();
            if (!serverSettings.isEnabled()) {

                // Server reporting is disabled: mark the launch as handled without reporting it.
                if (!launchReported) {
                    // resetDefaults runs at most once per process, guarded by launchReported.
                    serverSettings.resetDefaults();
                    launchReported = true;
                }
                appLaunched = true;
                return;

            }
            if (TextUtils.isEmpty(serverSettings.getHost()))
            {
                // No server host configured yet: do not report.
                if (!launchReported) {
                    serverSettings.resetDefaults();
                    launchReported = true;
                }
                return;
            }
            String app = context.getPackageName();

            // "unavailable" is kept when the package lookup fails.
            String appVer = "unavailable";
            try {
                appVer = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch(PackageManager.NameNotFoundException e) {
                // nothing
            }
            String sdk = context.getString(resources.buildFormat);
            // The build string must hold at least three "/"-separated parts, or the index access
            // throws ArrayIndexOutOfBoundsException. The parts are reordered third-first-second
            // and joined by "-", e.g. "a/b/c" becomes "c-a-b".
            String sdkArr[] = sdk.split("/");
            sdk = String.format("%s-%s-%s", sdkArr[2], sdkArr[0], sdkArr[1]);

            String buildType = (verbose) ? "debug" : "release";
            String model = context.getString(resources.sdkName);
            String os = context.getString(resources.platformName);
            // This value is sent as the event's first field. It is incremented only for the first
            // launch reported in the process.
            int serverVersion = serverSettings.getReadTimeout2();
            if (!launchReported) {
                launchReported = true;
                serverVersion++;
            }

            // Get memory information
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);

            // Bytes to MiB, since 1048576 = 1024 * 1024. totalMem stays -1 below API 16, where
            // MemoryInfo.totalMem is not available.
            long availableMegs = mi.availMem / 1048576L;
            long totalMem = -1; 
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                totalMem = mi.totalMem / 1048576L;
            }

            // Get storage information
            long availableStorage = -1;
            // Both storage figures stay -1 if the external files directory is null or StatFs
            // fails, because any Throwable is caught.
            long totalStorage = -1;
            try {
                StatFs statFs = new StatFs(context.getExternalFilesDir(null).getPath());
                // The long getters exist from API 18. The older int getters are widened to long
                // before multiplying so the product cannot overflow int. For example, 1,000,000
                // blocks of 4096 bytes gives 3906 MiB.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    totalStorage = statFs.getBlockCountLong() * statFs.getBlockSizeLong() / 1048576L;
                    availableStorage = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong() / 1048576L;
                } else {
                    totalStorage = (long) statFs.getBlockCount() * statFs.getBlockSize() / 1048576L;
                    availableStorage = (long) statFs.getAvailableBlocks() * statFs.getBlockSize() / 1048576L;
                }
            } catch (Throwable t) {
                // stay with defaults
            }

            AppLaunchEventData eventData = new AppLaunchEventData(serverVersion, availableMegs, totalMem, availableStorage, totalStorage);
            CommonUtil.getSdkConfig().getStore().recordAppLaunch(app, appVer, buildType, sdk, os, model, eventData);
            appLaunched = true;
            // The session is cleared and the time stored only after the event is recorded.
            serverSettings.clearSession();
            serverSettings.setTimeout(System.currentTimeMillis());
        }

        /**
         * Each call starts a new thread, and nothing here prevents two reports from running at
         * once.
         */
        public static void reportLaunchAsync(Context context) {

            final Context appContext = context;

            new Thread(() -> reportLaunch(appContext)).start();
        }

        /**
         * A check starts only while appLaunched is false. The flag is set on another thread, so
         * two calls close together can both start checks.
         */
        public static void reportLaunchIfNeeded(Context context) {

            // Only check for a recent launch if none has been handled in this process yet.
            if (!appLaunched) {

                // The check reads recorded events, so it runs on a background thread.
                Thread gaurd = new Thread(() -> checkRecentLaunch(context));
                gaurd.start();
            }
        }

        /**
         * Any returned event stamped within the last 60000 ms (one minute) of the SDK clock counts
         * as a recent launch, and no report is made. An empty result always leads to a report.
         */
        private static synchronized void checkRecentLaunch(Context context) {

            if (appLaunched) return;
            long now = CommonUtil.getSdkConfig().getCore().getClock().getTime();
            for (Event ai : CommonUtil.getSdkConfig().getStore().getEvents(1)) {
                if (ai.getTimestamp() >= (now - 60000)) {
                    // recently reported launch found
                    appLaunched = true;
                    return;
                }
            }
            reportLaunch(context);

        }
    }

    /**
     * Enumeration to identify the status of a playlist.
     *
     */
    public enum PlaylistStatus {
        ACTIVE,

        AUTODOWNLOAD_CANCELLED,

        ASSET_CREATE_FAILED,

        NO_ASSETS_REMAINING
    }

    /**
     * Enumeration to identify the status of a playlist item.
     *
     */
    public enum PlaylistItemStatus {
        UNINITIALIZED,

        NEXT_ITEM,

        CREATED,

        CREATE_IN_PROCESS,

        CREATE_FAILED,

        NOT_FOUND,

        USER_DELETED,

        AUTODOWNLOAD_CANCELLED
    }

    /**
     * Enumeration defining the options available for a playlist download request.
     */

    public enum PlaylistDownloadOption {

        DOWNLOAD,

        SKIP_TO_NEXT,

        TRY_AGAIN_LATER,

        CANCEL_DOWNLOADING
    }
}
