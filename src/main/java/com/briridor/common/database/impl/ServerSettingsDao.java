/*
 * Stores one device's server and download settings in the common_server_settings table through
 * Room and reads them back as ServerSettings objects. Whole objects are written by one INSERT OR
 * REPLACE adapter. Single fields or small groups of fields are changed by shared UPDATE statements
 * that have no WHERE clause, so each one changes every row. Both reads, the one-shot getSettings
 * and the Flow from observeSettings, take only the row with the highest id, so callers see one
 * settings record however many rows exist. Each write runs in its own database transaction, and
 * callers supply the modified_at value on every update.
 */
package com.briridor.common.database.impl;

import app.drm.data.ServerSettings;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room DAO implementation for ServerSettings
 */
public final class ServerSettingsDao extends SettingsStore {
    /**
     * The Room database that every method here runs on. Reads go through DBUtil.query against it,
     * and each write opens and ends its own transaction on it. It is also passed to each statement
     * holder in the constructor, so all statements belong to this one database.
     */
    private final androidx.room.RoomDatabase database;

    /**
     * Writes a whole ServerSettings row with INSERT OR REPLACE. Both saveSettings and
     * insertSettings go through this adapter, so the two methods write rows the same way.
     */
    private final androidx.room.EntityInsertionAdapter<ServerSettings> insertionAdapter;

    /**
     * Sets deviceId and modified_at on every row. Only countRecentEvents uses it, and that method
     * returns how many rows the statement changed.
     */
    private final androidx.room.SharedSQLiteStatement updateDeviceIdQuery;

    /**
     * Sets externalDeviceId and modified_at on every row; removeDevice uses it. Binding null there
     * stores SQL NULL in the column.
     */
    private final androidx.room.SharedSQLiteStatement updateExternalDeviceIdQuery;

    /**
     * Sets downloadEnabled, stored as 1 or 0, and modified_at; updateEnabled uses it.
     */
    private final androidx.room.SharedSQLiteStatement updateDownloadEnabledQuery;

    /**
     * Sets authenticationStatus, lastAuthentication and modified_at in one statement, so the
     * status and its time change together. updateQuota uses it.
     */
    private final androidx.room.SharedSQLiteStatement updateAuthenticationQuery;

    /**
     * Sets deviceNotificationToken and modified_at; updateDevice uses it.
     */
    private final androidx.room.SharedSQLiteStatement updateDeviceNotificationTokenQuery;

    /**
     * Sets appLaunchCount and modified_at. updateSetting uses it and takes the new count from the
     * caller rather than adding to the stored one.
     */
    private final androidx.room.SharedSQLiteStatement updateAppLaunchCountQuery;

    /**
     * Zeroes both appLaunchLastTimestamp and appLaunchCount and takes only modified_at as an
     * argument. deleteBefore uses it; that method updates rows and deletes none.
     */
    private final androidx.room.SharedSQLiteStatement resetAppLaunchQuery;

    /**
     * Sets appLaunchLastTimestamp and modified_at. deleteRange uses it, writing the given
     * timestamp and removing no rows.
     */
    private final androidx.room.SharedSQLiteStatement updateAppLaunchLastTimestampQuery;

    /**
     * Writes serverUrl, externalDeviceId, deviceUserId, both key columns and startupTime in one
     * statement, so these six values change together or not at all. insertEvent uses it.
     */
    private final androidx.room.SharedSQLiteStatement updateServerUrlAndKeysQuery;

    /**
     * Sets authenticationStatus and clears the two launch counters in one statement. updateStatus
     * uses it, so a status change and the counter reset are written as one step.
     */
    private final androidx.room.SharedSQLiteStatement updateAuthenticationAndResetLaunchQuery;

    /**
     * Sets downloadEnabled and deviceNickname together with modified_at; updateAuthentication uses
     * it.
     */
    private final androidx.room.SharedSQLiteStatement updateDownloadEnabledAndNicknameQuery;

