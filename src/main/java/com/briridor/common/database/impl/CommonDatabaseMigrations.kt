/*
 * Room migration from schema 1 to 2, run when an existing version-1 database is opened. It
 * recreates the events table empty and rebuilds the server settings table with a new non-null
 * modified_at column set to the migration time. It also copies the registry rows into a table
 * named common_registry_settings. Each rebuild follows the order create backup, copy, drop old,
 * rename, so that the final tables match the schema Room checks for version 2.
 */
@file:JvmName("CommonDatabaseMigrations")

package com.briridor.common.database.impl

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_1_2: Migration = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // Existing events are dropped, not copied, so the table starts empty under the new schema.
        database.execSQL("DROP TABLE IF EXISTS common_events")
        database.execSQL("CREATE TABLE IF NOT EXISTS `common_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `event_type` INTEGER NOT NULL, `asset_uuid` TEXT, `json_data` TEXT)")
        // Existing rows get the migration time as modified_at
        val defaultValue = System.currentTimeMillis().toString()
        database.execSQL(
            "CREATE TABLE IF NOT EXISTS `common_server_settings_backup` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `maxDevicesAllowedForDownload` INTEGER NOT NULL, `maxOfflineTime` INTEGER NOT NULL, `expireAfterPlay` INTEGER NOT NULL, `expireAfterDownload` INTEGER NOT NULL, `usedDownloadQuota` INTEGER NOT NULL, `downloadEnabled` INTEGER NOT NULL, `deviceId` TEXT, `externalDeviceId` TEXT, `deviceUserId` TEXT, `deviceNickname` TEXT, `deviceNotificationToken` TEXT, `authenticationStatus` INTEGER NOT NULL, `lastAuthentication` INTEGER NOT NULL, `publicKey` TEXT, `privateKey` TEXT, `serverUrl` TEXT, `serverDisabled` INTEGER NOT NULL, `maxPermittedDownloads` INTEGER NOT NULL, `maxAccountDownload` INTEGER NOT NULL, `maxAssetDownloads` INTEGER NOT NULL, `startupTime` INTEGER NOT NULL, `requirePermissionOnQueued` INTEGER NOT NULL, `licenseKey` TEXT, `licenseSignature` TEXT, `maxAssetCopies` INTEGER NOT NULL, `appLaunchFrequencyDays` INTEGER NOT NULL, `appLaunchCount` INTEGER NOT NULL, `appLaunchLastTimestamp` INTEGER NOT NULL, `playbackMetricsCollectionOptOut` INTEGER NOT NULL, `ABPlaybackPercentage` REAL NOT NULL, `lookAheadMaxSegmentCount` INTEGER NOT NULL, `lookAheadBackupLevel` INTEGER NOT NULL, `playerBackupLevel` INTEGER NOT NULL, `playAssureProcessingMode` INTEGER NOT NULL, `modified_at` INTEGER NOT NULL)")
        // The SELECT fills columns by position, so its column order must match the CREATE above
        // one for one; the trailing value fills modified_at in every copied row.
        database.execSQL("INSERT INTO `common_server_settings_backup` SELECT `id`, `maxDevicesAllowedForDownload`, `maxOfflineTime`, `expireAfterPlay`, `expireAfterDownload`, `useDownloadQuota`, `downloadEnabled`, `deviceId`, `externalDeviceId`, `deviceUserId`, `deviceNickname`, `deviceNotificationToken`, `authenticationStatus`, `lastAuthentication`, `publicKey`, `privateKey`, `serverUrl`, `serverDisabled`, `maxPermittedDownloads`, `maxAccountDownload`, `maxAssetDownloads`, `startupTime`, `requirePermissionOnQueued`, `licenseKey`, `licenseSignature`, `maxAssetCopies`, `appLaunchFrequencyDays`, `appLaunchCount`, `appLaunchLastTimestamp`, `playbackMetricsCollectionOptOut`, `ABPlaybackPercentage`, `lookAheadMaxSegmentCount`, `lookAheadBackupLevel`, `playerBackupLevel`, `playAssureProcessingMode`, \"$defaultValue\" FROM `common_server_settings`")
        // Dropping the old table first frees its name; renaming before the drop would fail because
        // the target name would still exist.
        database.execSQL("DROP TABLE `common_server_settings`")
        database.execSQL("ALTER TABLE `common_server_settings_backup` RENAME TO `common_server_settings` ")
        database.execSQL("CREATE TABLE IF NOT EXISTS `common_registry_settings_backup` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `registry_key` TEXT NOT NULL, `registry_value` TEXT)")
        // Only id, registry_key and registry_value are carried over, and the old ids are kept.
        database.execSQL("INSERT INTO `common_registry_settings_backup` (`id`, `registry_key`, `registry_value`) SELECT `id`, `registry_key`, `registry_value` FROM `common_regsitry_settings`")
        database.execSQL("DROP TABLE `common_regsitry_settings`")
        database.execSQL("ALTER TABLE `common_registry_settings_backup` RENAME TO `common_registry_settings` ")
    }
}
