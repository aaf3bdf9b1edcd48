package com.briridor.common.database.impl

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import app.drm.data.ServerSettings

/**
 * Database access for the settings table row with id = 1
 */
@Dao
abstract class SettingsStore {

    /**
     * Observes the stored settings.
     * @return a flow of ServerSettings
     */
    @Query("SELECT * FROM common_server_settings WHERE id is 1")
    abstract fun observeSettings(): Flow<ServerSettings?>

    /**
     * Returns ServerSettings, or null if there are no settings.
     */
    @Transaction
    @Query("SELECT * FROM common_server_settings WHERE id is 1")
    abstract fun getSettings(): ServerSettings?

    /**
     * Stores the provided new settings into the database
     * @param settings The [ServerSettings] to insert into the database
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertSettings(settings: ServerSettings)

    /**
     * Updates the stored settings.
     *
     * @param settings the [ServerSettings] to save onto the previous record
     */
    @Update
    abstract fun saveSettings(settings: ServerSettings)

    /**
     * Stores the device ID. When no stored row takes the ID, it is set on [settings] together
     * with the current time and the settings are inserted.
     *
     * @param devId The ID to save to the db.
     */
    fun registerDevice(settings: ServerSettings, devId: String) {
        // Writes the id and modification time in one UPDATE. The returned count is 0 when no
        // settings row with id 1 exists yet.
        val count = countRecentEvents(devId, System.currentTimeMillis())

        // Only the missing-row case inserts. An existing row keeps all its other columns and gets
        // just the new device id.
        if (count <= 0) {
            settings.deviceId = devId
            // This is a second clock reading, so it can differ slightly from the time passed to
            // the update attempt.
            settings.modifiedAt = System.currentTimeMillis()
            // REPLACE deletes any row holding the same primary key and writes this one in its
            // place, instead of raising a constraint error. The other queries here read and update
            // only id 1, so the inserted settings are visible to them only if they carry that id.
            insertSettings(settings)
        }
    }

    /**
     * Updates the device ID.
     *
     * @param deviceId the updated ID used to identify this device
     * @param timestamp the timestamp of the update
     */
    @Query("UPDATE common_server_settings SET deviceId=:deviceId, lastAuthentication=:timestamp WHERE id=1")
    abstract fun updateDevice(deviceId: String?, timestamp: Long)

    /**
     * Updates the notification token of this device.
     *
     * @param notificationToken the updated token of this device
     * @param timestamp the timestamp of the update
     */
    @Query("UPDATE common_server_settings SET deviceNotificationToken=:notificationToken, modified_at=:timestamp WHERE id=1")
    abstract fun removeDevice(notificationToken: String?, timestamp: Long)

    /**
     * Sets the modification time on the settings and saves them.
     *
     * @param timestamp the new modification time
     */
    fun saveTimestamp(settings: ServerSettings, timestamp: Long) {
        // Mutates the caller's object before saving, so the caller sees the new time as well.
        settings.modifiedAt = timestamp
        // @Update matches by primary key. If no such row exists, nothing is written.
        saveSettings(settings)
    }

    /**
     * Updates the authentication state for this device.
     *
     * @param status the new authentication status
     * @param timestamp the timestamp of the last update
     */
    @Query("UPDATE common_server_settings SET authenticationStatus=:status, lastAuthentication=:timestamp WHERE id=1")
    abstract fun updateStatus(status: Int, timestamp: Long)

    /**
     * Updates the download permission.
     *
     * @param downloadEnabled true when settings allow downloads
     * @param maxDownloads the maximum number of permitted downloads
     */
    @Query("UPDATE common_server_settings SET downloadEnabled=:downloadEnabled, maxPermittedDownloads=:maxDownloads WHERE id=1")
    abstract fun updateEnabled(downloadEnabled: Boolean, maxDownloads: Long)

    /**
     * Updates the app launch statistics.
     *
     * @param appLaunchCount the number of app launches
     * @param appLaunchLastTimestamp the time of the last app launch
     */
    @Query("UPDATE common_server_settings SET appLaunchCount=:appLaunchCount, appLaunchLastTimestamp=:appLaunchLastTimestamp WHERE id=1")
    abstract fun updateSetting(appLaunchCount: Int, appLaunchLastTimestamp: Long)

    /**
     * Updates information about authentication
     *
     * @param authenticationStatus true if the player is authenticated, false otherwise
     * @param externalDeviceId the id used for this device by the server, if available
     * @param lastAuthentication the timestamp when the device was last authenticated
     */
    @Query("UPDATE common_server_settings SET authenticationStatus=:authenticationStatus, deviceId=:externalDeviceId, lastAuthentication=:lastAuthentication WHERE id=1")
    abstract fun updateAuthentication(authenticationStatus: Boolean, externalDeviceId: String?, lastAuthentication: Long)

    /**
     * Updates the quota and expiry values.
     *
     * @param usedDownloadQuota the used download quota
     * @param expireAfterPlay the expiry time after playback
     * @param expireAfterDownload the expiry time after download
     */
    @Query("UPDATE common_server_settings SET usedDownloadQuota=:usedDownloadQuota, expireAfterPlay=:expireAfterPlay, expireAfterDownload=:expireAfterDownload WHERE id=1")
    abstract fun updateQuota(usedDownloadQuota: Int, expireAfterPlay: Long, expireAfterDownload: Long)

    /**
     * Writes the device ID into the stored settings.
     *
     * @return the number of updated rows
     */
    @Query("UPDATE common_server_settings SET deviceId=:devId, modified_at=:modifiedAt WHERE id=1")
    abstract fun countRecentEvents(devId: String, modifiedAt: Long): Int

    /**
     * BETWEEN is inclusive at both ends, so rows stamped exactly at begin or threshold are deleted
     * too. Unlike the other writes, this one is not limited to id 1.
     */
    @Query("DELETE FROM common_server_settings WHERE modified_at BETWEEN :begin AND :threshold;")
    abstract fun deleteRange(begin: Long, threshold: Long)

    /**
     * Stores the startup time.
     */
    @Transaction
    @Query("UPDATE common_server_settings SET startupTime=:timeEpoch")
    abstract fun deleteBefore(timeEpoch: Long)

    /**
     * Updates the device details.
     *
     * @return the number of updated rows
     */
    @Query("UPDATE common_server_settings SET deviceId=:deviceId, externalDeviceId=:externalDeviceId, deviceUserId=:userId, deviceNickname=:nickname, deviceNotificationToken=:notificationToken, lastAuthentication=:lastAuthentication, modified_at=:modifiedAt WHERE id=1")
    abstract fun insertEvent(deviceId: String?, externalDeviceId: String?, userId: String?, nickname: String?, notificationToken: String?, lastAuthentication: Long, modifiedAt: Long): Int

}