    /**
     * Builds the statement holders but runs no SQL; nothing executes until a method acquires a
     * statement. Each SharedSQLiteStatement keeps its SQL text and reuses one compiled statement
     * across calls. For that reason each acquire must be paired with a release, which every update
     * method does in its finally block.
     */
    public ServerSettingsDao(androidx.room.RoomDatabase __db) {
        super();
        this.database = __db;
        // The adapter supplies the SQL and a bind method. Room's insert calls bind with the entity
        // and then executes the statement.
        this.insertionAdapter = new androidx.room.EntityInsertionAdapter<ServerSettings>(__db) {
            @Override
            public String createQuery() {
                // The SQL has thirty-six columns and thirty-six placeholders, and bind must fill
                // the positions in this exact column order. Adding a column therefore means
                // changing the column list, the placeholders and the bind positions together.
                // nullif(?, 0) turns an id of 0 into NULL, so an entity whose id is still 0 is
                // written with NULL in place of 0. With OR REPLACE, a row that clashes on a unique
                // key is replaced rather than making the insert fail.
                return "INSERT OR REPLACE INTO `common_server_settings` (`id`,`maxDevicesAllowedForDownload`,`maxOfflineTime`,`expireAfterPlay`,`expireAfterDownload`,`usedDownloadQuota`,`downloadEnabled`,`deviceId`,`externalDeviceId`,`deviceUserId`,`deviceNickname`,`deviceNotificationToken`,`authenticationStatus`,`lastAuthentication`,`publicKey`,`privateKey`,`serverUrl`,`serverDisabled`,`maxPermittedDownloads`,`maxAccountDownload`,`maxAssetDownloads`,`startupTime`,`requirePermissionOnQueued`,`licenseKey`,`licenseSignature`,`maxAssetCopies`,`appLaunchFrequencyDays`,`appLaunchCount`,`appLaunchLastTimestamp`,`playbackMetricsCollectionOptOut`,`ABPlaybackPercentage`,`lookAheadMaxSegmentCount`,`lookAheadBackupLevel`,`playerBackupLevel`,`playAssureProcessingMode`,`modified_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, ServerSettings value) {
                // Position 1 is the id that the nullif in the SQL checks. For example, id 0
                // becomes NULL and id 5 is stored as 5.
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getMaxDevicesAllowedForDownload());
                stmt.bindLong(3, value.getMaxOfflineTime());
                stmt.bindLong(4, value.getExpireAfterPlay());
                stmt.bindLong(5, value.getExpireAfterDownload());
                stmt.bindLong(6, value.getUsedDownloadQuota());
                // SQLite has no boolean type, so the flag is stored as an integer: true binds 1
                // and false binds 0. The read side decodes it as nonzero-is-true.
                final int _tmp;
                _tmp = value.getDownloadEnabled() ? 1 : 0;
                stmt.bindLong(7, _tmp);
                // A null string goes through bindNull so the column holds SQL NULL. The read side
                // checks isNull before getString to turn it back into a Java null. The same
                // pattern repeats for each nullable text column below.
                if (value.getDeviceId() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getDeviceId());
                }
                if (value.getExternalDeviceId() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getExternalDeviceId());
                }
                if (value.getDeviceUserId() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getDeviceUserId());
                }
                if (value.getDeviceNickname() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getDeviceNickname());
                }
                if (value.getDeviceNotificationToken() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getDeviceNotificationToken());
                }
                // The status and lastAuthentication are bound as integers, with no null branch, at
                // positions 13 and 14.
                stmt.bindLong(13, value.getAuthenticationStatus());
                stmt.bindLong(14, value.getLastAuthentication());
                if (value.getPublicKey() == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, value.getPublicKey());
                }
                // The two key strings are stored as text at positions 15 and 16. insertEvent can
                // later overwrite both on every row without rewriting the whole object.
                if (value.getPrivateKey() == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, value.getPrivateKey());
                }
                if (value.getServerUrl() == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, value.getServerUrl());
                }
                // serverDisabled uses the same 1/0 mapping, at position 18.
                final int _tmp_1;
                _tmp_1 = value.getServerDisabled() ? 1 : 0;
                stmt.bindLong(18, _tmp_1);
                stmt.bindLong(19, value.getMaxPermittedDownloads());
                stmt.bindLong(20, value.getMaxAccountDownload());
                stmt.bindLong(21, value.getMaxAssetDownloads());
                stmt.bindLong(22, value.getStartupTime());
                // requirePermissionOnQueued uses the same 1/0 mapping, at position 23.
                final int _tmp_2;
                _tmp_2 = value.getRequirePermissionOnQueued() ? 1 : 0;
                stmt.bindLong(23, _tmp_2);
                // The two license strings at positions 24 and 25 follow the nullable pattern. None
                // of the update methods in this class writes these columns, so only a whole-object
                // insert changes them.
                if (value.getLicenseKey() == null) {
                    stmt.bindNull(24);
                } else {
                    stmt.bindString(24, value.getLicenseKey());
                }
                if (value.getLicenseSignature() == null) {
                    stmt.bindNull(25);
                } else {
                    stmt.bindString(25, value.getLicenseSignature());
                }
                stmt.bindLong(26, value.getMaxAssetCopies());
                stmt.bindLong(27, value.getAppLaunchFrequencyDays());
                stmt.bindLong(28, value.getAppLaunchCount());
                stmt.bindLong(29, value.getAppLaunchLastTimestamp());
                // The opt-out flag at position 30 uses the same 1/0 mapping.
                final int _tmp_3;
                _tmp_3 = value.getPlaybackMetricsCollectionOptOut() ? 1 : 0;
                stmt.bindLong(30, _tmp_3);
                // The percentage is the only REAL value in the row. It is bound with bindDouble
                // and read back with getDouble, so a value such as 12.5 keeps its fraction.
                stmt.bindDouble(31, value.getABPlaybackPercentage());
                stmt.bindLong(32, value.getLookAheadMaxSegmentCount());
                stmt.bindLong(33, value.getLookAheadBackupLevel());
                stmt.bindLong(34, value.getPlayerBackupLevel());
                stmt.bindLong(35, value.getPlayAssureProcessingMode());
                // modified_at is the last placeholder, at position 36. Here the entity's own value
                // is written, whereas the update statements take modified_at as a separate
                // argument from the caller.
                stmt.bindLong(36, value.getModifiedAt());
            }
        };
        // From here each holder wraps one UPDATE. None of them has a WHERE clause, so each changes
        // every row in common_server_settings, not only the newest row that the reads return.
        this.updateDeviceIdQuery = new androidx.room.SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Two placeholders: 1 is deviceId and 2 is modified_at, matching the bind order in
                // countRecentEvents.
                final String _query = "UPDATE common_server_settings SET deviceId=?, modified_at=?";
                return _query;
            }
        };
        this.updateExternalDeviceIdQuery = new androidx.room.SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Placeholder 1 is externalDeviceId and 2 is modified_at; removeDevice binds them
                // in that order.
                final String _query = "UPDATE common_server_settings SET externalDeviceId=?, modified_at=?";
                return _query;
            }
        };
        new androidx.room.SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE common_server_settings SET deviceUserId=?, modified_at=?";
                return _query;
            }
        };
        new androidx.room.SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE common_server_settings SET privateKey=?, modified_at=?";
                return _query;
            }
        };
        new androidx.room.SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE common_server_settings SET publicKey=?, modified_at=?";
                return _query;
            }
        };
        new androidx.room.SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE common_server_settings SET startupTime=?, modified_at=?";
                return _query;
            }
        };
        this.updateDownloadEnabledQuery = new androidx.room.SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Placeholder 1 takes the 1/0 form of the flag and placeholder 2 takes the
                // modified_at value.
                final String _query = "UPDATE common_server_settings SET downloadEnabled=?, modified_at=?";
                return _query;
            }
        };
        this.updateAuthenticationQuery = new androidx.room.SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Three placeholders in this order: authenticationStatus, lastAuthentication,
                // modified_at. updateQuota binds indices 1 to 3 to match.
                final String _query = "UPDATE common_server_settings SET authenticationStatus=?, lastAuthentication=?, modified_at=?";
                return _query;
            }
        };
        this.updateDeviceNotificationTokenQuery = new androidx.room.SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Placeholder 1 is the token, which may be NULL; placeholder 2 is modified_at.
                final String _query = "UPDATE common_server_settings SET deviceNotificationToken=?, modified_at=?";
                return _query;
            }
        };
        this.updateAppLaunchCountQuery = new androidx.room.SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // appLaunchCount is replaced with the bound value, not incremented in SQL. A
                // caller that counts launches must read the count, add to it and write it back.
                final String _query = "UPDATE common_server_settings SET appLaunchCount=?, modified_at=?";
                return _query;
            }
        };
        this.resetAppLaunchQuery = new androidx.room.SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // The two counters are set to literal zeros, leaving modified_at as the only
                // placeholder, so deleteBefore binds index 1 to modified_at.
                final String _query = "UPDATE common_server_settings SET appLaunchLastTimestamp=0 , appLaunchCount=0, modified_at=?";
                return _query;
            }
        };
        this.updateAppLaunchLastTimestampQuery = new androidx.room.SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Placeholder 1 is the new appLaunchLastTimestamp and 2 is modified_at;
                // deleteRange binds them in that order.
                final String _query = "UPDATE common_server_settings SET appLaunchLastTimestamp=?, modified_at=?";
                return _query;
            }
        };
        this.updateServerUrlAndKeysQuery = new androidx.room.SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Seven placeholders: insertEvent binds the five strings at 1 to 5, startupTime at
                // 6 and modified_at at 7. Reordering the SET list without changing those indices
                // would write values into the wrong columns.
                final String _query = "UPDATE common_server_settings SET serverUrl=?, externalDeviceId=?, deviceUserId=?, privateKey=?, publicKey=?, startupTime=?, modified_at=?";
                return _query;
            }
        };
        new androidx.room.SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE common_server_settings SET licenseKey=?, licenseSignature=?, modified_at=?";
                return _query;
            }
        };
        this.updateAuthenticationAndResetLaunchQuery = new androidx.room.SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Only two placeholders, authenticationStatus and modified_at. The SQL itself
                // resets the launch timestamp and count to 0.
                final String _query = "UPDATE common_server_settings SET authenticationStatus=?, appLaunchLastTimestamp=0 , appLaunchCount=0, modified_at=?";
                return _query;
            }
        };
        this.updateDownloadEnabledAndNicknameQuery = new androidx.room.SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Placeholder 1 is the 1/0 download flag, 2 is the nickname or NULL, and 3 is
                // modified_at.
                final String _query = "UPDATE common_server_settings SET downloadEnabled=?, deviceNickname=? , modified_at=?";
                return _query;
            }
        };
    }

    /**
     * @return The classes that are required as converters
     */
    public static List<Class<?>> getRequiredConverters() {
        // Returns an empty list because every column here is bound and read directly as a number
        // or a string, with no type converter in between.
        return Collections.emptyList();
    }


    /**
     * Reads the settings synchronously on the calling thread and returns null when the table has
     * no rows. The query object and cursor are opened and closed inside this method, so the caller
     * has nothing to clean up.
     */
    @Override
    public ServerSettings getSettings() {
        // ORDER BY id DESC LIMIT 1 picks the row with the highest id. With rows 3 and 7 present,
        // row 7 is returned and row 3 is ignored, even though the updates in this class still
        // change row 3.
        final String _sql = "SELECT * FROM common_server_settings ORDER BY id DESC LIMIT 1";
        // Takes a pooled query object for SQL with zero bind arguments. It must be released, which
        // the finally block does.
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
        // Room's check that this blocking read is not called from inside a suspending transaction;
        // it throws if it is.
        database.assertNotSuspendingTransaction();
        // false and null are passed for the copy flag and the cancellation signal, so the cursor
        // is used as returned and the query cannot be cancelled.
        final android.database.Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
        try {
            // Column positions are looked up by name once, before the row is read.
            // getColumnIndexOrThrow throws if a name is missing, so renaming a table column
            // without changing these strings makes the read fail.
            final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfMaxDevicesAllowedForDownload = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "maxDevicesAllowedForDownload");
            final int _cursorIndexOfMaxOfflineTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "maxOfflineTime");
            final int _cursorIndexOfExpireAfterPlay = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "expireAfterPlay");
            final int _cursorIndexOfExpireAfterDownload = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "expireAfterDownload");
            final int _cursorIndexOfUsedDownloadQuota = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "usedDownloadQuota");
            final int _cursorIndexOfDownloadEnabled = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "downloadEnabled");
            final int _cursorIndexOfDeviceId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
            final int _cursorIndexOfExternalDeviceId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "externalDeviceId");
            final int _cursorIndexOfDeviceUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "deviceUserId");
            final int _cursorIndexOfDeviceNickname = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "deviceNickname");
            final int _cursorIndexOfDeviceNotificationToken = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "deviceNotificationToken");
            final int _cursorIndexOfAuthenticationStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "authenticationStatus");
            final int _cursorIndexOfLastAuthentication = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "lastAuthentication");
            final int _cursorIndexOfPublicKey = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "publicKey");
            final int _cursorIndexOfPrivateKey = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "privateKey");
            final int _cursorIndexOfServerUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "serverUrl");
            final int _cursorIndexOfServerDisabled = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "serverDisabled");
            final int _cursorIndexOfMaxPermittedDownloads = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "maxPermittedDownloads");
            final int _cursorIndexOfMaxAccountDownload = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "maxAccountDownload");
            final int _cursorIndexOfMaxAssetDownloads = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "maxAssetDownloads");
            final int _cursorIndexOfStartupTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "startupTime");
            final int _cursorIndexOfRequirePermissionOnQueued = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "requirePermissionOnQueued");
            final int _cursorIndexOfLicenseKey = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "licenseKey");
            final int _cursorIndexOfLicenseSignature = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "licenseSignature");
            final int _cursorIndexOfMaxAssetCopies = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "maxAssetCopies");
            final int _cursorIndexOfAppLaunchFrequencyDays = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "appLaunchFrequencyDays");
            final int _cursorIndexOfAppLaunchCount = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "appLaunchCount");
            final int _cursorIndexOfAppLaunchLastTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "appLaunchLastTimestamp");
            final int _cursorIndexOfPlaybackMetricsCollectionOptOut = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playbackMetricsCollectionOptOut");
            final int _cursorIndexOfABPlaybackPercentage = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ABPlaybackPercentage");
            final int _cursorIndexOfLookAheadMaxSegmentCount = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "lookAheadMaxSegmentCount");
            final int _cursorIndexOfLookAheadBackupLevel = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "lookAheadBackupLevel");
            final int _cursorIndexOfPlayerBackupLevel = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playerBackupLevel");
            final int _cursorIndexOfPlayAssureProcessingMode = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playAssureProcessingMode");
            final int _cursorIndexOfModifiedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "modified_at");
            final ServerSettings _result;
            // moveToFirst is false for an empty result, and that is the only case in which this
            // method returns null.
            if (_cursor.moveToFirst()) {
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final long _tmpMaxDevicesAllowedForDownload;
                _tmpMaxDevicesAllowedForDownload = _cursor.getLong(_cursorIndexOfMaxDevicesAllowedForDownload);
                final long _tmpMaxOfflineTime;
                _tmpMaxOfflineTime = _cursor.getLong(_cursorIndexOfMaxOfflineTime);
                final long _tmpExpireAfterPlay;
                _tmpExpireAfterPlay = _cursor.getLong(_cursorIndexOfExpireAfterPlay);
                final long _tmpExpireAfterDownload;
                _tmpExpireAfterDownload = _cursor.getLong(_cursorIndexOfExpireAfterDownload);
                final long _tmpUsedDownloadQuota;
                _tmpUsedDownloadQuota = _cursor.getLong(_cursorIndexOfUsedDownloadQuota);
                final boolean _tmpDownloadEnabled;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfDownloadEnabled);
                // Any nonzero stored value reads as true, so 1 and 2 both give true; only 0 gives
                // false.
                _tmpDownloadEnabled = _tmp != 0;
                final String _tmpDeviceId;
                // isNull is checked first so that a NULL column maps to a Java null, rather than
                // relying on what getString returns for NULL.
                if (_cursor.isNull(_cursorIndexOfDeviceId)) {
                    _tmpDeviceId = null;
                } else {
                    _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
                }
                final String _tmpExternalDeviceId;
                if (_cursor.isNull(_cursorIndexOfExternalDeviceId)) {
                    _tmpExternalDeviceId = null;
                } else {
                    _tmpExternalDeviceId = _cursor.getString(_cursorIndexOfExternalDeviceId);
                }
                final String _tmpDeviceUserId;
                if (_cursor.isNull(_cursorIndexOfDeviceUserId)) {
                    _tmpDeviceUserId = null;
                } else {
                    _tmpDeviceUserId = _cursor.getString(_cursorIndexOfDeviceUserId);
                }
                final String _tmpDeviceNickname;
                if (_cursor.isNull(_cursorIndexOfDeviceNickname)) {
                    _tmpDeviceNickname = null;
                } else {
                    _tmpDeviceNickname = _cursor.getString(_cursorIndexOfDeviceNickname);
                }
                final String _tmpDeviceNotificationToken;
                if (_cursor.isNull(_cursorIndexOfDeviceNotificationToken)) {
                    _tmpDeviceNotificationToken = null;
                } else {
                    _tmpDeviceNotificationToken = _cursor.getString(_cursorIndexOfDeviceNotificationToken);
                }
                final int _tmpAuthenticationStatus;
                _tmpAuthenticationStatus = _cursor.getInt(_cursorIndexOfAuthenticationStatus);
                final long _tmpLastAuthentication;
                _tmpLastAuthentication = _cursor.getLong(_cursorIndexOfLastAuthentication);
                final String _tmpPublicKey;
                if (_cursor.isNull(_cursorIndexOfPublicKey)) {
                    _tmpPublicKey = null;
                } else {
                    _tmpPublicKey = _cursor.getString(_cursorIndexOfPublicKey);
                }
                final String _tmpPrivateKey;
                if (_cursor.isNull(_cursorIndexOfPrivateKey)) {
                    _tmpPrivateKey = null;
                } else {
                    _tmpPrivateKey = _cursor.getString(_cursorIndexOfPrivateKey);
                }
                final String _tmpServerUrl;
                if (_cursor.isNull(_cursorIndexOfServerUrl)) {
                    _tmpServerUrl = null;
                } else {
                    _tmpServerUrl = _cursor.getString(_cursorIndexOfServerUrl);
                }
                final boolean _tmpServerDisabled;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfServerDisabled);
                _tmpServerDisabled = _tmp_1 != 0;
                final long _tmpMaxPermittedDownloads;
                _tmpMaxPermittedDownloads = _cursor.getLong(_cursorIndexOfMaxPermittedDownloads);
                final long _tmpMaxAccountDownload;
                _tmpMaxAccountDownload = _cursor.getLong(_cursorIndexOfMaxAccountDownload);
                final long _tmpMaxAssetDownloads;
                _tmpMaxAssetDownloads = _cursor.getLong(_cursorIndexOfMaxAssetDownloads);
                final long _tmpStartupTime;
                _tmpStartupTime = _cursor.getLong(_cursorIndexOfStartupTime);
                final boolean _tmpRequirePermissionOnQueued;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfRequirePermissionOnQueued);
                _tmpRequirePermissionOnQueued = _tmp_2 != 0;
                final String _tmpLicenseKey;
                if (_cursor.isNull(_cursorIndexOfLicenseKey)) {
                    _tmpLicenseKey = null;
                } else {
                    _tmpLicenseKey = _cursor.getString(_cursorIndexOfLicenseKey);
                }
                final String _tmpLicenseSignature;
                if (_cursor.isNull(_cursorIndexOfLicenseSignature)) {
                    _tmpLicenseSignature = null;
                } else {
                    _tmpLicenseSignature = _cursor.getString(_cursorIndexOfLicenseSignature);
                }
                final long _tmpMaxAssetCopies;
                _tmpMaxAssetCopies = _cursor.getLong(_cursorIndexOfMaxAssetCopies);
                final int _tmpAppLaunchFrequencyDays;
                _tmpAppLaunchFrequencyDays = _cursor.getInt(_cursorIndexOfAppLaunchFrequencyDays);
                final int _tmpAppLaunchCount;
                _tmpAppLaunchCount = _cursor.getInt(_cursorIndexOfAppLaunchCount);
                final long _tmpAppLaunchLastTimestamp;
                _tmpAppLaunchLastTimestamp = _cursor.getLong(_cursorIndexOfAppLaunchLastTimestamp);
                final boolean _tmpPlaybackMetricsCollectionOptOut;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfPlaybackMetricsCollectionOptOut);
                _tmpPlaybackMetricsCollectionOptOut = _tmp_3 != 0;
                final double _tmpABPlaybackPercentage;
                // The percentage is read with getDouble to keep its fraction, matching bindDouble
                // on the write side.
                _tmpABPlaybackPercentage = _cursor.getDouble(_cursorIndexOfABPlaybackPercentage);
                final int _tmpLookAheadMaxSegmentCount;
                _tmpLookAheadMaxSegmentCount = _cursor.getInt(_cursorIndexOfLookAheadMaxSegmentCount);
                final int _tmpLookAheadBackupLevel;
                _tmpLookAheadBackupLevel = _cursor.getInt(_cursorIndexOfLookAheadBackupLevel);
                final int _tmpPlayerBackupLevel;
                _tmpPlayerBackupLevel = _cursor.getInt(_cursorIndexOfPlayerBackupLevel);
                final int _tmpPlayAssureProcessingMode;
                _tmpPlayAssureProcessingMode = _cursor.getInt(_cursorIndexOfPlayAssureProcessingMode);
                final long _tmpModifiedAt;
                _tmpModifiedAt = _cursor.getLong(_cursorIndexOfModifiedAt);
                // The constructor receives 36 values in the same order as the column list in the
                // insert SQL. Many of them are longs or Strings, so swapping two arguments would
                // still compile but would mix up fields.
                _result = new ServerSettings(_tmpId,_tmpMaxDevicesAllowedForDownload,_tmpMaxOfflineTime,_tmpExpireAfterPlay,_tmpExpireAfterDownload,_tmpUsedDownloadQuota,_tmpDownloadEnabled,_tmpDeviceId,_tmpExternalDeviceId,_tmpDeviceUserId,_tmpDeviceNickname,_tmpDeviceNotificationToken,_tmpAuthenticationStatus,_tmpLastAuthentication,_tmpPublicKey,_tmpPrivateKey,_tmpServerUrl,_tmpServerDisabled,_tmpMaxPermittedDownloads,_tmpMaxAccountDownload,_tmpMaxAssetDownloads,_tmpStartupTime,_tmpRequirePermissionOnQueued,_tmpLicenseKey,_tmpLicenseSignature,_tmpMaxAssetCopies,_tmpAppLaunchFrequencyDays,_tmpAppLaunchCount,_tmpAppLaunchLastTimestamp,_tmpPlaybackMetricsCollectionOptOut,_tmpABPlaybackPercentage,_tmpLookAheadMaxSegmentCount,_tmpLookAheadBackupLevel,_tmpPlayerBackupLevel,_tmpPlayAssureProcessingMode,_tmpModifiedAt);
            } else {
                // When the table has no row yet, callers get null and must handle it.
                _result = null;
            }
            return _result;
        } finally {
            // Runs on both a normal return and an exception: the cursor is closed and the pooled
            // query released, so this method leaves nothing open.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Replaces appLaunchCount on every row with the given value and stamps modified_at. Nothing is
     * returned, so the caller cannot tell how many rows changed.
     */
    @Override
    public void updateSetting(final int appLaunchCount, final long _modifiedAt) {
        database.assertNotSuspendingTransaction();
        // Acquires the shared compiled statement. The binding below overwrites whatever arguments
        // a previous call left in it.
        final androidx.sqlite.db.SupportSQLiteStatement _stmt = updateAppLaunchCountQuery.acquire();
        int _argIndex = 1;
        // appLaunchCount is bound at index 1 and modified_at at index 2, matching the two
        // placeholders in the SQL.
        _stmt.bindLong(_argIndex, appLaunchCount);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, _modifiedAt);
        // The statement is bound before the transaction starts and executed inside it. The finally
        // block runs whether or not execution throws, so endTransaction and release run on every
        // path. The other update methods below follow the same order.
        database.beginTransaction();
        try {
            // executeUpdateDelete returns the changed-row count, which this method discards.
            _stmt.executeUpdateDelete();
            // Marks the transaction for commit. If executeUpdateDelete throws, this line is
            // skipped and endTransaction rolls the change back.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            // Releasing hands the statement back so the next call can reuse it instead of
            // compiling a new one.
            updateAppLaunchCountQuery.release(_stmt);
        }
    }

    /**
     * Writes the whole object through the insert adapter in its own transaction. If the row
     * clashes with an existing one, the OR REPLACE clause replaces that row instead of failing.
     */
    @Override
    public void saveSettings(final ServerSettings settings) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // The adapter binds all 36 columns from settings. Because of the nullif in the SQL, a
            // settings object with id 0 is written with NULL as its id.
            insertionAdapter.insert(settings);
            // The commit happens only if insert returned without throwing; otherwise
            // endTransaction rolls back and nothing is written.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Runs the same steps through the same adapter as saveSettings, so both methods give the same
     * result for the same object, replacement included.
     */
    @Override
    public void insertSettings(final ServerSettings settings) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            insertionAdapter.insert(settings);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns a Flow that emits the newest row, or null when the table is empty, and reruns the
     * query each time Room reports a change to common_server_settings. Queries run only while the
     * Flow is collected; calling this method alone runs none.
     */
    @Override
    public kotlinx.coroutines.flow.Flow<ServerSettings> observeSettings() {
        // Uses the same SQL as getSettings, so both reads agree that the row with the highest id
        // is the one that counts.
        final String _sql = "SELECT * FROM common_server_settings ORDER BY id DESC LIMIT 1";
        // Acquired once here and reused by every run of call, unlike getSettings, which releases
        // its query object at the end of each read.
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
        // false runs the query outside a transaction. The table array lists what Room watches, so
        // a write through any method in this class, each of which touches this table, triggers a
        // new emission.
        return androidx.room.CoroutinesRoom.createFlow(database, false, new String[]{"common_server_settings"}, new Callable<ServerSettings>() {
            // The release() call lives in finalize and not in call(), because every run of call() reuses
            // _statement.
            @Override
            protected void finalize() {
                _statement.release();
            }

            @Override
            public ServerSettings call() throws Exception {
                // Each emission opens a new cursor from the shared query object.
                final android.database.Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfMaxDevicesAllowedForDownload = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "maxDevicesAllowedForDownload");
                    final int _cursorIndexOfMaxOfflineTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "maxOfflineTime");
                    final int _cursorIndexOfExpireAfterPlay = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "expireAfterPlay");
                    final int _cursorIndexOfExpireAfterDownload = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "expireAfterDownload");
                    final int _cursorIndexOfUsedDownloadQuota = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "usedDownloadQuota");
                    final int _cursorIndexOfDownloadEnabled = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "downloadEnabled");
                    final int _cursorIndexOfDeviceId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
                    final int _cursorIndexOfExternalDeviceId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "externalDeviceId");
                    final int _cursorIndexOfDeviceUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "deviceUserId");
                    final int _cursorIndexOfDeviceNickname = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "deviceNickname");
                    final int _cursorIndexOfDeviceNotificationToken = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "deviceNotificationToken");
                    final int _cursorIndexOfAuthenticationStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "authenticationStatus");
                    final int _cursorIndexOfLastAuthentication = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "lastAuthentication");
                    final int _cursorIndexOfPublicKey = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "publicKey");
                    final int _cursorIndexOfPrivateKey = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "privateKey");
                    final int _cursorIndexOfServerUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "serverUrl");
                    final int _cursorIndexOfServerDisabled = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "serverDisabled");
                    final int _cursorIndexOfMaxPermittedDownloads = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "maxPermittedDownloads");
                    final int _cursorIndexOfMaxAccountDownload = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "maxAccountDownload");
                    final int _cursorIndexOfMaxAssetDownloads = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "maxAssetDownloads");
                    final int _cursorIndexOfStartupTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "startupTime");
                    final int _cursorIndexOfRequirePermissionOnQueued = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "requirePermissionOnQueued");
                    final int _cursorIndexOfLicenseKey = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "licenseKey");
                    final int _cursorIndexOfLicenseSignature = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "licenseSignature");
                    final int _cursorIndexOfMaxAssetCopies = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "maxAssetCopies");
                    final int _cursorIndexOfAppLaunchFrequencyDays = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "appLaunchFrequencyDays");
                    final int _cursorIndexOfAppLaunchCount = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "appLaunchCount");
                    final int _cursorIndexOfAppLaunchLastTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "appLaunchLastTimestamp");
                    final int _cursorIndexOfPlaybackMetricsCollectionOptOut = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playbackMetricsCollectionOptOut");
                    final int _cursorIndexOfABPlaybackPercentage = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ABPlaybackPercentage");
                    final int _cursorIndexOfLookAheadMaxSegmentCount = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "lookAheadMaxSegmentCount");
                    final int _cursorIndexOfLookAheadBackupLevel = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "lookAheadBackupLevel");
                    final int _cursorIndexOfPlayerBackupLevel = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playerBackupLevel");
                    final int _cursorIndexOfPlayAssureProcessingMode = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "playAssureProcessingMode");
                    final int _cursorIndexOfModifiedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "modified_at");
                    final ServerSettings _result;
                    // An empty table makes moveToFirst false, so the Flow emits null rather than
                    // skipping the emission.
                    if (_cursor.moveToFirst()) {
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        final long _tmpMaxDevicesAllowedForDownload;
                        _tmpMaxDevicesAllowedForDownload = _cursor.getLong(_cursorIndexOfMaxDevicesAllowedForDownload);
                        final long _tmpMaxOfflineTime;
                        _tmpMaxOfflineTime = _cursor.getLong(_cursorIndexOfMaxOfflineTime);
                        final long _tmpExpireAfterPlay;
                        _tmpExpireAfterPlay = _cursor.getLong(_cursorIndexOfExpireAfterPlay);
                        final long _tmpExpireAfterDownload;
                        _tmpExpireAfterDownload = _cursor.getLong(_cursorIndexOfExpireAfterDownload);
                        final long _tmpUsedDownloadQuota;
                        _tmpUsedDownloadQuota = _cursor.getLong(_cursorIndexOfUsedDownloadQuota);
                        final boolean _tmpDownloadEnabled;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfDownloadEnabled);
                        _tmpDownloadEnabled = _tmp != 0;
                        final String _tmpDeviceId;
                        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
                            _tmpDeviceId = null;
                        } else {
                            _tmpDeviceId = _cursor.getString(_cursorIndexOfDeviceId);
                        }
                        final String _tmpExternalDeviceId;
                        if (_cursor.isNull(_cursorIndexOfExternalDeviceId)) {
                            _tmpExternalDeviceId = null;
                        } else {
                            _tmpExternalDeviceId = _cursor.getString(_cursorIndexOfExternalDeviceId);
                        }
                        final String _tmpDeviceUserId;
                        if (_cursor.isNull(_cursorIndexOfDeviceUserId)) {
                            _tmpDeviceUserId = null;
                        } else {
                            _tmpDeviceUserId = _cursor.getString(_cursorIndexOfDeviceUserId);
                        }
                        final String _tmpDeviceNickname;
                        if (_cursor.isNull(_cursorIndexOfDeviceNickname)) {
                            _tmpDeviceNickname = null;
                        } else {
                            _tmpDeviceNickname = _cursor.getString(_cursorIndexOfDeviceNickname);
                        }
                        final String _tmpDeviceNotificationToken;
                        if (_cursor.isNull(_cursorIndexOfDeviceNotificationToken)) {
                            _tmpDeviceNotificationToken = null;
                        } else {
                            _tmpDeviceNotificationToken = _cursor.getString(_cursorIndexOfDeviceNotificationToken);
                        }
                        final int _tmpAuthenticationStatus;
                        _tmpAuthenticationStatus = _cursor.getInt(_cursorIndexOfAuthenticationStatus);
                        final long _tmpLastAuthentication;
                        _tmpLastAuthentication = _cursor.getLong(_cursorIndexOfLastAuthentication);
                        final String _tmpPublicKey;
                        if (_cursor.isNull(_cursorIndexOfPublicKey)) {
                            _tmpPublicKey = null;
                        } else {
                            _tmpPublicKey = _cursor.getString(_cursorIndexOfPublicKey);
                        }
                        final String _tmpPrivateKey;
                        if (_cursor.isNull(_cursorIndexOfPrivateKey)) {
                            _tmpPrivateKey = null;
                        } else {
                            _tmpPrivateKey = _cursor.getString(_cursorIndexOfPrivateKey);
                        }
                        final String _tmpServerUrl;
                        if (_cursor.isNull(_cursorIndexOfServerUrl)) {
                            _tmpServerUrl = null;
                        } else {
                            _tmpServerUrl = _cursor.getString(_cursorIndexOfServerUrl);
                        }
                        final boolean _tmpServerDisabled;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfServerDisabled);
                        _tmpServerDisabled = _tmp_1 != 0;
                        final long _tmpMaxPermittedDownloads;
                        _tmpMaxPermittedDownloads = _cursor.getLong(_cursorIndexOfMaxPermittedDownloads);
                        final long _tmpMaxAccountDownload;
                        _tmpMaxAccountDownload = _cursor.getLong(_cursorIndexOfMaxAccountDownload);
                        final long _tmpMaxAssetDownloads;
                        _tmpMaxAssetDownloads = _cursor.getLong(_cursorIndexOfMaxAssetDownloads);
                        final long _tmpStartupTime;
                        _tmpStartupTime = _cursor.getLong(_cursorIndexOfStartupTime);
                        final boolean _tmpRequirePermissionOnQueued;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfRequirePermissionOnQueued);
                        _tmpRequirePermissionOnQueued = _tmp_2 != 0;
                        final String _tmpLicenseKey;
                        if (_cursor.isNull(_cursorIndexOfLicenseKey)) {
                            _tmpLicenseKey = null;
                        } else {
                            _tmpLicenseKey = _cursor.getString(_cursorIndexOfLicenseKey);
                        }
                        final String _tmpLicenseSignature;
                        if (_cursor.isNull(_cursorIndexOfLicenseSignature)) {
                            _tmpLicenseSignature = null;
                        } else {
                            _tmpLicenseSignature = _cursor.getString(_cursorIndexOfLicenseSignature);
                        }
                        final long _tmpMaxAssetCopies;
                        _tmpMaxAssetCopies = _cursor.getLong(_cursorIndexOfMaxAssetCopies);
                        final int _tmpAppLaunchFrequencyDays;
                        _tmpAppLaunchFrequencyDays = _cursor.getInt(_cursorIndexOfAppLaunchFrequencyDays);
                        final int _tmpAppLaunchCount;
                        _tmpAppLaunchCount = _cursor.getInt(_cursorIndexOfAppLaunchCount);
                        final long _tmpAppLaunchLastTimestamp;
                        _tmpAppLaunchLastTimestamp = _cursor.getLong(_cursorIndexOfAppLaunchLastTimestamp);
                        final boolean _tmpPlaybackMetricsCollectionOptOut;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfPlaybackMetricsCollectionOptOut);
                        _tmpPlaybackMetricsCollectionOptOut = _tmp_3 != 0;
                        final double _tmpABPlaybackPercentage;
                        _tmpABPlaybackPercentage = _cursor.getDouble(_cursorIndexOfABPlaybackPercentage);
                        final int _tmpLookAheadMaxSegmentCount;
                        _tmpLookAheadMaxSegmentCount = _cursor.getInt(_cursorIndexOfLookAheadMaxSegmentCount);
                        final int _tmpLookAheadBackupLevel;
                        _tmpLookAheadBackupLevel = _cursor.getInt(_cursorIndexOfLookAheadBackupLevel);
                        final int _tmpPlayerBackupLevel;
                        _tmpPlayerBackupLevel = _cursor.getInt(_cursorIndexOfPlayerBackupLevel);
                        final int _tmpPlayAssureProcessingMode;
                        _tmpPlayAssureProcessingMode = _cursor.getInt(_cursorIndexOfPlayAssureProcessingMode);
                        final long _tmpModifiedAt;
                        _tmpModifiedAt = _cursor.getLong(_cursorIndexOfModifiedAt);
                        // Built with the same argument order as in getSettings. A change to the
                        // column list must be made in both reads and in the insert adapter.
                        _result = new ServerSettings(_tmpId,_tmpMaxDevicesAllowedForDownload,_tmpMaxOfflineTime,_tmpExpireAfterPlay,_tmpExpireAfterDownload,_tmpUsedDownloadQuota,_tmpDownloadEnabled,_tmpDeviceId,_tmpExternalDeviceId,_tmpDeviceUserId,_tmpDeviceNickname,_tmpDeviceNotificationToken,_tmpAuthenticationStatus,_tmpLastAuthentication,_tmpPublicKey,_tmpPrivateKey,_tmpServerUrl,_tmpServerDisabled,_tmpMaxPermittedDownloads,_tmpMaxAccountDownload,_tmpMaxAssetDownloads,_tmpStartupTime,_tmpRequirePermissionOnQueued,_tmpLicenseKey,_tmpLicenseSignature,_tmpMaxAssetCopies,_tmpAppLaunchFrequencyDays,_tmpAppLaunchCount,_tmpAppLaunchLastTimestamp,_tmpPlaybackMetricsCollectionOptOut,_tmpABPlaybackPercentage,_tmpLookAheadMaxSegmentCount,_tmpLookAheadBackupLevel,_tmpPlayerBackupLevel,_tmpPlayAssureProcessingMode,_tmpModifiedAt);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // Only the cursor is closed here; the query object stays in use for the next
                    // emission.
                    _cursor.close();
                }
            }
        });
    }

    /**
     * Zeroes appLaunchLastTimestamp and appLaunchCount on every row and stamps modified_at. The
     * statement has no WHERE clause, so no rows are deleted and no earlier-than filter is applied.
     */
    @Override
    public void deleteBefore(final long _modifiedAt) {
        database.assertNotSuspendingTransaction();
        final androidx.sqlite.db.SupportSQLiteStatement _stmt = resetAppLaunchQuery.acquire();
        int _argIndex = 1;
        // Index 1 is the only argument, because the SQL sets the two counters to a literal 0.
        _stmt.bindLong(_argIndex, _modifiedAt);
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            resetAppLaunchQuery.release(_stmt);
        }
    }

    /**
     * Sets authenticationStatus and, in the same statement, resets the launch timestamp and count
     * to 0, so the new status and the cleared counters are written together.
     */
    @Override
    public void updateStatus(final int authenticationStatus, final long _modifiedAt) {
        database.assertNotSuspendingTransaction();
        final androidx.sqlite.db.SupportSQLiteStatement _stmt = updateAuthenticationAndResetLaunchQuery.acquire();
        int _argIndex = 1;
        // Index 1 is the status and index 2 is modified_at; the zeros need no binding.
        _stmt.bindLong(_argIndex, authenticationStatus);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, _modifiedAt);
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            updateAuthenticationAndResetLaunchQuery.release(_stmt);
        }
    }

    /**
     * Updates the server URL, the two identifiers, both keys and startupTime on every existing row
     * and returns the number of rows changed. On an empty table nothing is written and 0 comes
     * back, so this method cannot create the first row; saveSettings or insertSettings must run
     * before it.
     */
    @Override
    public int insertEvent(final String serverUrl, final String externalDeviceId,
                           final String deviceUserId, final String privateKey,
                           final String publicKey, final long startupTime,
                           final long _modifiedAt) {
        database.assertNotSuspendingTransaction();
        final androidx.sqlite.db.SupportSQLiteStatement _stmt = updateServerUrlAndKeysQuery.acquire();
        int _argIndex = 1;
        // Each nullable argument goes through bindNull when it is null, so passing null clears
        // that column rather than leaving its old value.
        if (serverUrl == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, serverUrl);
        }
        _argIndex = 2;
        if (externalDeviceId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, externalDeviceId);
        }
        _argIndex = 3;
        if (deviceUserId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, deviceUserId);
        }
        _argIndex = 4;
        if (privateKey == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, privateKey);
        }
        _argIndex = 5;
        if (publicKey == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, publicKey);
        }
        // startupTime goes at index 6 and modified_at at index 7, the last two placeholders.
        _argIndex = 6;
        _stmt.bindLong(_argIndex, startupTime);
        _argIndex = 7;
        _stmt.bindLong(_argIndex, _modifiedAt);
        database.beginTransaction();
        try {
            // The result is captured inside the try, so it is returned only after endTransaction and release have
            // been called.
            final int _result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            // With one settings row the result is 1, and with two rows it is 2, since every row is
            // updated.
            return _result;
        } finally {
            database.endTransaction();
            updateServerUrlAndKeysQuery.release(_stmt);
        }
    }

    /**
     * Writes downloadEnabled and deviceNickname together with modified_at on every row. It does
     * not change authenticationStatus or lastAuthentication.
     */
    @Override
    public void updateAuthentication(final boolean downloadEnabled, final String deviceNickname,
                                     final long _modifiedAt) {
        database.assertNotSuspendingTransaction();
        final androidx.sqlite.db.SupportSQLiteStatement _stmt = updateDownloadEnabledAndNicknameQuery.acquire();
        int _argIndex = 1;
        final int _tmp;
        // true binds 1 and false binds 0, matching how the read side decodes the flag.
        _tmp = downloadEnabled ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        // A null nickname stores SQL NULL, which a later read returns as a null nickname.
        if (deviceNickname == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, deviceNickname);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, _modifiedAt);
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            updateDownloadEnabledAndNicknameQuery.release(_stmt);
        }
    }

    /**
     * Writes authenticationStatus and lastAuthentication on every row. Quota columns such as
     * usedDownloadQuota are not touched by this statement.
     */
    @Override
    public void updateQuota(final int authenticationStatus, final long lastAuthentication,
                            final long _modifiedAt) {
        database.assertNotSuspendingTransaction();
        final androidx.sqlite.db.SupportSQLiteStatement _stmt = updateAuthenticationQuery.acquire();
        int _argIndex = 1;
        // Bound in SQL order: status at 1, lastAuthentication at 2, modified_at at 3.
        _stmt.bindLong(_argIndex, authenticationStatus);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, lastAuthentication);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, _modifiedAt);
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            updateAuthenticationQuery.release(_stmt);
        }
    }

    /**
     * Sets deviceId on every row and returns the UPDATE's changed-row count; the return value does
     * not come from a counting query. For example, with one row, passing a new id stores it and
     * returns 1, while on an empty table it returns 0 and nothing is stored.
     */
    @Override
    public int countRecentEvents(final String deviceId, final long _modifiedAt) {
        database.assertNotSuspendingTransaction();
        final androidx.sqlite.db.SupportSQLiteStatement _stmt = updateDeviceIdQuery.acquire();
        int _argIndex = 1;
        // Passing null clears deviceId on every row.
        if (deviceId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, deviceId);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, _modifiedAt);
        database.beginTransaction();
        try {
            // Captured before setTransactionSuccessful. If the update throws, no count is returned
            // and the change is rolled back.
            final int _result = _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            // The finally block runs before the method exits, so the value reaches the caller only
            // after commit and release.
            return _result;
        } finally {
            database.endTransaction();
            updateDeviceIdQuery.release(_stmt);
        }
    }

    /**
     * Replaces deviceNotificationToken on every row and stamps modified_at; null clears the token.
     */
    @Override
    public void updateDevice(final String deviceNotificationToken, final long _modifiedAt) {
        database.assertNotSuspendingTransaction();
        final androidx.sqlite.db.SupportSQLiteStatement _stmt = updateDeviceNotificationTokenQuery.acquire();
        int _argIndex = 1;
        if (deviceNotificationToken == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, deviceNotificationToken);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, _modifiedAt);
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            updateDeviceNotificationTokenQuery.release(_stmt);
        }
    }

    /**
     * Sets only downloadEnabled and modified_at. Unlike updateAuthentication, it leaves
     * deviceNickname as stored.
     */
    @Override
    public void updateEnabled(final boolean downloadEnabled, final long _modifiedAt) {
        database.assertNotSuspendingTransaction();
        final androidx.sqlite.db.SupportSQLiteStatement _stmt = updateDownloadEnabledQuery.acquire();
        int _argIndex = 1;
        final int _tmp;
        // true becomes 1 and false becomes 0, so the read side's nonzero test gives back the same
        // flag.
        _tmp = downloadEnabled ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, _modifiedAt);
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            updateDownloadEnabledQuery.release(_stmt);
        }
    }

    /**
     * Writes externalDeviceId on every row and deletes no row. Passing null clears the column, and
     * any other value replaces it.
     */
    @Override
    public void removeDevice(final String externalDeviceId, final long _modifiedAt) {
        database.assertNotSuspendingTransaction();
        final androidx.sqlite.db.SupportSQLiteStatement _stmt = updateExternalDeviceIdQuery.acquire();
        int _argIndex = 1;
        if (externalDeviceId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, externalDeviceId);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, _modifiedAt);
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            updateExternalDeviceIdQuery.release(_stmt);
        }
    }

    /**
     * Writes the given value to appLaunchLastTimestamp on every row; no range is applied and no
     * rows are removed. deleteBefore is the method that clears both launch counters at once.
     */
    @Override
    public void deleteRange(final long appLaunchLastTimestamp, final long _modifiedAt) {
        database.assertNotSuspendingTransaction();
        final androidx.sqlite.db.SupportSQLiteStatement _stmt = updateAppLaunchLastTimestampQuery.acquire();
        int _argIndex = 1;
        // Index 1 is the new timestamp and index 2 is modified_at. Passing 0 gives the same
        // timestamp that deleteBefore writes, but this method leaves appLaunchCount unchanged.
        _stmt.bindLong(_argIndex, appLaunchLastTimestamp);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, _modifiedAt);
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            updateAppLaunchLastTimestampQuery.release(_stmt);
        }
    }

}
