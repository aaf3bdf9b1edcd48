package com.briridor.virtuososdk.database.impl.provider;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.clock.Logger;
import app.download.model.PushSessionState;

import com.briridor.virtuososdk.client.ILanguageSettings;
import com.briridor.virtuososdk.client.ISettings;
import com.briridor.virtuososdk.internal.interfaces.EngLanguageSettings;
import com.briridor.virtuososdk.internal.interfaces.EngMimeTypeSettings;
import com.briridor.virtuososdk.internal.interfaces.EngSettings;
import com.briridor.virtuososdk.internal.interfaces.SettingsRegistry;
import com.briridor.virtuososdk.utility.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The client's download settings, one row of the SDK's content provider at {@code content://<authority>/clientsettings}
 * (see {@link #contentUri}; columns in {@link #COLUMNS}). Values are read from the row as loaded, overlaid by the
 * changes not yet persisted; the {@code with...} methods change a value and return this store. A missing row is
 * created with the defaults of {@link #populateDefaults()}.
 */
public class SettingsStore extends ProviderBackedStore implements EngSettings {

    static final String WIFI_ONLY = "wifi_only";
    static final String ENABLED = "enabled";
    static final String ROAMING = "roaming";
    static final String BACKGROUND_ENABLED = "background_enabled";
    static final String CONCURRENCY = "concurrency";
    static final String BUFFER_SIZE = "buffer_size";
    static final String CHUNK_SIZE = "chunk_size";
    static final String SETTINGS_PRIORITY = "settings_priority";
    /** cellular data quota, MB; negative for no limit (0: Wi-Fi only) */
    static final String STORAGE_LIMIT = "storage_limit";
    /** MB kept free on the volume (set with withDelay) */
    static final String MIN_SPACE = "min_space";
    static final String AUTO_START = "auto_start";
    static final String AUTO_DOWNLOAD = "auto_download";
    static final String NOTIFICATIONS = "notifications";
    /** comma separated; the codec filter (empty: all codecs) */
    static final String ALLOWED_TYPES = "allowed_types";
    static final String MAX_DOWNLOADS = "max_downloads";
    /** segments taken up front on a forced refresh (fastplay prefetch, HLS parsing before it defers) */
    static final String MAX_SEGMENTS = "max_segments";
    /** the battery threshold as a fraction of a full charge */
    static final String SEGMENT_RATIO = "segment_ratio";
    static final String COMPRESSED = "compressed";
    /** the most MB the downloads may take; negative for no limit */
    static final String TIMEOUT = "timeout";
    static final String PRELOAD_COUNT = "preload_count";
    static final String MAX_AGE = "max_age";
    static final String RETRY_LIMIT = "retry_limit";
    static final String WINDOW = "window";
    /** ms between size estimates of a segmented asset; not above 0 for the default (10 s) */
    static final String INTERVAL = "interval";
    static final String PROFILE = "profile";
    static final String MIN_BITRATE = "min_bitrate";
    static final String MAX_BITRATE = "max_bitrate";
    /** language rules as DomainFilter parses them */
    static final String LANGUAGES = "languages";
    /** mime type rules as MimeTypeRules parses them (JSON) */
    static final String MIME_TYPES = "mime_types";
    /** JSON object of header name to value */
    static final String HEADERS = "headers";
    /** a Bundle as CommonUtil.bundleToJson writes it */
    static final String EXTRAS = "extras";
    /** the media directory; empty for the default one */
    static final String DESTINATION_PATH = "destination_path";
    /** 1: a license is not refreshed for an asset (one without segments is set in error) */
    static final String SKIP_LICENSE_REFRESH = "skip_license_refresh";
    /** 1: the DRM licenses are renewed automatically */
    static final String AUTO_RENEW = "auto_renew";
    /** when the cell quota was last reset, trusted time in seconds; 0 for never */
    static final String CELL_QUOTA_RESET_TIME = "cell_quota_reset_time";
    /** segments that may stay incomplete in a download that still counts as complete */
    static final String MAX_SEGMENT_ERRORS = "max_segment_errors";
    /** least ms between progress updates */
    static final String PROGRESS_INTERVAL = "progress_interval";
    /** progress is reported in steps of this percent (1 to 99; 100 or more: no reports) */
    static final String PROGRESS_PERCENT = "progress_percent";
    /** how the background download worker is set up at service start (CommonUtil.Workers), and its value */
    static final String WORKER_OPTION = "worker_option";
    static final String WORKER_VALUE = "worker_value";
    /** retries of a failed download; negative when unset */
    static final String RETRIES = "retries";
    /** 1: a segment whose reported size changes is taken with the new size (0: it is blocked) */
    static final String REPORTABLE = "reportable";
    /** above 0: removed downloads are reported to the backplane */
    static final String REMOVED_REPORTING_LEVEL = "removed_reporting_level";
    /** 1: assets not downloaded within AUTO_DELETE_DAYS of their creation are deleted */
    static final String AUTO_DELETE = "auto_delete";
    static final String AUTO_DELETE_DAYS = "auto_delete_days";

    /** The columns of the settings row, besides _id. */
    static final String[] COLUMNS = {"_id", WIFI_ONLY, ENABLED, ROAMING, BACKGROUND_ENABLED, CONCURRENCY, BUFFER_SIZE,
            CHUNK_SIZE, SETTINGS_PRIORITY, STORAGE_LIMIT, MIN_SPACE, AUTO_START, AUTO_DOWNLOAD, NOTIFICATIONS,
            ALLOWED_TYPES, MAX_DOWNLOADS, MAX_SEGMENTS, SEGMENT_RATIO, COMPRESSED, TIMEOUT, PRELOAD_COUNT,
            MAX_AGE, RETRY_LIMIT, WINDOW, INTERVAL, PROFILE, MIN_BITRATE, MAX_BITRATE, LANGUAGES, MIME_TYPES,
            HEADERS, EXTRAS, DESTINATION_PATH, SKIP_LICENSE_REFRESH, AUTO_RENEW, CELL_QUOTA_RESET_TIME,
            MAX_SEGMENT_ERRORS, PROGRESS_INTERVAL, PROGRESS_PERCENT, WORKER_OPTION, WORKER_VALUE, RETRIES, REPORTABLE,
            REMOVED_REPORTING_LEVEL, AUTO_DELETE, AUTO_DELETE_DAYS};

    private DomainFilter languageSettings;
    private String languageRules;
    private MimeTypeRules mimeTypeSettings;
    private String mimeTypeRules;

    /**
     * @param context the application context
     * @param authority the client package, the authority of the SDK's content provider
     * @param registry the settings registry
     */
    public SettingsStore(Context context, String authority, SettingsRegistry registry) {
        super(context, authority);
    }

    @Override
    void loadContent() {
        reload();
    }

    @Override
    void populateDefaults() {
        pendingValues.put(WIFI_ONLY, 0);
        pendingValues.put(ENABLED, 1);
        pendingValues.put(ROAMING, 0);
        pendingValues.put(BACKGROUND_ENABLED, 1);
        pendingValues.put(CONCURRENCY, 1);
        pendingValues.put(BUFFER_SIZE, 64 * 1024);
        pendingValues.put(CHUNK_SIZE, -1);
        pendingValues.put(SETTINGS_PRIORITY, 0);
        pendingValues.put(STORAGE_LIMIT, -1L);
        pendingValues.put(MIN_SPACE, 0L);
        pendingValues.put(AUTO_START, 1);
        pendingValues.put(AUTO_DOWNLOAD, 0);
        pendingValues.put(NOTIFICATIONS, 1);
        pendingValues.put(MAX_DOWNLOADS, -1);
        pendingValues.put(MAX_SEGMENTS, 5);
        pendingValues.put(SEGMENT_RATIO, 0f);
        pendingValues.put(COMPRESSED, 1);
        pendingValues.put(TIMEOUT, -1L);
        pendingValues.put(PRELOAD_COUNT, 0);
        pendingValues.put(MAX_AGE, -1L);
        pendingValues.put(RETRY_LIMIT, -1);
        pendingValues.put(WINDOW, -1);
        pendingValues.put(INTERVAL, -1L);
        pendingValues.put(MIN_BITRATE, 0);
        pendingValues.put(MAX_BITRATE, Integer.MAX_VALUE);
        pendingValues.put(SKIP_LICENSE_REFRESH, 0);
        pendingValues.put(AUTO_RENEW, 1);
        pendingValues.put(CELL_QUOTA_RESET_TIME, 0L);
        pendingValues.put(MAX_SEGMENT_ERRORS, 0);
        pendingValues.put(PROGRESS_INTERVAL, 3000L);
        pendingValues.put(PROGRESS_PERCENT, 1);
        pendingValues.put(WORKER_OPTION, 0);
        pendingValues.put(WORKER_VALUE, 0);
        pendingValues.put(RETRIES, -1);
        pendingValues.put(REPORTABLE, 1);
        pendingValues.put(REMOVED_REPORTING_LEVEL, 1);
        pendingValues.put(AUTO_DELETE, 0);
        pendingValues.put(AUTO_DELETE_DAYS, 30);
    }

    @Override
    String[] projection() {
        return COLUMNS;
    }

    @Override
    Uri contentUri(String authority) {
        return Uri.parse("content://" + authority + "/clientsettings");
    }

    /** A pending change wins over the loaded value; null when neither has the column. */
    private synchronized Object value(String column) {
        isLoaded();
        if (pendingValues.containsKey(column)) return pendingValues.get(column);
        return loadedValues.get(column);
    }

    private String string(String column) {
        Object v = value(column);
        return v == null ? null : v.toString();
    }

    private long longValue(String column, long fallback) {
        Object v = value(column);
        if (v instanceof Number) return ((Number) v).longValue();
        if (v != null) {
            try {
                return Long.parseLong(v.toString().trim());
            } catch (NumberFormatException e) {
                Logger.warn("Settings column " + column + " is not a number: " + v);
            }
        }
        return fallback;
    }

    private int intValue(String column, int fallback) {
        return (int) longValue(column, fallback);
    }

    private boolean bool(String column, boolean fallback) {
        return longValue(column, fallback ? 1 : 0) != 0;
    }

    /** Keeps a change pending and writes the pending changes to the provider. */
    private synchronized ISettings change(String column, Object value) {
        if (value instanceof Float) pendingValues.put(column, (Float) value);
        else pendingValues.put(column, (Long) value);
        if (!persist(context)) {
            Logger.warn("Settings change of " + column + " is kept pending: the provider did not take it");
        }
        return this;
    }

    @Override
    public boolean isWifiOnly() {
        return bool(WIFI_ONLY, false);
    }

    @Override
    public boolean isEnabled() {
        return bool(ENABLED, true);
    }

    @Override
    public boolean isRoaming() {
        return bool(ROAMING, false);
    }

    @Override
    public boolean isBackgroundEnabled() {
        return bool(BACKGROUND_ENABLED, true);
    }

    @Override
    public int getConcurrency() {
        return intValue(CONCURRENCY, 1);
    }

    @Override
    public int getBufferSize() {
        return intValue(BUFFER_SIZE, 64 * 1024);
    }

    @Override
    public int getChunkSize() {
        return intValue(CHUNK_SIZE, -1);
    }

    @Override
    public int getSettingsPriority() {
        return intValue(SETTINGS_PRIORITY, 0);
    }

    @Override
    public long getStorageLimit() {
        return longValue(STORAGE_LIMIT, -1);
    }

    @Override
    public long getMinSpace() {
        return longValue(MIN_SPACE, 0);
    }

    @Override
    public boolean isAutoStart() {
        return bool(AUTO_START, true);
    }

    @Override
    public boolean isNotifications() {
        return bool(NOTIFICATIONS, true);
    }

    /** This store itself; no separate object with only the defaults is kept (the method is deprecated). */
    @Deprecated
    @Override
    public ISettings getDefaults() {
        return this;
    }

    @Override
    public ISettings getDownloadSettings() {
        return this;
    }

    @Override
    public String[] getAllowedTypes() {
        String types = string(ALLOWED_TYPES);
        return TextUtils.isEmpty(types) ? new String[0] : types.split("\\s*,\\s*");
    }

    @Override
    public int getMaxDownloads() {
        return intValue(MAX_DOWNLOADS, -1);
    }

    @Override
    public int getMaxSegments() {
        return intValue(MAX_SEGMENTS, 5);
    }

    @Override
    public boolean isCompressed() {
        return bool(COMPRESSED, true);
    }

    @Override
    public ISettings withRatio(float maxSegments) {
        return change(SEGMENT_RATIO, maxSegments);
    }

    @Override
    public long getTimeout() {
        return longValue(TIMEOUT, -1);
    }

    @Override
    public ISettings withTimeout(long timeout) {
        return change(TIMEOUT, timeout);
    }

    @Override
    public ISettings withDelay(long delay) {
        return change(MIN_SPACE, delay);
    }

    @Override
    public ISettings withLimit(long limit) {
        return change(STORAGE_LIMIT, limit);
    }

    @Override
    public int getPreloadCount() {
        return intValue(PRELOAD_COUNT, 0);
    }

    @Override
    public long getMaxAge() {
        return longValue(MAX_AGE, -1);
    }

    @Override
    public int getRetryLimit() {
        return intValue(RETRY_LIMIT, -1);
    }

    @Override
    public int getWindow() {
        return intValue(WINDOW, -1);
    }

    @Override
    public long getInterval() {
        return longValue(INTERVAL, -1);
    }

    @Override
    public String getProfile() {
        // Its callers read it as the media directory the assets are stored under.
        return getDestinationPath();
    }

    @Override
    public Bundle getExtras() {
        Bundle extras = CommonUtil.jsonToBundle(string(EXTRAS), null);
        return extras == null ? new Bundle() : extras;
    }

    @Override
    public ILanguageSettings getLanguageSettings() {
        return getLanguageSettings2();
    }

    @Override
    public Map<String, String> getHeaders() {
        String json = string(HEADERS);
        if (TextUtils.isEmpty(json)) return Collections.emptyMap();
        Map<String, String> headers = new HashMap<>();
        try {
            JSONObject o = new JSONObject(json);
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String name = it.next();
                headers.put(name, o.getString(name));
            }
        } catch (JSONException e) {
            Logger.warn("Settings headers are not a JSON object: " + e.getMessage());
        }
        return headers;
    }

    @Override
    public boolean isAutoDownload() {
        return bool(AUTO_DOWNLOAD, false);
    }

    /** Cellular downloads are allowed unless the settings are wifi-only. */
    @Override
    public boolean isCellularAllowed() {
        return !isWifiOnly();
    }

    /** The language rules of the settings, parsed again when they change. */
    @Override
    public synchronized EngLanguageSettings getLanguageSettings2() {
        String rules = string(LANGUAGES);
        if (languageSettings == null || !TextUtils.equals(rules, languageRules)) {
            DomainFilter filter = new DomainFilter(this);
            if (!TextUtils.isEmpty(rules)) filter.parseRules(rules);
            languageSettings = filter;
            languageRules = rules;
        }
        return languageSettings;
    }

    /** The mime type rules of the settings, parsed again when they change. */
    @Override
    public synchronized EngMimeTypeSettings getMimeTypeSettings() {
        String rules = string(MIME_TYPES);
        if (mimeTypeSettings == null || !TextUtils.equals(rules, mimeTypeRules)) {
            MimeTypeRules parsed = new MimeTypeRules(this);
            if (!TextUtils.isEmpty(rules)) parsed.parseJson(rules);
            mimeTypeSettings = parsed;
            mimeTypeRules = rules;
        }
        return mimeTypeSettings;
    }

    @Override
    public ISettings getBaseSettings() {
        return this;
    }

    @Override
    public int getMinBitrate() {
        return intValue(MIN_BITRATE, 0);
    }

    @Override
    public int getMaxBitrate() {
        return intValue(MAX_BITRATE, Integer.MAX_VALUE);
    }

    @Override
    public String getDestinationPath() {
        String path = string(DESTINATION_PATH);
        return path == null ? "" : path;
    }

    /** The threshold fraction as a percentage, e.g. 0.25 gives 25. */
    @Override
    public int getBatteryThreshold() {
        Object v = value(SEGMENT_RATIO);
        float ratio = v instanceof Number ? ((Number) v).floatValue() : 0f;
        return Math.round(ratio * 100);
    }

    @Override
    public boolean skipLicenseRefresh() {
        return bool(SKIP_LICENSE_REFRESH, false);
    }

    @Override
    public boolean isAutoRenewEnabled() {
        return bool(AUTO_RENEW, true);
    }

    /** The interval of the size estimates, ms. */
    @Override
    public long getRefreshIntervalMs() {
        return getInterval();
    }

    /** The codec filter, as {@link #getCodecFilter()}. */
    @Override
    public String[] getUrls() {
        return getCodecFilter();
    }

    /** The cellular data quota, MB; negative for no limit. */
    @Override
    public long getCellQuotaLimit() {
        return getStorageLimit();
    }

    @Override
    public long getCellQuotaResetTime() {
        return longValue(CELL_QUOTA_RESET_TIME, 0);
    }

    /** The cell quota starts again now (trusted time). */
    @Override
    public void resetCellQuotaStartTime() {
        change(CELL_QUOTA_RESET_TIME, PushSessionState.Factory.create(context).getNext().getOffset());
    }

    /** The most MB the downloads may take; negative for no limit. */
    @Override
    public long getQuotaLimit() {
        return getTimeout();
    }

    /** MB kept free on the volume. */
    @Override
    public long getStorageReserve() {
        return getMinSpace();
    }

    /** The media directory; empty for the default one. */
    @Override
    public String getStorageName() {
        return getDestinationPath();
    }

    @Override
    public int getMaxSegmentErrors() {
        return intValue(MAX_SEGMENT_ERRORS, 0);
    }

    @Override
    public long getProgressIntervalMillis() {
        return longValue(PROGRESS_INTERVAL, 3000);
    }

    @Override
    public int getProgressPercent() {
        return intValue(PROGRESS_PERCENT, 1);
    }

    /** Background operation is allowed: the service leaves the foreground while the app is paused. */
    @Override
    public boolean isBackgroundOnPauseEnabled() {
        return isBackgroundEnabled();
    }

    @Override
    public int getWorkerOption() {
        return intValue(WORKER_OPTION, 0);
    }

    @Override
    public int getWorkerValue() {
        return intValue(WORKER_VALUE, 0);
    }

    @Override
    public int getRetries() {
        return intValue(RETRIES, -1);
    }

    @Override
    public int getMaxRetries() {
        return getRetryLimit();
    }

    @Override
    public boolean isReportable() {
        return bool(REPORTABLE, true);
    }

    @Override
    public int removedReportingLevel() {
        return intValue(REMOVED_REPORTING_LEVEL, 1);
    }

    @Override
    public int getAutoDeleteDays() {
        return intValue(AUTO_DELETE_DAYS, 30);
    }

    @Override
    public boolean isAutoDeleteEnabled() {
        return bool(AUTO_DELETE, false);
    }

    /** The codec filter, as {@link #getCodecFilter()}. */
    @Override
    public String[] getAssetTypes() {
        return getCodecFilter();
    }

    /** The allowed codec tags; empty for all. */
    @Override
    public String[] getCodecFilter() {
        return getAllowedTypes();
    }

    /** The segments prefetched on a forced refresh. */
    @Override
    public int getMaxConcurrentDownloads() {
        return getMaxSegments();
    }

    /** The segments an HLS forced refresh parses before it defers the rest. */
    @Override
    public int getVariantSelectionSettings() {
        return getMaxSegments();
    }

    @Override
    public void reload() {
        super.reload();
    }

    @Override
    public synchronized void save() {
        if (!persist(context)) {
            Logger.warn("Settings changes are kept pending: the provider did not take them");
        }
    }
}
