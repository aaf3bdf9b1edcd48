package app.drm.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The backplane settings of this device: the single row of common_server_settings. The
 * properties follow the table's columns in order. The defaults are the ones used when no value
 * has been stored yet.
 */
@Entity(tableName = "common_server_settings")
data class ServerSettings(
    @PrimaryKey(autoGenerate = true)
    var id: Int = 1,
    var maxDevicesAllowedForDownload: Long = Long.MAX_VALUE,
    var maxOfflineTime: Long = 60L,
    var expireAfterPlay: Long = Long.MAX_VALUE,
    var expireAfterDownload: Long = Long.MAX_VALUE,
    var usedDownloadQuota: Long = 0L,
    var downloadEnabled: Boolean = false,
    var deviceId: String? = null,
    var externalDeviceId: String? = null,
    var deviceUserId: String? = null,
    var deviceNickname: String? = null,
    var deviceNotificationToken: String? = null,
    var authenticationStatus: Int = 0,
    var lastAuthentication: Long = 0L,
    var publicKey: String? = null,
    var privateKey: String? = null,
    var serverUrl: String? = null,
    var serverDisabled: Boolean = false,
    var maxPermittedDownloads: Long = 100L,
    var maxAccountDownload: Long = Long.MAX_VALUE,
    var maxAssetDownloads: Long = Long.MAX_VALUE,
    var startupTime: Long = 0L,
    var requirePermissionOnQueued: Boolean = false,
    var licenseKey: String? = null,
    var licenseSignature: String? = null,
    var maxAssetCopies: Long = Long.MAX_VALUE,
    var appLaunchFrequencyDays: Int = 14,
    var appLaunchCount: Int = 0,
    var appLaunchLastTimestamp: Long = 0L,
    var playbackMetricsCollectionOptOut: Boolean = true,
    var ABPlaybackPercentage: Double = 0.0,
    var lookAheadMaxSegmentCount: Int = Int.MAX_VALUE,
    var lookAheadBackupLevel: Int = 0,
    var playerBackupLevel: Int = 0,
    var playAssureProcessingMode: Int = 1,
    @ColumnInfo(name = "modified_at")
    var modifiedAt: Long = 0L
)
